/*
 * Fetches station, language and country lists from a radio directory over HTTP on a five-thread
 * pool and hands each result or error message to a Callback on the main thread. Every public
 * lookup goes through run, which executes a Task that reads JSON through getArray or
 * fetchCountryStations. Both try servers in the order given by serverCandidates and store the
 * server that answered in baseUrl, so later calls start there. Station lists pass through
 * parseStations, which drops entries whose last check failed and attaches fallback stream URLs
 * taken from similarly named stations in the same country. Results of several queries are merged
 * by uuid in first-seen order.
 */
package com.velvador.radiowelt;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * run delivers the outcome of a request through one of these methods on the main thread, so
     * implementations may update views directly.
     */
    public interface Callback<T> {
        void onSuccess(T value);

        void onError(String message);
    }

    /**
     * One language or country entry: the display name, its ISO code (an empty string is kept for
     * languages) and the station count reported by the directory.
     */
    public static final class NamedCount {
        public final String name;
        public final String code;
        public final int stationCount;

        public NamedCount(String name, String code, int stationCount) {
            this.name = name;
            this.code = code;
            this.stationCount = stationCount;
        }
    }

    /**
     * Body of a request that runs on the pool; any Exception it throws is turned into an onError
     * message by run.
     */
    private interface Task<T> {
        T execute() throws Exception;
    }

    /**
     * The system property radiowelt.api, when set, points every address below at one server, such
     * as a local stand-in for the directory; unset, the public directory is used.
     */
    private static final String SERVER = System.getProperty("radiowelt.api");
    /**
     * First server tried, the starting value of baseUrl, and what currentServer returns when
     * baseUrl is null or empty.
     */
    private static final String PRIMARY = SERVER != null ? SERVER : "https://de1.api.radio-browser.info";
    /**
     * Fixed servers tried last, after discovered ones; when the property is set, this list holds
     * only that one server.
     */
    private static final String[] FALLBACKS = SERVER != null ? new String[] {SERVER} : new String[] {
            "https://de1.api.radio-browser.info",
            "https://at1.api.radio-browser.info",
            "https://nl1.api.radio-browser.info",
    };
    /**
     * Endpoint listing directory servers, requested by discoverServers.
     */
    private static final String DISCOVERY =
            (SERVER != null ? SERVER : "https://all.api.radio-browser.info") + "/json/servers";
    private static final String USER_AGENT = "RadioWelt/1.5 Android";

    /**
     * Shared by every request method and countClick, so at most five requests run at once; further
     * tasks wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5);
    /**
     * Every callback delivery is posted through this handler so it runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Last server that answered a read, written from pool threads and therefore volatile;
     * serverCandidates puts it first and countClick uses only this server.
     */
    private static volatile String baseUrl = PRIMARY;
    /**
     * Null until discovery has run; afterwards holds the list discovery produced, which may be
     * empty.
     */
    private static volatile List<String> discoveredServers;

    private ApiClient() {
    }

    /**
     * Runs four tag searches of up to 40 stations each and merges them by uuid, so the result
     * holds at most 160 stations in tag order; a failure in any of the four searches fails the
     * whole call.
     */
    public static void party(Callback<List<Station>> callback) {
        run(callback, () -> {
            LinkedHashMap<String, Station> result = new LinkedHashMap<>();
            String[] tags = {"ballermann", "mallorca", "apres ski", "partymusik"};
            for (String tag : tags) {
                addStations(result, fetchStations(
                        "tag=" + enc(tag) + "&hidebroken=true&order=clickcount&reverse=true&limit=40"));
            }
            return new ArrayList<>(result.values());
        });
    }

    /**
     * Single tag search for the 160 most clicked stations, before parseStations drops entries
     * whose last check failed.
     */
    public static void category(String tag, Callback<List<Station>> callback) {
        run(callback, () -> fetchStations(
                "tag=" + enc(tag) + "&hidebroken=true&order=clickcount&reverse=true&limit=160"));
    }

    /**
     * Same query with no filter, giving the most clicked stations overall.
     */
    public static void top(Callback<List<Station>> callback) {
        run(callback, () -> fetchStations(
                "hidebroken=true&order=clickcount&reverse=true&limit=160"));
    }

    /**
     * Queries by name, then by tag, and merges both lists by uuid, so name matches come first and
     * a station found by both searches keeps its name-match position.
     */
    public static void search(String query, Callback<List<Station>> callback) {
        run(callback, () -> {
            LinkedHashMap<String, Station> result = new LinkedHashMap<>();
            addStations(result, fetchStations(
                    "name=" + enc(query) + "&hidebroken=true&order=clickcount&reverse=true&limit=120"));
            addStations(result, fetchStations(
                    "tag=" + enc(query) + "&hidebroken=true&order=clickcount&reverse=true&limit=120"));
            return new ArrayList<>(result.values());
        });
    }

    /**
     * Up to 300 stations for one language, ordered by click count.
     */
    public static void stationsByLanguage(String language, Callback<List<Station>> callback) {
        run(callback, () -> fetchStations(
                "language=" + enc(language)
                        + "&languageExact=true&hidebroken=true&order=clickcount&reverse=true&limit=300"));
    }

    /**
     * The code is upper-cased with the root locale, so "de" and "DE" produce the same query.
     */
    public static void stationsByCountry(String country, Callback<List<Station>> callback) {
        run(callback, () -> fetchCountryStations(country.toUpperCase(Locale.ROOT)));
    }

    /**
     * Unlike getArray, this keeps going after a success: stations from each server that answers
     * are merged by uuid until at least 20 are collected or the candidates run out. If the first
     * server returns 12 stations, the next one is also queried and its stations are added to those
     * 12. baseUrl ends up as the last server that answered.
     */
    private static List<Station> fetchCountryStations(String code) throws Exception {
        String query = "countrycode=" + enc(code)
                + "&hidebroken=true&order=clickcount&reverse=true&limit=350";
        LinkedHashMap<String, Station> result = new LinkedHashMap<>();
        Exception lastError = null;
        for (String candidate : serverCandidates()) {
            try {
                addStations(result, parseStations(readArray(candidate + "/json/stations/search?" + query)));
                baseUrl = candidate;
                if (result.size() >= 20) break;
            } catch (Exception error) {
                lastError = error;
            }
        }
        // The last failure is thrown only when no server returned any station and at least one
        // failed; partial results hide the failures of other servers, and if every server answered
        // with an empty list, an empty list is returned.
        if (result.isEmpty() && lastError != null) {
            throw lastError;
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Lists up to 250 languages by station count; entries without a name are skipped, while a
     * missing ISO code becomes an empty string.
     */
    public static void languages(Callback<List<NamedCount>> callback) {
        run(callback, () -> {
            JSONArray array = getArray("/json/languages?order=stationcount&reverse=true&limit=250");
            ArrayList<NamedCount> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", "").trim();
                if (name.isEmpty()) continue;
                result.add(new NamedCount(
                        name,
                        item.optString("iso_639", ""),
                        item.optInt("stationcount", 0)));
            }
            return result;
        });
    }

    /**
     * Lists up to 300 countries; an entry is kept only when both its name and ISO code are
     * non-blank.
     */
    public static void countries(Callback<List<NamedCount>> callback) {
        run(callback, () -> {
            JSONArray array = getArray("/json/countries?order=stationcount&reverse=true&limit=300");
            ArrayList<NamedCount> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", "").trim();
                String code = item.optString("iso_3166_1", "").trim();
                if (name.isEmpty() || code.isEmpty()) continue;
                result.add(new NamedCount(name, code, item.optInt("stationcount", 0)));
            }
            return result;
        });
    }

    /**
     * Sends one request for the station's uuid to the current server on the pool. The response is
     * discarded, every failure is swallowed and no other server is tried.
     */
    public static void countClick(String uuid) {
        if (uuid == null || uuid.isEmpty()) return;
        EXECUTOR.execute(() -> {
            try {
                readText(currentServer() + "/json/url/" + enc(uuid));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * All station searches except the country search take this path, and the country search calls
     * parseStations as well, so every station list gets the same filtering and fallback URLs.
     */
    private static List<Station> fetchStations(String query) throws Exception {
        return parseStations(getArray("/json/stations/search?" + query));
    }

    /**
     * Works in three passes: filter, group, then attach fallbacks. An entry is kept only if
     * lastcheckok is 1 and both its stream URL and uuid are non-empty.
     */
    private static List<Station> parseStations(JSONArray array) {
        ArrayList<Station> stations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            // Nur Sender mit erfolgreichem letzten Server-Check uebernehmen.
            if (item.optInt("lastcheckok", 0) != 1) continue;
            Station station = Station.fromJson(item);
            if (!station.streamUrl.isEmpty() && !station.uuid.isEmpty()) {
                stations.add(station);
            }
        }

        // Eintraege werden nach Land + bereinigtem Sendernamen gruppiert; die
        // Stream-URLs der anderen Eintraege einer Gruppe dienen als Ersatz-URLs.
        LinkedHashMap<String, ArrayList<String>> alternateUrls = new LinkedHashMap<>();
        // Each group collects stream and original URLs in first-seen order without duplicates. For
        // example, Polish entries "Radio Zet" and "Zet FM", both keyed PL|zet, share one list
        // holding their URLs once each.
        for (Station station : stations) {
            String key = stationGroupKey(station);
            ArrayList<String> urls = alternateUrls.get(key);
            if (urls == null) {
                urls = new ArrayList<>();
                alternateUrls.put(key, urls);
            }
            addUrl(urls, station.streamUrl);
            addUrl(urls, station.originalUrl);
        }

        ArrayList<Station> withFallbacks = new ArrayList<>();
        // Each station's fallbacks start with any fixed address from
        // addPolishPublicRadioFallbacks, followed by the group's other URLs. The station's own
        // stream and original URLs are excluded, so a station alone in its group gets no group
        // fallbacks.
        for (Station station : stations) {
            String key = stationGroupKey(station);
            ArrayList<String> fallbacks = new ArrayList<>();
            addPolishPublicRadioFallbacks(station, key, fallbacks);
            ArrayList<String> alternates = alternateUrls.get(key);
            if (alternates != null) {
                for (String url : alternates) {
                    if (!url.equals(station.streamUrl) && !url.equals(station.originalUrl)) {
                        addUrl(fallbacks, url);
                    }
                }
            }
            withFallbacks.add(station.withFallbackUrls(fallbacks));
        }
        return withFallbacks;
    }

    /**
     * Builds "COUNTRY|cleaned name" for grouping. Worked example: "Radio Zet 106 FM" with country
     * "pl" is lower-cased and stripped of accents and punctuation, giving the words radio, zet,
     * 106 and fm. The noise words are dropped, leaving zet and 106, and the trailing 106 is
     * removed, so the key is "PL|zet".
     */
    private static String stationGroupKey(Station station) {
        String text = station.name.toLowerCase(Locale.ROOT);
        // NFD splits an accented letter into its base letter plus a combining mark, and removing
        // the marks turns for example "ó" into "o", so accented and plain spellings fall into the
        // same group.
        text = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        // Every run of characters outside a–z and 0–9 becomes a single space, which also splits
        // names at punctuation.
        text = text.replaceAll("[^a-z0-9]+", " ").trim();
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        ArrayList<String> kept = new ArrayList<>();
        for (String word : words) {
            if (!isGroupNoise(word)) {
                kept.add(word);
            }
        }
        // Eine zwei- oder dreistellige Zahl am Namensende entfernen, z. B.
        // "... 106", sofern davor noch ein weiteres Wort steht.
        if (kept.size() > 1 && kept.get(kept.size() - 1).matches("\\d{2,3}")) {
            kept.remove(kept.size() - 1);
        }
        // When every word is noise, the cleaned full text is used instead, so "Radio FM" is keyed
        // as "radio fm" rather than as an empty name.
        String name = kept.isEmpty() ? text : String.join(" ", kept);
        return station.countryCode.toUpperCase(Locale.ROOT) + "|" + name;
    }

    /**
     * Words ignored when comparing names; matching is exact against the already lower-cased,
     * accent-free word.
     */
    private static boolean isGroupNoise(String word) {
        switch (word) {
            case "radio":
            case "fm":
            case "stream":
            case "online":
            case "aac":
            case "aacp":
            case "mp3":
            case "pl":
            case "polska":
            case "polskie":
            case "stereo":
                return true;
            default:
                return false;
        }
    }

    /**
     * For stations with country code PL whose cleaned name matches one of four fixed short names
     * or a "program" numbering in Roman or Arabic numerals, adds one fixed HLS playlist address.
     * Other names and countries add nothing. It runs before the group alternates are added, so
     * this address comes first in the fallback list.
     */
    private static void addPolishPublicRadioFallbacks(Station station, String key,
            List<String> fallbacks) {
        if (!"PL".equalsIgnoreCase(station.countryCode)) return;
        // Takes the cleaned name after the first '|' of the key.
        String shortName = key.substring(key.indexOf('|') + 1);
        if ("jedynka".equals(shortName)
                || "program i".equals(shortName)
                || "program 1".equals(shortName)) {
            addUrl(fallbacks, "https://stream11.polskieradio.pl/pr1/pr1.sdp/playlist.m3u8");
        } else if ("dwojka".equals(shortName)
                || "program ii".equals(shortName)
                || "program 2".equals(shortName)) {
            addUrl(fallbacks, "https://stream11.polskieradio.pl/pr2/pr2.sdp/playlist.m3u8");
        } else if ("trojka".equals(shortName)
                || "program iii".equals(shortName)
                || "program 3".equals(shortName)) {
            addUrl(fallbacks, "https://stream11.polskieradio.pl/pr3/pr3.sdp/playlist.m3u8");
        } else if ("czworka".equals(shortName)
                || "program iv".equals(shortName)
                || "program 4".equals(shortName)) {
            addUrl(fallbacks, "https://stream11.polskieradio.pl/pr4/pr4.sdp/playlist.m3u8");
        }
    }

    /**
     * Trims the URL and appends it unless it is null, blank or already present, so each list keeps
     * insertion order without duplicates.
     */
    private static void addUrl(List<String> urls, String url) {
        if (url == null) return;
        String clean = url.trim();
        if (!clean.isEmpty() && !urls.contains(clean)) {
            urls.add(clean);
        }
    }

    /**
     * Keyed by uuid: a repeated station replaces the stored object but keeps the position where
     * that uuid was first inserted.
     */
    private static void addStations(Map<String, Station> target, List<Station> stations) {
        for (Station station : stations) {
            target.put(station.uuid, station);
        }
    }

    /**
     * Runs the task on the pool and posts the outcome to the main thread; an exception with a null
     * or blank message is reported with a fixed German connection-failure text.
     */
    private static <T> void run(Callback<T> callback, Task<T> task) {
        EXECUTOR.execute(() -> {
            try {
                final T value = task.execute();
                MAIN.post(() -> callback.onSuccess(value));
            } catch (Exception error) {
                String message = error.getMessage();
                final String text = message == null || message.trim().isEmpty()
                        ? "Verbindung fehlgeschlagen"
                        : message;
                MAIN.post(() -> callback.onError(text));
            }
        });
    }

    /**
     * Tries each candidate server in order and returns the first response that parses as a JSON
     * array. An HTTP error or a non-JSON body counts as a failure, and only when every server
     * fails is the last error thrown.
     */
    private static JSONArray getArray(String path) throws Exception {
        Exception lastError = null;
        for (String candidate : serverCandidates()) {
            try {
                JSONArray result = readArray(candidate + path);
                baseUrl = candidate;
                return result;
            } catch (Exception error) {
                lastError = error;
            }
        }
        throw lastError != null ? lastError : new IOException("Kein Radio-Server erreichbar");
    }

    private static String currentServer() {
        return baseUrl != null && !baseUrl.isEmpty() ? baseUrl : PRIMARY;
    }

    /**
     * The order is current server, PRIMARY, discovered servers, then FALLBACKS. The LinkedHashMap
     * drops repeats and keeps each server at its first position, so while baseUrl equals PRIMARY
     * that server appears once, at the start.
     */
    private static List<String> serverCandidates() {
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
        result.put(currentServer(), true);
        result.put(PRIMARY, true);
        for (String server : discoverServers()) result.put(server, true);
        for (String fallback : FALLBACKS) result.put(fallback, true);
        return new ArrayList<>(result.keySet());
    }

    private static List<String> discoverServers() {
        List<String> cached = discoveredServers;
        if (cached != null) return cached;

        ArrayList<String> servers = new ArrayList<>();
        try {
            // One request to DISCOVERY with no failover; any failure, including a non-array body,
            // leaves the list with the hosts read so far.
            JSONArray array = new JSONArray(readText(DISCOVERY));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String host = item.optString("name", "").trim();
                if (host.isEmpty()) continue;
                if (!host.startsWith("http://") && !host.startsWith("https://")) {
                    host = "https://" + host;
                }
                while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
                servers.add(host);
            }
        } catch (Exception ignored) {
        }
        discoveredServers = servers;
        return servers;
    }

    private static JSONArray readArray(String url) throws Exception {
        return new JSONArray(readText(url));
    }

    /**
     * Blocking GET used for every directory request, so it must run off the main thread. It uses a
     * 12 s connect timeout and an 18 s read timeout and decodes the body as UTF-8. A non-2xx
     * response raises an IOException naming the status code after its body has been read and
     * discarded.
     */
    public static String readText(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json, */*");

            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // An error status may arrive without an error stream, so the status code is reported
            // here too.
            if (stream == null) {
                throw new IOException("Radio-Server antwortet mit HTTP " + code);
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, read);
                }
            }
            if (code < 200 || code >= 300) {
                throw new IOException("Radio-Server antwortet mit HTTP " + code);
            }
            return body.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null value becomes an empty parameter; values are form-encoded as UTF-8, so "apres ski"
     * becomes "apres+ski".
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
