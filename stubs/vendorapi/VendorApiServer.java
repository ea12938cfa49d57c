// Stands in for the vendor's HTTP API server, which cannot be had here: the licence check
// (api/App/Check, always refused), screen codes (api/Projection/StartUp) and the projection log
// (api/Projection/Start, api/Projection/End). JSON in, {"success","message","data"} out.
// Run: mvn -q compile exec:java -Dexec.args=18733   (tests: VendorApiServer.start(port))
package vendorapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VendorApiServer {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // deviceId -> its screen {code, ip, port}; codeOwner: code -> deviceId
    private final Map<String, String[]> screens = new HashMap<>();
    private final Map<String, String> codeOwner = new HashMap<>();
    // open projections: id -> the request that opened it
    private final Map<String, JsonNode> openProjections = new HashMap<>();

    private VendorApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/App/Check", ex -> handle(ex, this::check));
        server.createContext("/api/Projection/StartUp", ex -> handle(ex, this::startUp));
        server.createContext("/api/Projection/Start", ex -> handle(ex, this::startProjection));
        server.createContext("/api/Projection/End", ex -> handle(ex, this::endProjection));
    }

    public static VendorApiServer start(int port) throws IOException {
        VendorApiServer s = new VendorApiServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18733;
        start(port);
        System.out.println("vendor API stand-in on http://127.0.0.1:" + port + "/");
    }

    private interface Api {
        // returns data; throws ApiError to refuse
        Object call(JsonNode req) throws ApiError;
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex, Api api) throws IOException {
        ObjectNode res = mapper.createObjectNode();
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            if (!"POST".equals(ex.getRequestMethod())) throw new ApiError(405, "POST only");
            JsonNode req;
            try {
                req = mapper.readTree(in);
            } catch (IOException e) {
                throw new ApiError(400, "bad JSON: " + e.getMessage());
            }
            if (req == null || !req.isObject()) throw new ApiError(400, "JSON object expected");
            Object data;
            synchronized (this) {
                data = api.call(req);
            }
            res.put("success", true);
            res.put("message", "");
            res.set("data", mapper.valueToTree(data));
        } catch (ApiError e) {
            status = e.status;
            res.put("success", false);
            res.put("message", e.getMessage());
            res.putNull("data");
        }
        byte[] out = mapper.writeValueAsBytes(res);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String need(JsonNode req, String field) throws ApiError {
        String v = req.path(field).asText("");
        if (v.isEmpty()) throw new ApiError(400, "missing " + field);
        return v;
    }

    // The licence is never granted, whatever the request carries.
    private Object check(JsonNode req) throws ApiError {
        throw new ApiError(403, "应用授权校验失败：应用 \"" + req.path("appId").asText("")
                + "\" (" + req.path("packageName").asText("") + ") 未在本服务授权");
    }

    // One code per device; the same device at the same ip and port keeps its code.
    private Object startUp(JsonNode req) throws ApiError {
        String device = need(req, "deviceId"), ip = need(req, "ip"), port = need(req, "port");
        String[] screen = screens.get(device);
        if (screen == null || !screen[1].equals(ip) || !screen[2].equals(port)) {
            if (screen != null) codeOwner.remove(screen[0]);
            String code;
            do {
                code = String.format("%06d", random.nextInt(1000000));
            } while (codeOwner.containsKey(code));
            codeOwner.put(code, device);
            screen = new String[]{code, ip, port};
            screens.put(device, screen);
        }
        Map<String, String> data = new HashMap<>();
        data.put("pjCode", screen[0]);
        return data;
    }

    private Object startProjection(JsonNode req) throws ApiError {
        need(req, "types");
        String id = UUID.randomUUID().toString();
        openProjections.put(id, req);
        System.out.println("projection " + id + " opened: " + req);
        return id;
    }

    private Object endProjection(JsonNode req) throws ApiError {
        String id = req.path("projectionId").asText("");
        if (openProjections.remove(id) == null) throw new ApiError(404, "no open projection \"" + id + "\"");
        System.out.println("projection " + id + " closed");
        return null;
    }
}
