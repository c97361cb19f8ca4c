/*
 * Checks the station lists ApiClient builds from the directory stub that AppHost starts on a local
 * port. await turns a callback request into a plain return value by running the app until the
 * answer arrives, failing the test on an error answer. Tests compare stations by uuid through
 * byUuid, and only order-sensitive checks use the list itself.
 */
package com.velvador.radiowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DirectoryStub;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private DirectoryStub stub;

    @Before public void startStub() throws Exception {
        stub = AppHost.stub();
    }

    /**
     * The list collects the answer from inside the callback; runUntil returning false means no
     * answer arrived in time, and onError fails the test with the directory's message.
     */
    private static List<Station> await(Consumer<ApiClient.Callback<List<Station>>> request)
            throws Exception {
        List<List<Station>> result = new ArrayList<>();
        request.accept(new ApiClient.Callback<List<Station>>() {
            @Override public void onSuccess(List<Station> value) { result.add(value); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        assertTrue(AppHost.runUntil(() -> !result.isEmpty()));
        return result.get(0);
    }

    /**
     * A later station with the same uuid replaces an earlier one, so the map's size counts
     * distinct uuids.
     */
    private static Map<String, Station> byUuid(List<Station> stations) {
        Map<String, Station> map = new HashMap<>();
        for (Station station : stations) map.put(station.uuid, station);
        return map;
    }

    /**
     * The expected uuids come from the stub's own data file, keeping only entries whose
     * lastcheckok is 1.
     */
    @Test public void topListsTheDirectoryLessStationsWhoseLastCheckFailed() throws Exception {
        TreeSet<String> expected = new TreeSet<>();
        JSONArray data = new JSONArray(Files.readString(Path.of("stubs", "stations.json")));
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if (item.getInt("lastcheckok") == 1) expected.add(item.getString("stationuuid"));
        }
        List<Station> top = await(ApiClient::top);
        assertEquals(expected, new TreeSet<>(byUuid(top).keySet()));
        // The first entry is checked as well as the set, so the list keeps the directory's order.
        assertEquals("Ballermann Radio", top.get(0).name);
        assertEquals(stub.url() + "/stream/ballermann", top.get(0).streamUrl);
    }

    /**
     * A search that finds two entries of one station, each of which should carry the other's
     * stream URL as its only fallback.
     */
    @Test public void entriesOfOneStationGetEachOthersUrlsAsFallbacks() throws Exception {
        Map<String, Station> found = byUuid(await(callback -> ApiClient.search("zürich", callback)));
        assertEquals(2, found.size());
        assertEquals(List.of(stub.url() + "/stream/zuerich-stream"), found.get("zuerich").fallbackUrls);
        assertEquals(List.of(stub.url() + "/stream/zuerich"), found.get("zuerich-stream").fallbackUrls);
    }

    /**
     * The Trójka entry gets its known stream as a fallback, while the Kraków jazz entry gets none.
     */
    @Test public void polishPublicRadioProgrammesGetTheirKnownStreamFirst() throws Exception {
        Map<String, Station> polish = byUuid(await(callback -> ApiClient.stationsByCountry("pl", callback)));
        assertEquals(2, polish.size());
        assertEquals(List.of("https://stream11.polskieradio.pl/pr3/pr3.sdp/playlist.m3u8"),
                polish.get("trojka").fallbackUrls);
        assertEquals(List.of(), polish.get("krakowjazz").fallbackUrls);
    }
}
