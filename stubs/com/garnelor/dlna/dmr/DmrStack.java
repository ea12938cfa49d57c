/*
 * Stand-in for the native DLNA media renderer stack (libgarnelor) that DMRService runs. Plain: it
 * opens the DLNA port with a small HTTP server that serves the renderer's description and takes a
 * controller's commands on /control (see DmrController, which a test or a try uses in place of a
 * phone). No SSDP, no SOAP.
 */
package com.garnelor.dlna.dmr;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DmrStack {

    // What the stack reports to the service, one call per controller command.
    public interface Listener {
        void onSetUri(String uri, String upnpClass, String metadata);
        void onPlay();
        void onPause();
        void onSeek(int positionMs);
        void onStop();
        void onAction(String action, String parameter);
    }

    private final HttpServer server;
    private final String uuid;
    private final Listener listener;
    private volatile String friendlyName;
    private volatile String transportState = "NO_MEDIA_PRESENT";
    private volatile int position, duration;

    // Opens the port; throws (e.g. java.net.BindException) when it cannot.
    public DmrStack(int port, String friendlyName, String uuid, Listener listener) throws IOException {
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.listener = listener;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/description.xml", ex -> reply(ex, 200, "<root><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + xml(this.friendlyName) + "</friendlyName>"
                + "<UDN>uuid:" + xml(this.uuid) + "</UDN></device></root>"));
        server.createContext("/control", this::control);
        server.start();
    }

    private void control(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String cmd = String.valueOf(q.get("cmd"));
        try {
            switch (cmd) {
                case "seturi": listener.onSetUri(q.get("uri"), q.get("class"), q.get("meta")); break;
                case "play": listener.onPlay(); break;
                case "pause": listener.onPause(); break;
                case "seek": listener.onSeek(Integer.parseInt(q.get("ms"))); break;
                case "stop": listener.onStop(); break;
                case "action":
                    if (q.get("name") == null || q.get("name").isEmpty()) { reply(ex, 400, "action without name"); return; }
                    listener.onAction(q.get("name"), q.get("param")); break;
                case "state": reply(ex, 200, transportState + " " + position + " " + duration); return;
                default: reply(ex, 400, "unknown cmd " + cmd); return;
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e));
            return;
        }
        reply(ex, 200, "OK");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setFriendlyName(String name) {
        friendlyName = name;
    }

    public void setTransportState(String state) {
        transportState = state;
    }

    public void setProgress(int positionMs, int durationMs) {
        position = positionMs;
        duration = durationMs;
    }

    // The native stack sends SSDP alive messages here; the stand-in only logs.
    public void announce() {
        Log.i("DmrStack", "announce " + friendlyName + " on port " + getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
