// Stand-in for the kiosk server (the attendance back end, which can't be had here), for the tests
// and the start command: a small HTTP server on 127.0.0.1 with the employee list of the data file
// beside it (employees.json, with each employee's reference photo). SignIn mails a one-time code
// (printed here, and kept for code()), Authorize checks it and sets a session cookie,
// RefreshToken gives a session a new token, and Attendance/FR finds the employee whose reference
// photo the posted face matches most closely (a plain pixel comparison) and records the
// attendance. Attendance/FR answers 401 to an expired token.
package kioskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import jshost.JsonHttp;

public class KioskServer {
    /** Mean difference per colour channel (0-255) up to which a face matches a reference photo. */
    static final double THRESHOLD = 30;
    private static final int SIDE = 32;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, int[]> references = new HashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /** The attendances recorded, oldest first. */
    public final List<JSONObject> attendances = new ArrayList<>();

    private KioskServer(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray employees = data.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            references.put(employee.getString("employeeId"),
                    sample(ImageIO.read(new File(dataFile.getParentFile(), employee.getString("photo")))));
        }
        JSONObject seeded = data.getJSONObject("tokens");
        for (java.util.Iterator<String> it = seeded.keys(); it.hasNext(); ) {
            String token = it.next();
            tokens.put(token, seeded.getBoolean(token) ? Long.MAX_VALUE : 0L);
        }
        JSONArray seededSessions = data.getJSONArray("sessions");
        for (int i = 0; i < seededSessions.length(); i++) sessions.put(seededSessions.getString(i), "");
        server = JsonHttp.serve("/api/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
    }

    public static KioskServer start(String dataFile) throws Exception {
        return new KioskServer(new File(dataFile));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The one-time code last mailed to this address. */
    public String code(String email) {
        return codes.get(email);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = JsonHttp.query(exchange);
        JSONObject answer;
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/api/Auth/SignIn":
                answer = signIn((String) new JSONTokener(body).nextValue());
                break;
            case "/api/Auth/Authorize":
                answer = authorize(exchange, query.get("pAuthName"), (String) new JSONTokener(body).nextValue());
                break;
            case "/api/Auth/RefreshToken":
                answer = refreshToken(exchange);
                break;
            case "/api/Attendance/FR":
                if (!validToken(exchange.getRequestHeaders().getFirst("authorization"))) {
                    status = 401;
                    answer = new JSONObject().put("status", "401").put("title", "Unauthorized");
                } else {
                    answer = attendance(query, new JSONObject(body));
                }
                break;
            default:
                status = 404;
                answer = failure("Not found");
        }
        JsonHttp.reply(exchange, status, answer.toString());
    }

    private JSONObject signIn(String email) throws Exception {
        if (employee("email", email) == null) return failure("No employee has this email address.");
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(email, code);
        System.out.println("kiosk server: mail to " + email + ": your one-time code is " + code);
        return new JSONObject().put("success", true);
    }

    private JSONObject authorize(HttpExchange exchange, String email, String code) throws Exception {
        if (email == null || !code.equals(codes.get(email))) return failure("The one-time code is wrong.");
        codes.remove(email);
        String session = Long.toHexString(random.nextLong());
        sessions.put(session, email);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        return new JSONObject().put("success", true).put("data", new JSONObject().put("token", newToken()));
    }

    private JSONObject refreshToken(HttpExchange exchange) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("cookie");
        int at = cookie == null ? -1 : cookie.indexOf("session=");
        String session = at < 0 ? null : cookie.substring(at + 8).split(";")[0].trim();
        if (session == null || !sessions.containsKey(session)) return failure("Your session has ended. Please sign in again.");
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        return new JSONObject().put("success", true).put("data", new JSONObject().put("token", newToken()));
    }

    private JSONObject attendance(Map<String, String> query, JSONObject body) throws Exception {
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body.getString("photo"))));
        if (photo == null) return failure("The photo can't be read.");
        int[] face = sample(photo);
        String best = null;
        double bestDifference = Double.MAX_VALUE;
        for (Map.Entry<String, int[]> reference : references.entrySet()) {
            double difference = difference(face, reference.getValue());
            if (difference < bestDifference) {
                best = reference.getKey();
                bestDifference = difference;
            }
        }
        if (best == null || bestDifference > THRESHOLD) return failure("The face is not recognised.");
        JSONObject employee = employee("employeeId", best);
        double tz = Double.parseDouble(query.getOrDefault("pTZ", "0"));
        String datetime = LocalDateTime.now(ZoneOffset.ofTotalSeconds((int) Math.round(tz * 3600)))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        String recordId = query.getOrDefault("pAttendanceRecordId", "");
        JSONObject record = new JSONObject().put("recordId", recordId.isEmpty() ? "R" + (attendances.size() + 1) : recordId)
                .put("employeeId", best).put("clockType", query.get("pClockType")).put("clockEvent", query.get("pClockEvent"))
                .put("timeZone", tz).put("locationId", query.get("pLocationId")).put("datetime", datetime);
        synchronized (attendances) {
            attendances.add(record);
        }
        System.out.println("kiosk server: attendance " + record);
        return new JSONObject().put("success", true).put("data", new JSONObject()
                .put("employeeId", best).put("employeeName", employee.getString("employeeName"))
                .put("datetime", datetime).put("recordId", record.getString("recordId"))
                .put("appVersion", new JSONArray().put(data.getJSONObject("appVersion"))));
    }

    private JSONObject employee(String key, String value) throws Exception {
        JSONArray employees = data.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            if (employees.getJSONObject(i).getString(key).equals(value)) return employees.getJSONObject(i);
        }
        return null;
    }

    private String newToken() {
        String token = Long.toHexString(random.nextLong());
        tokens.put(token, System.currentTimeMillis() + 30 * 60 * 1000);
        return token;
    }

    private boolean validToken(String authorization) {
        Long expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static JSONObject failure(String error) throws Exception {
        return new JSONObject().put("success", false).put("errors", new JSONArray().put(error));
    }

    /** The picture's colours averaged on a SIDE x SIDE grid. */
    private static int[] sample(BufferedImage image) {
        int[] sums = new int[SIDE * SIDE * 3], counts = new int[SIDE * SIDE];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int cell = (y * SIDE / image.getHeight()) * SIDE + x * SIDE / image.getWidth(), rgb = image.getRGB(x, y);
                sums[cell * 3] += (rgb >> 16) & 0xff;
                sums[cell * 3 + 1] += (rgb >> 8) & 0xff;
                sums[cell * 3 + 2] += rgb & 0xff;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) sums[i] /= Math.max(1, counts[i / 3]);
        return sums;
    }

    private static double difference(int[] a, int[] b) {
        long total = 0;
        for (int i = 0; i < a.length; i++) total += Math.abs(a[i] - b[i]);
        return (double) total / a.length;
    }
}
