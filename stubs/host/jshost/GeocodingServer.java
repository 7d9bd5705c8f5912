// Stand-in for the reverse-geocoding services the app calls (LocationIQ's reverse.php, Google's
// Geocoding API and Baidu's cloud RGC), which need keys and the internet: one HTTP server on
// 127.0.0.1 that answers their GET requests in each service's response shape with the nearest place
// in places.csv (within 25 km) that the service knows, or with the service's "nothing found".
package jshost;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class GeocodingServer {
    private static HttpServer server;

    /** Starts the server (once) and points the app's geocoding settings at it; returns its address. */
    public static String start(Context context) throws IOException {
        if (server == null) {
            server = JsonHttp.serve("/", GeocodingServer::answer);
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("geocoding_locationiq_url", base + "/v1/reverse.php")
                .putString("geocoding_google_url", base + "/maps/api/geocode/json")
                .putString("geocoding_baidu_url", base + "/cloudrgc/v1").commit();
        return base;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = JsonHttp.query(exchange);
        String path = exchange.getRequestURI().getPath(), service, body;
        int status = 200;
        if (path.equals("/v1/reverse.php")) {
            service = "LocationIQ";
            String place = nearest('L', query.get("lat"), query.get("lon"));
            if (place == null) status = 404;
            body = place == null ? "{\"error\":\"Unable to geocode\"}" : "{\"display_name\":" + JSONObject.quote(place) + "}";
        } else if (path.equals("/maps/api/geocode/json")) {
            service = "Google";
            String[] at = query.getOrDefault("latlng", "999,999").split(",");
            String place = nearest('G', at[0], at[1]);
            body = place == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[{\"formatted_address\":" + JSONObject.quote(place) + "}],\"status\":\"OK\"}";
        } else if (path.equals("/cloudrgc/v1")) {
            service = "Baidu";
            String[] at = query.getOrDefault("location", "999,999").split(",");
            String place = nearest('B', at[0], at[1]);
            body = place == null ? "{\"status\":1,\"message\":\"no result\"}" : "{\"status\":0,\"formatted_address\":" + JSONObject.quote(place) + "}";
        } else {
            service = path;
            status = 404;
            body = "{}";
        }
        if (!exchange.getRequestMethod().equals("GET")) {
            status = 405;
            body = "{\"error\":\"GET only\"}";
        }
        System.out.println("geocoding server: " + exchange.getRequestMethod() + " " + service + " " + query + " -> " + status + " " + body);
        JsonHttp.reply(exchange, status, body);
    }

    /** The address of the nearest place the service knows within 25 km, or null. */
    private static String nearest(char service, String lat, String lng) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/host/jshost/places.csv"));
        String found = null;
        double best = 25;
        for (String line : lines) {
            String[] place = line.split(",", 4);
            if (line.startsWith("#") || place.length < 4 || place[2].indexOf(service) < 0) continue;
            double km = distanceKm(Double.parseDouble(lat), Double.parseDouble(lng), Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (km < best) {
                best = km;
                found = place[3];
            }
        }
        return found;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }
}
