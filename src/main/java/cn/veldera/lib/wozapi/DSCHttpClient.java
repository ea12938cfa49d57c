/*
 * Sends each API call as one JSON POST through post, which unwraps the answer's data node or fails
 * with the server's message. The public calls build their bodies when called and send them on
 * RxJava's io scheduler, except that EndProjection sends at once and caches the outcome. Each live
 * connection sits in pending until it finishes, so Shutdown can cut them off from another thread.
 */
package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozapi.info.ApiServiceInfo;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozapi.model.StartUpResult;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 接口服务客户端：投屏码(StartUp)和投屏记录(StartProjection/EndProjection)。
 * 请求与应答都是 JSON；应答为 {"success":..,"message":..,"data":..}，success 为 false 时以 message 报错。
 */
public class DSCHttpClient {
    static final ObjectMapper mapper = new ObjectMapper();

    private final Context context;
    // 进行中的请求，Shutdown 时断开
    private final Set<HttpURLConnection> pending = Collections.synchronizedSet(new HashSet<HttpURLConnection>());

    public DSCHttpClient(Context context) {
        // Keeping the application context, when there is one, stops a long-lived client from
        // holding an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // 向服务端申请本设备的投屏码
    public Observable<StartUpResult> StartUp(String name, String ip, String port) {
        ObjectNode body = mapper.createObjectNode();
        body.put("name", name);
        body.put("ip", ip);
        body.put("port", port);
        body.put("deviceId", new DeviceInfo(context).Id());
        body.put("appId", new AppInfo(context).getAppId());
        // The body is fixed at call time; the POST waits for a subscriber.
        return Observable.fromCallable(() -> mapper.treeToValue(post("api/Projection/StartUp", body), StartUpResult.class))
                .subscribeOn(Schedulers.io());
    }

    // 开始一条投屏记录，发出记录的 id
    public Observable<String> StartProjection(StartProjectionInput input) {
        JsonNode body = mapper.valueToTree(input);
        // Emits the data node's text, which is the record id.
        return Observable.fromCallable(() -> post("api/Projection/Start", body).asText())
                .subscribeOn(Schedulers.io());
    }

    // 结束投屏记录；请求立即发出，调用方不订阅也会执行
    public Observable<Boolean> EndProjection(String projectionId) {
        ObjectNode body = mapper.createObjectNode();
        body.put("projectionId", projectionId);
        Observable<Boolean> end = Observable.fromCallable(() -> {
            post("api/Projection/End", body);
            return true;
        }).subscribeOn(Schedulers.io()).cache();
        // Failures only go to WozLogger, so they are silent unless isDebug is set.
        end.subscribe(ok -> { }, e -> WozLogger.e("EndProjection: " + e.getMessage()));
        return end;
    }

    // 断开所有进行中的请求
    public void Shutdown() {
        // Iterating a synchronized set needs its lock held, else a post finishing on another
        // thread could change it mid-loop.
        synchronized (pending) {
            for (HttpURLConnection conn : pending) {
                conn.disconnect();
            }
            pending.clear();
        }
    }

    // POST JSON 到 api 路径，返回应答的 data；失败时抛出带服务端 message 的异常
    JsonNode post(String path, JsonNode body) throws IOException {
        URL url = new URL(new ApiServiceInfo(context).getUrl() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        pending.add(conn);
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(mapper.writeValueAsBytes(body));
            }
            int code = conn.getResponseCode();
            JsonNode result;
            // Status 400 and above is read from the error stream, which may be null; an empty
            // error body then fails as, for example, HTTP 500.
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in == null) throw new IOException("HTTP " + code);
                result = mapper.readTree(in);
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new IOException("HTTP " + code + ": " + e.getOriginalMessage());
            }
            // A missing or non-boolean success counts as failure; with no message, a 200 answer
            // fails as HTTP 200.
            if (!result.path("success").asBoolean(false)) {
                throw new IOException(result.path("message").asText("HTTP " + code));
            }
            // path never returns null, so a missing data field comes back as a missing node.
            return result.path("data");
        } finally {
            pending.remove(conn);
            conn.disconnect();
        }
    }
}
