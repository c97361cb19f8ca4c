/*
 * Keeps favorite stations as one JSON array string in private SharedPreferences, identified by
 * uuid. getAll parses that string on every call, contains scans the parsed list, and toggle
 * rebuilds the whole array and writes it back. All three methods synchronize on the store
 * instance, so calls on one instance do not interleave.
 */
package com.velvador.radiowelt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FavoritesStore {
    private static final String PREFS = "radio_welt_favorites";
    private static final String KEY = "stations";

    private final SharedPreferences preferences;

    public FavoritesStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A malformed stored string yields an empty list; if converting an entry throws, the entries
     * read before it are returned.
     */
    public synchronized List<Station> getAll() {
        ArrayList<Station> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) result.add(Station.fromJson(item));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public synchronized boolean contains(String uuid) {
        if (uuid == null || uuid.isEmpty()) return false;
        for (Station station : getAll()) {
            if (uuid.equals(station.uuid)) return true;
        }
        return false;
    }

    /**
     * Returns true when the station was added and false when it was removed. A new favorite goes
     * to the end, a removal keeps the others in order, and stored entries sharing a uuid collapse
     * into one. apply() writes to disk asynchronously, but reads through the same preferences see
     * the new value at once.
     */
    public synchronized boolean toggle(Station station) {
        LinkedHashMap<String, Station> stations = new LinkedHashMap<>();
        for (Station item : getAll()) stations.put(item.uuid, item);
        final boolean added;
        if (stations.containsKey(station.uuid)) {
            stations.remove(station.uuid);
            added = false;
        } else {
            stations.put(station.uuid, station);
            added = true;
        }
        JSONArray array = new JSONArray();
        for (Station item : stations.values()) array.put(item.toJson());
        preferences.edit().putString(KEY, array.toString()).apply();
        return added;
    }
}
