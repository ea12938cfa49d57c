/*
 * Stand-in for a phone's DLNA controller: the controller's side of the DmrStack stand-in, which a
 * test or a try calls in place of a phone. Each call is one HTTP request to the renderer's port.
 */
package com.garnelor.dlna.dmr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DmrController {

    private final String base;

    public DmrController(String host, int port) {
        base = "http://" + host + ":" + port;
    }

    // upnpClass e.g. "object.item.videoItem", "object.item.audioItem.musicTrack", "object.item.imageItem.photo"
    public String setUri(String uri, String upnpClass, String metadata) throws IOException {
        return control("seturi&uri=" + enc(uri) + "&class=" + enc(upnpClass) + "&meta=" + enc(metadata));
    }

    public String play() throws IOException {
        return control("play");
    }

    public String pause() throws IOException {
        return control("pause");
    }

    public String seek(int positionMs) throws IOException {
        return control("seek&ms=" + positionMs);
    }

    public String stop() throws IOException {
        return control("stop");
    }

    public String action(String name, String parameter) throws IOException {
        return control("action&name=" + enc(name) + "&param=" + enc(parameter));
    }

    // "<transport state> <position ms> <duration ms>"
    public String state() throws IOException {
        return control("state");
    }

    public String description() throws IOException {
        return get("/description.xml");
    }

    private String control(String query) throws IOException {
        return get("/control?cmd=" + query);
    }

    private String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static String enc(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
