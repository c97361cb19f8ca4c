/*
 * Checks that Station survives a JSON round trip, how it fills defaults from a lone URL or a blank
 * name, and how shortName folds whitespace and shortens long names.
 */
package com.velvador.radiowelt;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class StationTest {
    @Test public void jsonRoundTripKeepsEveryFieldAndCleansFallbacks() {
        Station station = new Station(" id-1 ", " Radio Eins ", "http://a/s", "http://a/o", "http://a/f.png",
                "Germany", "DE", "german", "pop,rock", "MP3", 128, 7,
                Arrays.asList(" http://b/1 ", "", "http://b/1", "http://b/2"));
        Station copy = Station.fromJson(station.toJson());
        // Comparing both serialisations shows that fromJson followed by toJson gives back the same
        // JSON.
        assertEquals(station.toJson().toString(), copy.toJson().toString());
        assertEquals("id-1", copy.uuid);
        assertEquals("Radio Eins", copy.name);
        assertEquals(Arrays.asList("http://b/1", "http://b/2"), copy.fallbackUrls);
        assertEquals(128, copy.bitrate);
    }

    @Test public void oneUrlFillsStreamAndOriginalAndBlankNameIsReplaced() throws Exception {
        // Only the url key is given, padded with spaces, so its trimmed value must fill both
        // streamUrl and originalUrl.
        Station station = Station.fromJson(new JSONObject().put("url", " http://a/s ").put("name", "  "));
        assertEquals("http://a/s", station.streamUrl);
        assertEquals("http://a/s", station.originalUrl);
        assertEquals("Unbekannter Sender", station.name);
    }

    @Test public void shortNameFoldsWhitespaceAndCutsLongNames() throws Exception {
        assertEquals("Radio Eins Berlin", Station.fromJson(new JSONObject().put("name", "Radio \t Eins\n Berlin")).shortName());
        String seventy = "x".repeat(70);
        String cut = Station.fromJson(new JSONObject().put("name", seventy)).shortName();
        // Seventy characters become 61 of the name plus one ellipsis character, 62 in all, while a
        // 64-character name below is kept whole.
        assertEquals(62, cut.length());
        assertEquals("x".repeat(61) + "…", cut);
        assertEquals("x".repeat(64), Station.fromJson(new JSONObject().put("name", "x".repeat(64))).shortName());
    }
}
