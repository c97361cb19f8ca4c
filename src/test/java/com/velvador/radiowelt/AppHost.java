package com.velvador.radiowelt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.DirectoryStub;

/**
 * Hosts the app under Robolectric as a device would: the directory stub on 127.0.0.1 with
 * ApiClient pointed at it, the main looper with its clock, and RadioService for each start the
 * app asks for.
 */
final class AppHost {
    private static DirectoryStub stub;
    private static ServiceController<RadioService> service;
    private static int startId;

    private AppHost() {
    }

    /** Starts the stub once; ApiClient reads the setting when it is first used. */
    static DirectoryStub stub() throws Exception {
        if (stub == null) {
            stub = DirectoryStub.start(0);
            System.setProperty("radiowelt.api", stub.url());
        }
        return stub;
    }

    /** Runs the app for up to about 30 s of real time, until done is true. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 1500; step++) {
            startServices();
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Hands the app's service starts, its own and its PendingIntents', to RadioService. */
    static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(RadioService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that stopped itself is destroyed; the next start makes a new one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    static RadioService service() {
        return service == null ? null : service.get();
    }

    /** Stops whatever plays, so the next test starts with nothing playing. */
    static void stopPlayback() {
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), RadioService.class).setAction(RadioService.ACTION_STOP));
        startServices();
        if (service != null) service.destroy();
        service = null;
    }

    /** The texts of every shown TextView under root, buttons included, in screen order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        return texts;
    }

    private static void texts(View root, List<String> into) {
        if (!root.isShown()) return;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            into.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), into);
        }
    }

    /** The first shown view under root whose text or description is text, or null. */
    static View find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.equals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest clickable view at or above the shown text, such as a station's row. */
    static View clickable(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("nicht gezeigt: " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    /** Taps the shown text as a user would: the click goes to the nearest clickable view. */
    static void tap(View root, String text) {
        clickable(root, text).performClick();
    }
}
