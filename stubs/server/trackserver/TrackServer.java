/* Stand-in for the tracking server (it can't be had here): an HTTP server on 127.0.0.1 that serves
 * every path the app calls under BASE_URL, computing each answer from a data file (data.json beside it).
 * Times in the data are relative to the server's start: plans in days, tracker messages in minutes. */
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrackServer implements HttpHandler {
    static final String ROOT = "/track/webresources/";
    static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    static final String REFUSED = "{\"errors\":\"Bad authentification parameters\"}";

    private final JSONObject data;
    private final long start = System.currentTimeMillis();
    private final HttpServer server;

    private TrackServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(ROOT, this);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that answers from the data file. */
    public static TrackServer start(String dataFile) throws Exception {
        return new TrackServer(dataFile);
    }

    /** The app's BASE_URL for this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] p = exchange.getRequestURI().getRawPath().substring(ROOT.length()).split("/", -1);
        for (int i = 0; i < p.length; i++)
            p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), "UTF-8");
        String answer;
        try {
            answer = answer(p);
        } catch (Exception e) {
            answer = "Server error: " + e;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.equals("Unknown path") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String[] p) throws Exception {
        String path = p[0] + "/" + p[1];
        if (path.equals("entities.geofence/geofence") && p[2].equals("allexistgeofence")) {
            JSONArray all = new JSONArray();
            for (JSONObject geofence : objects(data.getJSONArray("geofences")))
                all.put(new JSONObject().put("geofence", geofence.getString("name")));
            return all.toString();
        }
        if (path.equals("entities.customer/Version"))
            return new JSONObject().put("errors", data.getString("version")).toString();
        if (!p[0].equals("entities.customer") || p.length < 4)
            return "Unknown path";
        JSONObject customer = null;
        for (JSONObject c : objects(data.getJSONArray("customers")))
            if (c.getString("number").equals(p[2]) && c.getString("password").equals(p[3]))
                customer = c;
        if (customer == null)
            return REFUSED;
        JSONArray vehicles = customer.getJSONArray("vehicles");
        JSONObject vehicle = p.length > 4 ? find(vehicles, "register", p[4]) : null;
        switch (p[1]) {
            case "myVehiclesList": {
                JSONArray list = new JSONArray();
                for (JSONObject v : objects(vehicles))
                    list.put(new JSONObject().put("register", v.getString("register")).put("customer", new JSONObject()
                            .put("firstname", customer.getString("firstname")).put("lastname", customer.getString("lastname"))));
                return list.toString();
            }
            case "notifications":
                return events(vehicles, today());
            case "historynotifications":
                return events(vehicles, System.currentTimeMillis() - Integer.parseInt(p[4]) * DAY);
            case "position": {
                if (!validNow(vehicle))
                    return "{\"errors\":\"No valid souscription\",\"message\":\"no active subscription\"}";
                return position(vehicle, System.currentTimeMillis());
            }
            case "oldPosition": {
                if (!validNow(vehicle))
                    return "{\"errors\":\"Aucune souscription n'a été trouvée pour ce véhicule\"}";
                return position(vehicle, asked(p[5]));
            }
            case "trajetUser":
                return trips(vehicle, asked(p[5]), asked(p[6]));
            case "allstatesouscription": {
                DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneId.systemDefault());
                JSONArray plans = new JSONArray();
                for (JSONObject v : objects(vehicles))
                    if (v.has("plan"))
                        plans.put(new JSONObject().put("register", v.getString("register"))
                                .put("startDate", iso.format(Instant.ofEpochMilli(planTime(v, "start"))))
                                .put("endDate", iso.format(Instant.ofEpochMilli(planTime(v, "end"))))
                                .put("titleFlaterate", v.getJSONObject("plan").getString("title"))
                                .put("isActive", validNow(v)));
                return plans.toString();
            }
            case "NotificationsSouscription":
            case "NotificationsExpiration": {
                boolean consumption = p[1].equals("NotificationsSouscription");
                long now = System.currentTimeMillis();
                JSONArray result = new JSONArray();
                for (JSONObject v : objects(vehicles)) {
                    if (!validNow(v))
                        continue;
                    long begin = planTime(v, "start"), end = planTime(v, "end");
                    long percent = 100 * (now - begin) / (end - begin);
                    if (consumption && percent >= data.getInt("consumptionThreshold"))
                        result.put(v.getString("register") + "$" + percent);
                    long daysLeft = (end - now + DAY - 1) / DAY;
                    if (!consumption && daysLeft <= data.getInt("expirationThreshold"))
                        result.put(v.getString("register") + "$" + daysLeft);
                }
                return result.length() == 0 ? "All vehicle is OK" : new JSONObject().put("result", result).toString();
            }
            case "updatePasswordUser":
                customer.put("password", p[4]);
                return "{\"result\":\"User Password successifully update\"}";
            case "vehiclegeofence": {
                JSONArray watched = vehicle.getJSONArray("geofences");
                return new JSONObject().put("result", watched.length() > 0 ? watched
                        : new JSONArray().put("Geofence do not exist for the vehicle")).toString();
            }
            case "add_geofence": {
                if (!validNow(vehicle))
                    return new JSONObject().put("geofence", "Souscription Incorrect").toString();
                if (find(data.getJSONArray("geofences"), "name", p[5]) == null)
                    return "{\"errors\":\"Geofence do not exist\"}";
                vehicle.getJSONArray("geofences").put(p[5]);
                return new JSONObject().put("geofence", p[5]).toString();
            }
            case "remove_geofence": {
                JSONArray watched = vehicle == null ? new JSONArray() : vehicle.getJSONArray("geofences");
                for (int i = watched.length() - 1; i >= 0; i--)
                    if (watched.getString(i).equals(p[5]))
                        watched.remove(i);
                return new JSONObject().put("result", watched).toString();
            }
            default:
                return "Unknown path";
        }
    }

    /** The latest message at or before the time, or {} when the vehicle had sent none. */
    String position(JSONObject vehicle, long time) throws Exception {
        JSONArray latest = null;
        for (JSONArray message : messages(vehicle))
            if (time(message) <= time)
                latest = message;
        if (latest == null)
            return "{}";
        return new JSONObject().put("name_location", latest.getString(4) + ":" + latest.getDouble(1) + ":" + latest.getDouble(2))
                .put("date", new SimpleDateFormat("dd MMM yyyy 'à' HH:mm", Locale.ENGLISH).format(new Date(time(latest))))
                .put("speed", latest.getInt(3) + " km/h").toString();
    }

    /** The trips between two times: each run of moving messages, with the stops that bound it.
     *  A vehicle that did not move makes one trip that starts and ends where it stands. */
    String trips(JSONObject vehicle, long from, long to) throws Exception {
        if (!validNow(vehicle))
            return "{\"errors\":\"No valid souscription\"}";
        if (from < planTime(vehicle, "start"))
            return "{\"errors\":\"No subscription on period request\"}";
        JSONArray trips = new JSONArray(), trip = new JSONArray(), last = null;
        boolean moved = false;
        for (JSONArray message : messages(vehicle)) {
            if (time(message) < from || time(message) > to)
                continue;
            last = message;
            trip.put(message);
            moved |= message.getInt(3) > 0;
            if (message.getInt(3) == 0) {
                if (moved)
                    trips.put(trip(trip));
                trip = new JSONArray().put(message);
                moved = false;
            }
        }
        if (moved)
            trips.put(trip(trip));
        if (trips.length() == 0 && last != null)
            trips.put(trip(new JSONArray().put(last)));
        return trips.toString();
    }

    JSONObject trip(JSONArray messages) throws Exception {
        StringBuilder listMsg = new StringBuilder();
        double km = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONArray m = messages.getJSONArray(i);
            listMsg.append("$").append(time(m) / 1000).append(":").append(m.getDouble(1)).append(":")
                    .append(m.getDouble(2)).append(":").append(m.getInt(3)).append(":").append(m.getString(4));
            if (i > 0)
                km += distance(messages.getJSONArray(i - 1), m) / 1000;
        }
        return new JSONObject().put("listMsg", listMsg.toString()).put("trip_distance", Math.round(km * 100) / 100.0)
                .put("nbMsg", messages.length());
    }

    /** The IN and OUT crossings of each vehicle's watched geofences by its messages since a time. */
    String events(JSONArray vehicles, long since) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray events = new JSONArray();
        for (JSONObject vehicle : objects(vehicles)) {
            JSONArray watched = vehicle.getJSONArray("geofences");
            for (int g = 0; g < watched.length(); g++) {
                JSONObject geofence = find(data.getJSONArray("geofences"), "name", watched.getString(g));
                Boolean wasInside = null;
                for (JSONArray message : messages(vehicle)) {
                    boolean inside = distance(geofence, message) <= geofence.getDouble("radius");
                    if (wasInside != null && inside != wasInside
                            && time(message) >= since && time(message) <= System.currentTimeMillis())
                        events.put(new JSONObject().put("immatriculation", vehicle.getString("register"))
                                .put("notificationName", geofence.getString("name") + (inside ? "@IN" : "@OUT"))
                                .put("timestamps", format.format(new Date(time(message))))
                                .put("speed", message.getInt(3) + " km/h").put("location", message.getString(4))
                                .put("lat", String.valueOf(message.getDouble(1))).put("lon", String.valueOf(message.getDouble(2))));
                    wasInside = inside;
                }
            }
        }
        return events.length() == 0 ? "{\"errors\":\"no notifications\"}" : events.toString();
    }

    /** Metres between two points: a geofence {lat, lon} or a message [time, lat, lon, ...]. */
    static double distance(Object a, JSONArray b) throws Exception {
        double lat1 = a instanceof JSONObject ? ((JSONObject) a).getDouble("lat") : ((JSONArray) a).getDouble(1);
        double lon1 = a instanceof JSONObject ? ((JSONObject) a).getDouble("lon") : ((JSONArray) a).getDouble(2);
        double dLat = Math.toRadians(b.getDouble(1) - lat1), dLon = Math.toRadians(b.getDouble(2) - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(b.getDouble(1))) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    boolean validNow(JSONObject vehicle) throws Exception {
        long now = System.currentTimeMillis();
        return vehicle.has("plan") && planTime(vehicle, "start") <= now && now <= planTime(vehicle, "end");
    }

    long planTime(JSONObject vehicle, String key) throws Exception {
        return start + vehicle.getJSONObject("plan").getInt(key) * DAY;
    }

    /** A time as the app asks for it in a path. */
    static long asked(String time) throws Exception {
        return new SimpleDateFormat("dd MM yy HH:mm").parse(time).getTime();
    }

    long time(JSONArray message) throws Exception {
        return start + message.getLong(0) * MINUTE;
    }

    static long today() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    static JSONArray[] messages(JSONObject vehicle) throws Exception {
        JSONArray list = vehicle.getJSONArray("messages");
        JSONArray[] messages = new JSONArray[list.length()];
        for (int i = 0; i < messages.length; i++)
            messages[i] = list.getJSONArray(i);
        return messages;
    }

    static JSONObject[] objects(JSONArray list) throws Exception {
        JSONObject[] objects = new JSONObject[list.length()];
        for (int i = 0; i < objects.length; i++)
            objects[i] = list.getJSONObject(i);
        return objects;
    }

    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (JSONObject object : objects(list))
            if (object.getString(key).equals(value))
                return object;
        return null;
    }
}
