/*
 * Plays stations through RadioService under Robolectric, with AppHost handing every service start
 * the app asks for to the service and running the looper. Before each test the activity is opened
 * and the Start tab's party list awaited; after each, playback is stopped, so RadioService's
 * current state and station start empty for the next test. Tests check what the player bar shows,
 * the directory click count, fallback to later stream URLs, the error when all fail, the playback
 * notification and its actions, and the stream candidates for a Polish programme.
 */
package com.velvador.radiowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DirectoryStub;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Longer than the screen's own default message, so seeing it proves that the text came from
     * the error the service broadcast.
     */
    private static final String FAILED =
            "Der Sender konnte nicht abgespielt werden. Bitte wähle einen anderen Sender.";

    private DirectoryStub stub;
    private ActivityController<MainActivity> controller;

    @Before public void open() throws Exception {
        stub = AppHost.stub();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        await("Ballermann Radio");
    }

    @After public void stop() {
        AppHost.stopPlayback();
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private void await(String text) throws Exception {
        assertTrue(text, AppHost.runUntil(() -> AppHost.find(root(), text) != null));
    }

    @Test public void rowPlaysTheStationAndCountsAClick() throws Exception {
        // The count is read before the tap, so the check needs exactly one more click whatever
        // earlier tests left behind.
        int clicks = stub.clickCount("ballermann");
        AppHost.tap(root(), "Ballermann Radio");
        await("Läuft");
        assertEquals(RadioService.STATE_PLAYING, RadioService.currentState());
        assertEquals("ballermann", RadioService.currentStation().uuid);
        assertTrue(AppHost.runUntil(() -> {
            try {
                return stub.clickCount("ballermann") == clicks + 1;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }));
    }

    /**
     * The news station's first stream URL fails, so reaching Läuft shows a later URL was tried.
     */
    @Test public void failingFirstUrlPlaysTheNextCandidate() throws Exception {
        AppHost.tap(root(), "News");
        await("Nachrichten Welle");
        AppHost.tap(root(), "Nachrichten Welle");
        await("Läuft");
    }

    @Test public void stationWhoseUrlsAllFailShowsTheError() throws Exception {
        // The station is put straight into the store with both its URLs on paths the stub does not
        // serve; the Favoriten tab reads the store at once, so it can be tapped without waiting.
        new FavoritesStore(controller.get()).toggle(Station.fromJson(new JSONObject()
                .put("stationuuid", "kaputt").put("name", "Kaputtes Radio")
                .put("url", stub.url() + "/missing/eins").put("url_resolved", stub.url() + "/missing/zwei")));
        AppHost.tap(root(), "Favoriten");
        AppHost.tap(root(), "Kaputtes Radio");
        await(FAILED);
        assertEquals(RadioService.STATE_ERROR, RadioService.currentState());
    }

    @Test public void playerBarPausesResumesStopsAndIsShownOnOpening() throws Exception {
        AppHost.tap(root(), "Ballermann Radio");
        await("Läuft");
        AppHost.tap(root(), MainActivity.PAUSE);
        await("Pausiert");
        // The toggle now shows Play, because a paused state is not counted as playing.
        AppHost.tap(root(), MainActivity.PLAY);
        // Under Robolectric a resumed stream may stay buffering, so the toggle shows the resume.
        await(MainActivity.PAUSE);
        // The new activity gets no broadcast, so finding Pause shows onStart read the service's
        // current state.
        controller.recreate();
        assertNotNull(AppHost.find(root(), MainActivity.PAUSE));
        AppHost.tap(root(), MainActivity.STOP);
        // AppHost.find skips views that are not shown, so the stop button vanishing means the bar
        // is hidden.
        assertTrue(AppHost.runUntil(() -> AppHost.find(root(), MainActivity.STOP) == null));
        assertEquals(RadioService.STATE_STOPPED, RadioService.currentState());
    }

    @Test public void notificationShowsTheStationAndItsActionPauses() throws Exception {
        AppHost.tap(root(), "Ballermann Radio");
        await("Läuft");
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification is expected, and it carries the station's title and meta line
        // while playing.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ballermann Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Deutschland  •  german  •  128 kbit/s", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", notification.actions[0].title);
        // Sending the PendingIntent queues a service start, which AppHost hands to RadioService
        // inside the next runUntil.
        notification.actions[0].actionIntent.send();
        await("Pausiert");
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Wiedergabe pausiert", notification.extras.getString(Notification.EXTRA_TEXT));
        // The second action stops playback, which hides the bar and clears the current station.
        notification.actions[1].actionIntent.send();
        assertTrue(AppHost.runUntil(() -> AppHost.find(root(), MainActivity.STOP) == null));
        assertNull(RadioService.currentStation());
    }

    @Test public void polishProgrammeGetsOnlyItsOwnKnownStream() throws Exception {
        Station station = Station.fromJson(new JSONObject().put("stationuuid", "pr2").put("countrycode", "PL")
                .put("name", "Polskie Radio Program II").put("url", stub.url() + "/stream/trojka"));
        // Starts the service directly with a station that is not in any list, so no row is needed.
        controller.get().startService(new Intent(controller.get(), RadioService.class)
                .setAction(RadioService.ACTION_PLAY).putExtra(RadioService.EXTRA_STATION, station.toJson().toString()));
        await("Läuft");
        // Reads the service's private candidate list by reflection: the station's own URL first,
        // then the known stream for Program II only.
        Field candidates = RadioService.class.getDeclaredField("streamCandidates");
        candidates.setAccessible(true);
        assertEquals(List.of(stub.url() + "/stream/trojka", "https://stream11.polskieradio.pl/pr2/pr2.sdp/playlist.m3u8"),
                candidates.get(AppHost.service()));
    }
}
