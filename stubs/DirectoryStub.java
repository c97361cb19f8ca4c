/*
 * Stand-in for the public radio station directory (its JSON API), which can't be reached here.
 * It is not the app: tests and the start command run it on 127.0.0.1 and point ApiClient at it with
 * the system property radiowelt.api. Every answer is computed from stations.json beside this file;
 * the relative URLs there are made absolute with the stub's own address. Each station's logo is a
 * small PNG made here and its stream a generated PCM WAV tone; a path that is not served answers
 * 404. Run by itself: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubs.DirectoryStub -Dexec.args=8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirectoryStub {
    private static final int SAMPLE_RATE = 8000;
    private static final int STREAM_SECONDS = 600;

    private final HttpServer server;
    private final String base;
    private final List<JSONObject> stations = new ArrayList<>();

    private DirectoryStub(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONArray data = new JSONArray(Files.readString(Path.of("stubs", "stations.json")));
        for (int i = 0; i < data.length(); i++) {
            JSONObject station = data.getJSONObject(i);
            for (String key : new String[] {"url", "url_resolved", "favicon"}) {
                station.put(key, base + station.getString(key));
            }
            stations.add(station);
        }
        server.createContext("/", this::handle);
        // Streams stay open while they play, so each exchange gets a thread of its own.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stub on 127.0.0.1; port 0 takes a free one. */
    public static DirectoryStub start(int port) throws Exception {
        return new DirectoryStub(port);
    }

    public static void main(String[] args) throws Exception {
        DirectoryStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Verzeichnis-Stub läuft auf " + stub.url());
    }

    public String url() {
        return base;
    }

    /** How many clicks /json/url/{uuid} has counted for a station, on top of its data. */
    public synchronized int clickCount(String uuid) throws Exception {
        JSONObject station = find(uuid);
        return station == null ? -1 : station.optInt("clickcount");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (path.equals("/json/stations/search")) {
                json(exchange, 200, search(query).toString());
            } else if (path.equals("/json/languages")) {
                json(exchange, 200, counts(query, "language", "languagecodes", "iso_639").toString());
            } else if (path.equals("/json/countries")) {
                json(exchange, 200, counts(query, "country", "countrycode", "iso_3166_1").toString());
            } else if (path.equals("/json/servers")) {
                // The stub lists one server whose name is its own full base URL, where the public
                // directory lists its mirror hosts by host name.
                json(exchange, 200, new JSONArray().put(new JSONObject().put("name", base)).toString());
            } else if (path.startsWith("/json/url/") && parts.length == 4) {
                // Every call here adds one click and the answer holds only ok, stationuuid and
                // url, whereas the public directory counts a click from the same client for the
                // same station at most once a day.
                JSONObject clicked = click(parts[3]);
                json(exchange, clicked == null ? 404 : 200, clicked == null
                        ? new JSONObject().put("ok", false).toString()
                        : new JSONObject().put("ok", true).put("stationuuid", parts[3])
                                .put("url", clicked.getString("url")).toString());
            } else if (path.startsWith("/logo/") && find(path.substring(6).replace(".png", "")) != null) {
                send(exchange, 200, "image/png", logo(path.substring(6).replace(".png", "")));
            } else if (path.startsWith("/stream/") && find(path.substring(8)) != null) {
                stream(exchange, path.substring(8).hashCode());
            } else {
                send(exchange, 404, "text/plain", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException closedByClient) {
            // A player that stops reading closes the connection mid-stream.
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * Only name, tag, language, languageExact and countrycode filter here; other search parameters
     * of the public directory, such as offset, are ignored.
     */
    private synchronized JSONArray search(Map<String, String> query) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject station : stations) {
            if (matches(station, "name", query.get("name"), false)
                    && matches(station, "tags", query.get("tag"), false)
                    && matches(station, "language", query.get("language"), "true".equals(query.get("languageExact")))
                    && matches(station, "countrycode", query.get("countrycode"), true)) {
                result.add(new JSONObject(station.toString()));
            }
        }
        return new JSONArray(ordered(result, query));
    }

    /** Comma lists such as tags match when one entry does: exactly, or as a part of it. */
    private static boolean matches(JSONObject station, String key, String wanted, boolean exact) {
        if (wanted == null || wanted.isEmpty()) return true;
        String term = wanted.toLowerCase(Locale.ROOT);
        for (String entry : station.optString(key).toLowerCase(Locale.ROOT).split(",")) {
            if (exact ? entry.trim().equals(term) : entry.contains(term)) return true;
        }
        return false;
    }

    /** Counts the stations per value of key, as the directory's language and country lists do. */
    private synchronized JSONArray counts(Map<String, String> query, String key, String codeKey, String codeName)
            throws Exception {
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (JSONObject station : stations) {
            JSONObject entry = byName.get(station.optString(key));
            if (entry == null) {
                entry = new JSONObject().put("name", station.optString(key))
                        .put(codeName, station.optString(codeKey)).put("stationcount", 0);
                byName.put(station.optString(key), entry);
            }
            entry.put("stationcount", entry.getInt("stationcount") + 1);
        }
        return new JSONArray(ordered(new ArrayList<>(byName.values()), query));
    }

    private static List<JSONObject> ordered(List<JSONObject> items, Map<String, String> query) {
        String order = query.getOrDefault("order", "name");
        items.sort((a, b) -> a.opt(order) instanceof Number && b.opt(order) instanceof Number
                ? Double.compare(a.optDouble(order), b.optDouble(order))
                : a.optString(order).compareToIgnoreCase(b.optString(order)));
        if ("true".equals(query.get("reverse"))) Collections.reverse(items);
        int limit = Integer.parseInt(query.getOrDefault("limit", "100000"));
        return items.subList(0, Math.min(limit, items.size()));
    }

    private synchronized JSONObject click(String uuid) throws Exception {
        JSONObject station = find(uuid);
        if (station != null) station.put("clickcount", station.getInt("clickcount") + 1);
        return station;
    }

    private synchronized JSONObject find(String uuid) throws Exception {
        for (JSONObject station : stations) {
            if (station.getString("stationuuid").equals(uuid)) return station;
        }
        return null;
    }

    /** A 48×48 square in a colour of the station's own. */
    private static byte[] logo(String uuid) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (uuid.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Ten minutes of a 16-bit mono sine tone, written while it is read. */
    private static void stream(HttpExchange exchange, int seed) throws IOException {
        // The stream has a fixed length of 600 seconds and a declared Content-Length, unlike a
        // live radio stream, which has no set end.
        int dataBytes = SAMPLE_RATE * 2 * STREAM_SECONDS;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44L + dataBytes);
        OutputStream out = exchange.getResponseBody();
        out.write(header.array());
        double step = 2 * Math.PI * (220 + Math.floorMod(seed, 440)) / SAMPLE_RATE;
        ByteBuffer chunk = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample = 0; sample < SAMPLE_RATE * STREAM_SECONDS; sample++) {
            chunk.putShort((short) (Math.sin(sample * step) * 8000));
            if (!chunk.hasRemaining()) {
                out.write(chunk.array());
                chunk.clear();
            }
        }
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
