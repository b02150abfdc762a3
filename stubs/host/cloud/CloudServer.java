/*
 * Stand-in for the app's cloud server, which is not part of this code: a small working server on
 * this machine (the JDK's HTTP server, an in-memory store) that answers the JSON requests that
 * GroupInfoDAO posts through GlobalConstants.postJSON.
 */
package cloud;

import com.galvevo.wificoverage.app.model.GlobalConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudServer implements HttpHandler {

    /** Rows within this many metres of the asked point count as near, as the app's scan cut-off. */
    static final double NEAR_METRES = 1000;

    private final Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
    private int rowCount;
    private HttpServer server;

    /** Starts a server on this machine's loopback; port 0 takes a free one. */
    public static CloudServer start(int port) throws IOException {
        CloudServer cloud = new CloudServer();
        cloud.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cloud.server.createContext("/", cloud);
        cloud.server.start();
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wificoverage";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(request).toString();
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote("" + e.getMessage()) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    JSONObject answer(JSONObject request) throws JSONException {
        String action = request.getString("do");
        JSONArray found = new JSONArray();
        int changed = 0;
        if (action.equals("update_locations")) {
            JSONArray locations = request.getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                store(locations.getJSONObject(i), request);
                changed++;
            }
        } else if (action.equals("fetch_locations_area")) {
            double lat = request.getDouble("lat");
            double lng = request.getDouble("lng");
            for (JSONObject row : rows.values()) {
                double distance = GlobalConstants.distFrom(lat, lng, row.getDouble("lat"), row.getDouble("lng"));
                if (distance <= NEAR_METRES) {
                    found.put(reply(row, distance));
                }
            }
            return new JSONObject().put("locations", found);
        } else if (action.equals("search_wifi_location")) {
            String text = request.getString("searchstr").trim().toLowerCase();
            for (JSONObject row : rows.values()) {
                if (row.getString("ssid").toLowerCase().contains(text)
                        || row.getString("bssid").toLowerCase().contains(text)) {
                    // No point is asked for: the distance is from where the device uploaded it.
                    found.put(reply(row, GlobalConstants.distFrom(row.getDouble("device_lat"),
                            row.getDouble("device_lng"), row.getDouble("lat"), row.getDouble("lng"))));
                }
            }
            return new JSONObject().put("locations", found);
        } else if (action.equals("delete_location")) {
            changed = rows.remove(request.getString("keyref").trim()) == null ? 0 : 1;
        } else if (!action.equals("nothing")) {
            throw new IllegalArgumentException("unknown request: " + action);
        }
        return new JSONObject().put("changed", changed);
    }

    private void store(JSONObject location, JSONObject request) throws JSONException {
        String key = location.getString("ap_area_uid");
        JSONObject row = rows.get(key);
        if (row == null) {
            row = new JSONObject().put("ref", ++rowCount).put("seen", 0);
            rows.put(key, row);
        }
        for (String field : new String[] { "bssid", "ssid", "lat", "lng", "provider", "level",
                "frequency", "security" }) {
            row.put(field, location.get(field));
        }
        row.put("key", key).put("seen", row.getInt("seen") + 1)
                .put("macaddress", request.getString("device"))
                .put("device_lat", request.getDouble("lat")).put("device_lng", request.getDouble("lng"));
    }

    private static JSONObject reply(JSONObject row, double distance) throws JSONException {
        // Only access point rows are uploaded (GroupInfoDAO.getAllMyLocationsUpdated).
        return new JSONObject().put("type", "ap").put("key", row.getString("key"))
                .put("ssid", row.getString("ssid")).put("bssid", row.getString("bssid"))
                .put("security", row.getString("security")).put("latitude", row.getDouble("lat"))
                .put("longitude", row.getDouble("lng")).put("distance", distance)
                .put("ref", row.getInt("ref")).put("seen", row.getInt("seen"))
                .put("level", row.getInt("level")).put("provider", row.getString("provider"))
                .put("macaddress", row.getString("macaddress")).put("place", "");
    }
}
