/*
 * Holds one radio station as an immutable value in the key layout of a station JSON record, so it
 * can travel as a string between the service and the rest of the app. fromJson picks the stream
 * and original URLs from url_resolved and url, and toJson writes the same keys back. The
 * constructor normalizes every input: nulls become empty strings, text is trimmed, a blank name
 * gets a default and fallback URLs lose blanks and duplicates. shortName and subtitle derive
 * display text from the stored fields.
 */
package com.velvador.radiowelt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Station {
    @NonNull public final String uuid;
    @NonNull public final String name;
    @NonNull public final String streamUrl;
    @NonNull public final String originalUrl;
    @NonNull public final String favicon;
    @NonNull public final String country;
    @NonNull public final String countryCode;
    @NonNull public final String language;
    @NonNull public final String tags;
    @NonNull public final String codec;
    public final int bitrate;
    public final int votes;
    /**
     * Unmodifiable and in first-seen order, with no blank or duplicate entries.
     */
    @NonNull public final List<String> fallbackUrls;

    public Station(@Nullable String uuid, @Nullable String name, @Nullable String streamUrl, @Nullable String originalUrl,
                   @Nullable String favicon, @Nullable String country, @Nullable String countryCode,
                   @Nullable String language, @Nullable String tags, @Nullable String codec,
                   int bitrate, int votes, @Nullable List<String> fallbackUrls) {
        this.uuid = clean(uuid);
        // A blank name becomes "Unbekannter Sender", so name is never empty and a toJson round
        // trip keeps the default.
        this.name = clean(name).isEmpty() ? "Unbekannter Sender" : clean(name);
        this.streamUrl = clean(streamUrl);
        this.originalUrl = clean(originalUrl);
        this.favicon = clean(favicon);
        this.country = clean(country);
        this.countryCode = clean(countryCode);
        this.language = clean(language);
        this.tags = clean(tags);
        this.codec = clean(codec);
        this.bitrate = bitrate;
        this.votes = votes;
        // The LinkedHashSet drops duplicates while keeping first-occurrence order, e.g. [" a",
        // "b", "a", ""] becomes ["a", "b"].
        LinkedHashSet<String> fallbacks = new LinkedHashSet<>();
        if (fallbackUrls != null) {
            for (String url : fallbackUrls) {
                String clean = clean(url);
                if (!clean.isEmpty()) fallbacks.add(clean);
            }
        }
        this.fallbackUrls = Collections.unmodifiableList(new ArrayList<>(fallbacks));
    }

    @NonNull
    public static Station fromJson(@NonNull JSONObject object) {
        String resolved = object.optString("url_resolved", "").trim();
        String fallback = object.optString("url", "").trim();
        // stream prefers url_resolved over url, and original prefers url over stream; with only
        // url_resolved "x", both become "x".
        String stream = resolved.isEmpty() ? fallback : resolved;
        String original = fallback.isEmpty() ? stream : fallback;
        List<String> fallbackUrls = new ArrayList<>();
        JSONArray array = object.optJSONArray("fallback_urls");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Blank array entries are skipped here, and the constructor cleans the rest again.
                String url = array.optString(i, "").trim();
                if (!url.isEmpty()) fallbackUrls.add(url);
            }
        }
        return new Station(
                object.optString("stationuuid", ""),
                object.optString("name", ""),
                stream,
                original,
                object.optString("favicon", ""),
                object.optString("country", ""),
                object.optString("countrycode", ""),
                object.optString("language", ""),
                object.optString("tags", ""),
                object.optString("codec", ""),
                object.optInt("bitrate", 0),
                object.optInt("votes", 0),
                fallbackUrls
        );
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // The checked exception from put is swallowed, so the object is returned with whatever was
        // added before it.
        try {
            object.put("stationuuid", uuid);
            object.put("name", name);
            // streamUrl goes to url_resolved and originalUrl to url, the keys fromJson reads, so a
            // round trip restores both when streamUrl is non-empty.
            object.put("url_resolved", streamUrl);
            object.put("url", originalUrl);
            object.put("favicon", favicon);
            object.put("country", country);
            object.put("countrycode", countryCode);
            object.put("language", language);
            object.put("tags", tags);
            object.put("codec", codec);
            object.put("bitrate", bitrate);
            object.put("votes", votes);
            JSONArray array = new JSONArray();
            for (String url : fallbackUrls) array.put(url);
            object.put("fallback_urls", array);
        } catch (JSONException ignored) {
        }
        return object;
    }

    @NonNull
    public Station withFallbackUrls(@Nullable List<String> newFallbackUrls) {
        // Replaces the fallback list rather than merging it, and the new list is cleaned and
        // deduplicated by the constructor.
        return new Station(uuid, name, streamUrl, originalUrl, favicon, country, countryCode,
                language, tags, codec, bitrate, votes, newFallbackUrls);
    }

    @NonNull
    public String shortName() {
        // Whitespace runs collapse to single spaces; a name longer than 64 characters keeps its
        // first 61 plus "…", so a 70-character name becomes 62 characters.
        String compact = name.replaceAll("\\s+", " ").trim();
        return compact.length() <= 64 ? compact : compact.substring(0, 61) + "…";
    }

    @NonNull
    public String subtitle() {
        return subtitle(country, language, bitrate);
    }

    /**
     * Joins the given parts as subtitle() does; Ui.stationMeta passes the country's German name.
     */
    @NonNull
    static String subtitle(@NonNull String country, @NonNull String language, int bitrate) {
        // Parts are joined with "  •  ", e.g. ("Deutschland", "german", 128) gives "Deutschland  •
        // german  •  128 kbit/s"; a bitrate of zero or less is left out, and all parts empty give
        // "Internetradio".
        StringBuilder builder = new StringBuilder();
        if (!country.isEmpty()) builder.append(country);
        if (!language.isEmpty()) {
            if (builder.length() > 0) builder.append("  •  ");
            builder.append(language);
        }
        if (bitrate > 0) {
            if (builder.length() > 0) builder.append("  •  ");
            builder.append(bitrate).append(" kbit/s");
        }
        return builder.length() == 0 ? "Internetradio" : builder.toString();
    }

    @NonNull
    private static String clean(@Nullable String value) {
        // Null-safe trim applied to every string field, so the @NonNull fields never hold null.
        return value == null ? "" : value.trim();
    }
}
