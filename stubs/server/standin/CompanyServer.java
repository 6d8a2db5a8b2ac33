// Stand-in for the company's server, which can't be had here: a small HTTP server on 127.0.0.1
// over stubs/server/seed.json (users and their cars, alarm types, alarms), answering each path
// the app calls from that data and the query. The seed alarms' times are moved forward together
// so that the newest is as old as the loading of the data. The set-calls keep what they are given.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyServer {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static CompanyServer running;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, String> settings = new HashMap<>();
    private JsonObject data;

    /** Starts the server on the port once, and (re)loads the seed data. */
    public static synchronized CompanyServer start(int port) throws IOException {
        if (running == null) {
            running = new CompanyServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/api/", running::handle);
            server.start();
        }
        running.load();
        return running;
    }

    private synchronized void load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        settings.clear();
        LocalDateTime newest = LocalDateTime.MIN;
        for (JsonElement a : alarms()) {
            LocalDateTime t = LocalDateTime.parse(a.getAsJsonObject().get("CreateTime").getAsString());
            newest = t.isAfter(newest) ? t : newest;
        }
        Duration shift = Duration.between(newest, LocalDateTime.now().withNano(0));
        for (JsonElement a : alarms()) {
            JsonObject alarm = a.getAsJsonObject();
            for (String key : new String[]{"StartTime", "CreateTime"}) {
                alarm.addProperty(key, LocalDateTime.parse(alarm.get(key).getAsString()).plus(shift).format(FORMAT));
            }
            alarm.addProperty("TerName", car(alarm.get("TerId").getAsString()).get("PlateNo").getAsString());
        }
    }

    /** Adds an alarm of a car, created now, and returns it as the server's JSON. */
    public synchronized String addAlarm(String terId, String code, String content) {
        JsonObject alarm = new JsonObject();
        alarm.addProperty("Id", alarms().size() + 1000);
        alarm.addProperty("TerId", terId);
        alarm.addProperty("TerName", car(terId).get("PlateNo").getAsString());
        alarm.addProperty("Code", code);
        alarm.addProperty("AlarmContent", content);
        alarm.addProperty("StartTime", LocalDateTime.now().format(FORMAT));
        alarm.addProperty("CreateTime", LocalDateTime.now().format(FORMAT));
        alarms().add(alarm);
        return gson.toJson(alarm);
    }

    /** What a set-call (setWarnSetting, setClientId, setPushState) last stored for a user's device. */
    public synchronized String setting(String call, String userId, String deviceId) {
        return settings.get(call + "|" + userId + "|" + deviceId);
    }

    private JsonArray alarms() {
        return data.getAsJsonArray("alarms");
    }

    private JsonObject car(String terId) {
        JsonElement car = data.getAsJsonObject("cars").get(terId);
        return car == null ? null : car.getAsJsonObject();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0].toLowerCase(), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Object answer;
        switch (path) {
            case "ter/GetDetail": {
                JsonObject body = new JsonObject();
                body.add("Car", car(q.get("id")));
                answer = body;
                break;
            }
            case "TerAlarm/GetPagingByUserId": {
                List<JsonObject> found = find(q);
                int size = Integer.parseInt(q.get("pagesize"));
                int from = Math.min(found.size(), (Integer.parseInt(q.get("pageindex")) - 1) * size);
                JsonObject body = new JsonObject();
                body.addProperty("TotalItems", found.size());
                body.add("Items", gson.toJsonTree(found.subList(from, Math.min(found.size(), from + size))));
                answer = body;
                break;
            }
            case "TerAlarm/GetNewCountByUserId":
                answer = find(q).size();
                break;
            case "usersetting/getwarnsetting":
                answer = data.get("types");
                break;
            case "UserDeviceSetting/getWarnSetting": {
                JsonObject setting = new JsonObject();
                String value = setting("setWarnSetting", q.get("userid"), q.get("deviceid"));
                setting.addProperty("SettingValue", value == null ? "" : value);
                JsonArray body = new JsonArray();
                body.add(setting);
                answer = body;
                break;
            }
            case "UserDeviceSetting/setWarnSetting":
            case "UserDeviceSetting/setClientId":
            case "UserDeviceSetting/setPushState": {
                String value = q.getOrDefault("settingvalue", q.getOrDefault("clientid", q.get("state")));
                settings.put(path.substring(path.indexOf('/') + 1) + "|" + q.get("userid") + "|" + q.get("deviceid"), value);
                answer = true;
                break;
            }
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The user's alarms created from starttime to endtime (both "yyyy-MM-dd HH:mm:ss"), of the
    // codes in the condition (all when it is empty), newest first.
    private List<JsonObject> find(Map<String, String> q) {
        List<String> cars = new ArrayList<>();
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("Id").getAsString().equals(q.get("userid"))) {
                for (JsonElement car : user.getAsJsonObject().getAsJsonArray("Cars")) {
                    cars.add(car.getAsString());
                }
            }
        }
        String condition = q.getOrDefault("condition", "");
        List<String> codes = condition.isEmpty() ? null : List.of(condition.split(","));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement a : alarms()) {
            JsonObject alarm = a.getAsJsonObject();
            String time = alarm.get("CreateTime").getAsString().replace('T', ' ');
            if (cars.contains(alarm.get("TerId").getAsString()) && time.compareTo(q.get("starttime")) >= 0 && time.compareTo(q.get("endtime")) <= 0
                    && (codes == null || codes.contains(alarm.get("Code").getAsString()))) {
                found.add(alarm);
            }
        }
        found.sort((x, y) -> y.get("CreateTime").getAsString().compareTo(x.get("CreateTime").getAsString()));
        return found;
    }
}
