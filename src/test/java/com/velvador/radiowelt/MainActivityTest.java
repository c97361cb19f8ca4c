/*
 * Drives MainActivity under Robolectric against the directory stub, as a user would: each test
 * opens a fresh activity, whose setup runs onCreate and so starts the Start tab's party request.
 * Views are found and tapped by the text or description they show, through AppHost, and awaitShown
 * runs the looper and the stub until a text appears. Tests cover the five tabs, the header
 * buttons, search, favourites across recreation and logo loading.
 */
package com.velvador.radiowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    /**
     * setup takes the activity through create, start and resume, so the Start tab request is
     * already running when a test begins.
     */
    @Before public void open() throws Exception {
        AppHost.stub();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private List<String> shown() {
        return AppHost.texts(root());
    }

    private void awaitShown(String text) throws Exception {
        // The failure message lists every text shown at that moment.
        assertTrue(text + " fehlt in " + shown(), AppHost.runUntil(() -> AppHost.find(root(), text) != null));
    }

    /** The row that shows a station's name. */
    private ViewGroup row(String name) {
        return (ViewGroup) AppHost.clickable(root(), name);
    }

    @Test public void startShowsThePartyStations() throws Exception {
        awaitShown("Ballermann Radio");
        List<String> texts = shown();
        for (String name : new String[] {"Mallorca Partywelle", "Après-Ski Hütte", "Partymusik Non-Stop"}) {
            assertTrue(name, texts.contains(name));
        }
        assertFalse(texts.contains("Jazz Lounge Wien"));
        // The meta line joins the German country name, the language and the bitrate with two
        // spaces around each bullet.
        assertTrue(texts.contains("Österreich  •  german  •  192 kbit/s"));
    }

    @Test public void genreAndTopListButtons() throws Exception {
        awaitShown("Ballermann Radio");
        AppHost.tap(root(), "Jazz");
        awaitShown("Jazz Lounge Wien");
        assertTrue(shown().contains("Radio Kraków Jazz"));
        assertFalse(shown().contains("Ballermann Radio"));
        AppHost.tap(root(), "Top-Liste");
        awaitShown("Classic Hits Berlin");
        assertTrue(shown().contains("Unbekannter Sender"));
        assertFalse(shown().contains("Schlager Nacht"));
    }

    /**
     * Tapping Suchen with an empty field must not start a request, so no loading text may appear.
     */
    @Test public void searchListsMatchesAndIgnoresAnEmptyTerm() throws Exception {
        AppHost.tap(root(), "Suche");
        AppHost.tap(root(), "Suchen");
        assertNull(AppHost.find(root(), MainActivity.LOADING));
        // The field is the first child of the search bar, because showTab adds it before the
        // button.
        EditText field = (EditText) ((ViewGroup) AppHost.find(root(), "Suchen").getParent()).getChildAt(0);
        field.setText("zürich");
        AppHost.tap(root(), "Suchen");
        awaitShown("Radio Zürich 106 FM");
        assertTrue(shown().contains("Zürich FM Stream"));
        // A term with no match must end in the empty note rather than an error.
        field.setText("gibt es nicht");
        AppHost.tap(root(), "Suchen");
        awaitShown(MainActivity.EMPTY);
    }

    @Test public void countryListsItsStations() throws Exception {
        AppHost.tap(root(), "Länder");
        awaitShown("Polen");
        assertTrue(shown().contains("Schweiz"));
        AppHost.tap(root(), "Polen");
        awaitShown("Polskie Radio Trójka");
        assertTrue(shown().contains("Radio Kraków Jazz"));
        assertFalse(shown().contains("Ballermann Radio"));
    }

    @Test public void languageListsItsStations() throws Exception {
        AppHost.tap(root(), "Sprachen");
        awaitShown("english");
        AppHost.tap(root(), "english");
        awaitShown("Alpine Rock Radio");
        assertTrue(shown().contains("Classic Hits Berlin"));
        assertFalse(shown().contains("Jazz Lounge Wien"));
    }

    /**
     * recreate builds a new activity, so the favourite can only come back from the store; the
     * final tap on Favoriten reloads the list after the removal.
     */
    @Test public void favouriteIsKeptAcrossRecreationAndToggledOff() throws Exception {
        awaitShown("Ballermann Radio");
        AppHost.tap(row("Ballermann Radio"), MainActivity.ADD_FAVORITE);
        assertNotNull(AppHost.find(row("Ballermann Radio"), MainActivity.REMOVE_FAVORITE));
        controller.recreate();
        AppHost.tap(root(), "Favoriten");
        awaitShown("Ballermann Radio");
        assertFalse(shown().contains("Mallorca Partywelle"));
        AppHost.tap(row("Ballermann Radio"), MainActivity.REMOVE_FAVORITE);
        assertNotNull(AppHost.find(row("Ballermann Radio"), MainActivity.ADD_FAVORITE));
        AppHost.tap(root(), "Favoriten");
        awaitShown(MainActivity.EMPTY);
    }

    @Test public void logoReplacesItsPlaceholder() throws Exception {
        awaitShown("Ballermann Radio");
        // In a station row child 0 is the logo frame; inside it, child 0 is the placeholder and
        // child 1 the image.
        FrameLayout logo = (FrameLayout) row("Ballermann Radio").getChildAt(0);
        ImageView image = (ImageView) logo.getChildAt(1);
        assertTrue(AppHost.runUntil(() -> image.getVisibility() == View.VISIBLE));
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, logo.getChildAt(0).getVisibility());
    }
}
