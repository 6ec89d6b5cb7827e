/*
 * Stand-in for the ad config server (getAdzCfg.do), on 127.0.0.1 with the JDK's HttpServer.
 * It answers the config kept for the appId found in ENCODE_DATA, DataEncoder-encoded: code "0" with the whole
 * config when the asked cfgVer differs from the config's, code "1" (and no zones) when it is current, and
 * 404 for an appId it keeps no config for. It prints each request.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weltaria.common.utils.DataEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdConfigServer {
    private final HttpServer server;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    /** the parameters of each request, ENCODE_DATA decoded, with cfgVer */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public AdConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getAdzCfg.do", this::answer);
    }

    public void putConfig(String appId, String configJson) {
        configs.put(appId, configJson);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> params = parse(DataEncoder.decode(query.get("ENCODE_DATA")));
        params.put("cfgVer", query.get("cfgVer"));
        requests.add(params);
        System.out.println("[config server] request " + params);
        String config = configs.get(params.get("appId"));
        if (config == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JsonObject answer = JsonParser.parseString(config).getAsJsonObject();
        if (answer.get("cfgVer").getAsString().equals(params.get("cfgVer"))) {
            JsonObject current = new JsonObject();
            current.add("appId", answer.get("appId"));
            current.add("cfgVer", answer.get("cfgVer"));
            current.add("country", answer.get("country"));
            answer = current;
            answer.addProperty("code", "1");
        } else {
            answer.addProperty("code", "0");
        }
        byte[] body = DataEncoder.encode(answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
