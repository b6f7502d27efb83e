/*
 * Stand-in for the duty backend, whose code is not in this project: a loopback HTTP server that
 * records and prints DutyService's pulses and answers each from its data file, re-read each time;
 * a key it doesn't know is not active.
 */
package in.evnedex.app;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.*;

public class Backend {

    final HttpServer http;
    final Path data;
    final List<JSONObject> pulses = new CopyOnWriteArrayList<>();

    Backend(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/rest/v1/rpc/hvac_panel_v2", this::serve);
        http.start();
    }

    String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    void serve(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!x.getRequestMethod().equals("POST") || !body.getString("action").equals("pulse")) throw new IllegalArgumentException();
            JSONObject p = body.getJSONObject("p");
            String key = p.getString("key");
            pulses.add(p);
            System.out.println("backend: pulse from " + key + (p.has("lat") ? " at " + p.get("lat") + "," + p.get("lng") : " without a fix"));
            reply.put("active", false).put("offers", new JSONArray());
            JSONArray techs = new JSONObject(Files.readString(data)).getJSONArray("technicians");
            for (int i = 0; i < techs.length(); i++) {
                JSONObject t = techs.getJSONObject(i);
                if (t.getString("key").equals(key) && t.optBoolean("onDuty")) reply.put("active", true).put("offers", t.optJSONArray("offers") == null ? new JSONArray() : t.getJSONArray("offers"));
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] b = (code == 200 ? reply.toString() : "{\"error\":\"not a pulse\"}").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
