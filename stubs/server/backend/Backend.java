/*
 * Stand-in for the app's backend (R.string.url + "mobile/...") and for the directions service that
 * RetrofitMaps calls (R.string.maps_url + "api/directions/json"), neither of which can be had here:
 * a small server of the JDK's own on this machine. Its state lives in memory, loaded from
 * backend.txt beside this file. It sends no SMS: it prints and keeps each one.
 * Start it alone from the project's root: java stubs/server/backend/Backend.java
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Backend {
    public static final int PORT = 8765;
    public static final String DATA = "stubs/server/backend/backend.txt";
    private static Backend running;

    public static class User {
        String id, phone, fullname, email, logo, vehicleClass, gui, fcm;
        public String key;
        public int availability;
    }

    public static class Trip {
        String passenger, pickUp, dropOff;
        public String driver, note;
        boolean ended;
    }

    /** Every SMS asked for, as "SMS to <phone>: <text>". */
    public final List<String> sms = new ArrayList<>();
    /** Users by phone, passengers (fullname, phone, logo) by id, trips by trip_sn, pinged trips by psn. */
    public final Map<String, User> users = new HashMap<>();
    final Map<String, String[]> passengers = new HashMap<>();
    public final Map<String, Trip> trips = new HashMap<>();
    final Map<String, Trip> pings = new HashMap<>();
    public String version;
    double speed;
    private int lastUserId;
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : DATA);
        System.out.println("Backend stand-in on http://127.0.0.1:" + PORT + "/");
    }

    /** The server of this JVM with its data loaded afresh; started on the first call. */
    public static synchronized Backend fresh() throws IOException {
        if (running == null) {
            return start(DATA);
        }
        running.load(DATA);
        return running;
    }

    static Backend start(String data) throws IOException {
        Backend backend = new Backend();
        backend.load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/mobile/", ex -> answer(ex, backend.mobile(ex.getRequestURI().getPath().substring(8),
                params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))));
        server.createContext("/maps/api/directions/json", ex -> answer(ex, backend.directions(params(ex.getRequestURI().getRawQuery()))));
        server.start();
        return running = backend;
    }

    synchronized void load(String data) throws IOException {
        sms.clear();
        users.clear();
        passengers.clear();
        trips.clear();
        pings.clear();
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "version":
                    version = f[1];
                    break;
                case "speed":
                    speed = Double.parseDouble(f[1]);
                    break;
                case "driver":
                    User user = new User();
                    user.id = f[1];
                    user.phone = f[2];
                    user.key = f[3];
                    user.fullname = f[4];
                    user.email = f[5];
                    user.logo = f[6];
                    user.vehicleClass = f[7];
                    user.availability = Integer.parseInt(f[8]);
                    user.gui = "C";
                    users.put(user.phone, user);
                    lastUserId = Math.max(lastUserId, Integer.parseInt(user.id));
                    break;
                case "passenger":
                    passengers.put(f[1], new String[]{f[2], f[3], f[4]});
                    break;
                case "trip":
                    Trip trip = new Trip();
                    trip.passenger = f[2];
                    trip.pickUp = f[3];
                    trip.dropOff = f[4];
                    trip.driver = f[5];
                    trips.put(f[1], trip);
                    break;
                case "ping":
                    pings.put(f[1], trips.get(f[2]));
                    break;
            }
        }
    }

    synchronized String mobile(String call, Map<String, String> p) {
        switch (call) {
            case "send_sms":
                if (p.getOrDefault("phone", "").isEmpty()) return "#f#";
                String sms = "SMS to " + p.get("phone") + ": " + p.get("text");
                System.out.println(sms);
                this.sms.add(sms);
                return "#s#";
            case "registeration":
                return register(p.get("phone"), p.get("fcm"));
            case "connection":
                if (!version.equals(p.get("version_code"))) return "#update#";
                User known = users.get(p.get("phone"));
                if (known == null || !known.key.equals(p.get("key"))) return "#f#";
                known.fcm = p.get("fcm");
                return "#s#";
        }
        User user = user(p.getOrDefault("auth_access", ""));
        if (user == null) return "#f#";
        Trip trip = trips.get(p.get("trip_sn"));
        boolean own = trip != null && user.id.equals(trip.driver) && !trip.ended;
        switch (call) {
            case "read_availability":
                return "" + user.availability;
            case "set_availability":
                String value = p.get("value");
                if (!"-1".equals(value) && !"0".equals(value)) return "#f#";
                user.availability = "-1".equals(value) ? 2 : 1;
                return "#s#";
            case "ping_answer":
                Trip pinged = pings.get(p.get("psn"));
                if (pinged == null || !"0".equals(pinged.driver)) return "#f#";
                if ("OK".equals(p.get("answer"))) {
                    pinged.driver = user.id;
                    user.availability = 3;
                }
                return "#s#";
            case "trip_passenger_data":
                if (!own) return "#f#";
                String[] passenger = passengers.get(trip.passenger);
                return "{\"logo\":" + quote(passenger[2]) + ",\"fullname\":" + quote(passenger[0])
                        + ",\"pick_up\":" + quote(trip.pickUp) + ",\"drop_off\":" + quote(trip.dropOff)
                        + ",\"phone\":" + quote(passenger[1]) + "}";
            case "send_driver_note":
                if (!own) return "#f#";
                trip.note = p.get("driver_note");
                trip.ended = true;
                user.availability = 2;
                return "#s#";
        }
        return "#f#";
    }

    /** The Registration JSON; a driver gets a new key, an unknown phone becomes a new user. */
    private String register(String phone, String fcm) {
        User user = users.get(phone);
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.id = "" + ++lastUserId;
            user.phone = phone;
            user.gui = "P";
            users.put(phone, user);
        }
        user.key = Long.toHexString(random.nextLong());
        user.fcm = fcm;
        return "{\"user_id\":" + user.id + ",\"key\":" + quote(user.key) + ",\"gui\":" + quote(user.gui)
                + ",\"fullname\":" + quote(user.fullname) + ",\"logo\":" + quote(user.logo)
                + ",\"email\":" + quote(user.email) + ",\"is_new\":" + isNew + ",\"is_cap\":" + !isNew
                + ",\"vehicle_class\":" + quote(user.vehicleClass) + "}";
    }

    /** The user whose auth_access "user_id-key" this is, or null. */
    private User user(String authAccess) {
        for (User user : users.values()) {
            if (authAccess.equals(user.id + "-" + user.key)) return user;
        }
        return null;
    }

    /** One route of one leg: the great-circle distance from origin to destination, at the data's speed. */
    synchronized String directions(Map<String, String> p) {
        // Unlike the Directions service, which measures along roads for the requested mode, this
        // takes the great-circle (haversine) distance on a sphere of radius 6371 km and ignores
        // the units and mode parameters.
        String[] from = p.get("origin").split(","), to = p.get("destination").split(",");
        double lat1 = Math.toRadians(Double.parseDouble(from[0])), lat2 = Math.toRadians(Double.parseDouble(to[0]));
        double dLng = Math.toRadians(Double.parseDouble(to[1]) - Double.parseDouble(from[1]));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        double metres = 2 * 6371000 * Math.asin(Math.sqrt(h));
        // The duration is that straight-line distance at the data's single speed in km/h, divided
        // by 3.6 to get m/s, not a travel time along roads.
        long seconds = Math.round(metres / (speed / 3.6));
        // Always answers status "OK" with exactly one route of one leg, whereas the real service
        // can report other statuses and no routes.
        return String.format(Locale.US, "{\"status\":\"OK\",\"routes\":[{\"legs\":[{"
                        + "\"distance\":{\"value\":%d,\"text\":\"%.1f km\"},\"duration\":{\"value\":%d,\"text\":\"%d min\"}}]}]}",
                Math.round(metres), metres / 1000, seconds, Math.round(seconds / 60.0));
    }

    private static String quote(String s) {
        return s == null ? "null" : '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
