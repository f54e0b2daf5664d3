// Stand-in for the weather API server (version 2.5) that WeatherHelper asks; the real one can't be reached here.
// A small HTTP server on loopback answering the two paths the app calls:
//   /data/2.5/weather        name, coord, main.temp/temp_min/temp_max, weather[].main/description/icon
//   /data/2.5/forecast/daily city.name, cnt, list[].dt/temp.min/temp.max/weather[] (cnt days, default 7)
// Both are computed from places.json beside this file: the place nearest to the request's lat and lon, its
// temperatures in the request's units (metric: °C, imperial: °F, otherwise Kelvin) and its descriptions in the
// request's lang (English when the file has none for it); the file's days repeat when cnt asks for more.
// A request without APPID is refused with 401 and a JSON message, as the real API does; any key is accepted.
// The app finds it through the JVM setting jdk.net.hosts.file (stubs/weather/hosts, set in pom.xml), so it must
// listen on the port of the app's URL: start(80).
package weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class WeatherServer {
    private static final long DAY = 86400;
    private static HttpServer server;
    private static JsonObject data;

    private WeatherServer() {
    }

    /** Starts the server on loopback at that port (places.json is read relative to the project dir). */
    public static synchronized void start(int port) throws IOException {
        File file = new File(System.getProperty("basedir", "."), "stubs/weather/places.json");
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, false));
        server.createContext("/data/2.5/forecast/daily", exchange -> answer(exchange, true));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, boolean forecast) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0].toLowerCase(), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        JsonObject body = new JsonObject();
        int status = 200;
        if (!query.containsKey("appid")) {
            status = 401;
            body.addProperty("cod", 401);
            body.addProperty("message", "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.");
        } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
            status = 400;
            body.addProperty("cod", "400");
            body.addProperty("message", "Nothing to geocode");
        } else {
            body = weather(query, forecast);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject weather(Map<String, String> query, boolean forecast) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        JsonObject place = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject candidate = element.getAsJsonObject();
            double dLat = candidate.get("lat").getAsDouble() - lat;
            double dLon = (candidate.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                place = candidate;
            }
        }
        String units = query.get("units");
        JsonObject texts = data.getAsJsonObject("descriptions");
        texts = texts.getAsJsonObject(texts.has(query.get("lang")) ? query.get("lang") : "en");
        JsonArray days = place.getAsJsonArray("days");
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", place.get("lat").getAsDouble());
        coord.addProperty("lon", place.get("lon").getAsDouble());

        JsonObject result = new JsonObject();
        if (!forecast) {
            JsonArray today = days.get(0).getAsJsonArray();
            JsonObject main = new JsonObject();
            main.addProperty("temp", degrees(place.get("temp").getAsDouble(), units));
            main.addProperty("temp_min", degrees(today.get(1).getAsDouble(), units));
            main.addProperty("temp_max", degrees(today.get(2).getAsDouble(), units));
            result.add("coord", coord);
            result.add("weather", condition(today.get(0).getAsString(), texts));
            result.add("main", main);
            result.addProperty("name", place.get("name").getAsString());
            result.addProperty("cod", 200);
            return result;
        }
        int count = query.containsKey("cnt") ? Math.max(1, Math.min(16, Integer.parseInt(query.get("cnt")))) : 7;
        long noon = System.currentTimeMillis() / 1000 / DAY * DAY + DAY / 2;
        JsonArray list = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonArray day = days.get(i % days.size()).getAsJsonArray();
            JsonObject temp = new JsonObject();
            temp.addProperty("min", degrees(day.get(1).getAsDouble(), units));
            temp.addProperty("max", degrees(day.get(2).getAsDouble(), units));
            JsonObject entry = new JsonObject();
            entry.addProperty("dt", noon + i * DAY);
            entry.add("temp", temp);
            entry.add("weather", condition(day.get(0).getAsString(), texts));
            list.add(entry);
        }
        JsonObject city = new JsonObject();
        city.addProperty("name", place.get("name").getAsString());
        city.add("coord", coord);
        result.add("city", city);
        result.addProperty("cod", "200");
        result.addProperty("cnt", count);
        result.add("list", list);
        return result;
    }

    /** weather[] for a condition icon code such as "10d". */
    private static JsonArray condition(String icon, JsonObject texts) {
        JsonObject weather = new JsonObject();
        weather.addProperty("main", data.getAsJsonObject("conditions").get(icon.substring(0, 2)).getAsString());
        weather.addProperty("description", texts.get(icon.substring(0, 2)).getAsString());
        weather.addProperty("icon", icon);
        JsonArray array = new JsonArray();
        array.add(weather);
        return array;
    }

    private static double degrees(double celsius, String units) {
        double value = "metric".equals(units) ? celsius : "imperial".equals(units) ? celsius * 1.8 + 32 : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }
}
