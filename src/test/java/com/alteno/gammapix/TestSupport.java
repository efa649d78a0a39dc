/*
 * Provides the Robolectric tests with three shared helpers: a polling wait, a fixed-size
 * screenshot writer, and a GammaPixModel that records transitions. The wait advances the paused
 * main looper in small steps so that real background threads and main-thread messages both move
 * forward. The model decodes each delivered Message into a State and an Event and keeps them in
 * parallel lists, which tests poll through waitFor. Its recording and query methods synchronise on
 * the model, so the lists can be read while messages arrive.
 */
package com.alteno.gammapix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.os.Message;

import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers: waiting while the simulated main clock moves on, and a model that records what
 * the service tells it.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Advances the main looper's clock in steps while real background threads run, until the
     * condition holds; fails after timeoutSec seconds of real time.
     */
    public static void waitFor(String what, int timeoutSec, Callable<Boolean> condition) throws Exception {
        // timeoutSec * 1000L is multiplied in long; a timeout of 60 gives a deadline 60000 ms
        // ahead.
        long end = System.currentTimeMillis() + timeoutSec * 1000L;
        // The condition is tested before any advance, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round runs main-looper work due within the next 100 ms of simulated time, then
            // sleeps 20 ms of real time so other threads can progress; with a 60 s timeout that is
            // at most about 3000 rounds, or about 300 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Draws the window of the activity into a bitmap, saves it as target/screenshots/name.png and
     * returns it.
     */
    public static Bitmap screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 480 by 800 pixels, whatever its size
        // was, so every screenshot has the same size and view positions match bitmap pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The result of mkdirs is ignored; a directory that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /**
     * A model that keeps every transition and the record id it is shown, and starts measuring when
     * the countdown expires, as the screens do.
     */
    public static class RecordingModel implements GammaPixModel {
        /**
         * states and events grow together, one pair per message, so equal indices belong to the
         * same transition.
         */
        public final List<State> states = new ArrayList<>();
        public final List<Event> events = new ArrayList<>();
        public final List<Event> errorEvents = new ArrayList<>();
        /**
         * Starts at -1 until showResults is called; it is volatile so the polling test thread sees
         * a write made on another thread.
         */
        public volatile long shownRecord = -1;
        /**
         * Must be set before a transition into MEASURE by COUNTDOWN_EXPIRED arrives, or the
         * trigger throws a NullPointerException.
         */
        public GammaPixService controller;

        @Override
        public synchronized boolean handleMessage(Message message) {
            // what holds the new State's ordinal and arg1 the Event's ordinal; a value out of
            // range throws ArrayIndexOutOfBoundsException.
            states.add(State.values()[message.what]);
            events.add(Event.values()[message.arg1]);
            // The START_MEASUREMENT trigger is made while this model's lock is held.
            if (last() == State.MEASURE && events.get(events.size() - 1) == Event.COUNTDOWN_EXPIRED) {
                controller.triggerEvent(Event.START_MEASUREMENT);
            }
            return true;
        }

        public synchronized boolean reached(State state) {
            // Searches the whole history, so a state passed earlier still counts.
            return states.contains(state);
        }

        public synchronized State last() {
            // Null until the first message arrives.
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }

        @Override public String getName() { return "RecordingModel"; }
        @Override public void handleReadingError(GammaPixError e, GammaPixLicenseError l) { }
        /**
         * Of the error hooks, only this one records anything: the event that hit the state machine
         * error.
         */
        @Override public synchronized void handleStateMachineError(String s, StateImpl state, Event event) { errorEvents.add(event); }
        @Override public void showResults(long recordId) { shownRecord = recordId; }
        @Override public void showErrorResults(ResultPresented resultType) { }
        @Override public void setNewCalibration(ArrayList<LicenseUpdateResult> results) { }
        @Override public void deactivateDevice() { }
        @Override public void setProgressBar(int progress) { }
        @Override public void setPrewarmProgressBar(int progress) { }
        @Override public void setStageText(int stage, int totalStages) { }
        @Override public void setUpgradeStage(int stage, int totalStages) { }
        @Override public void setCountdown(int seconds) { }
        @Override public void addResults(Result result) { }
        @Override public void upgradeDatabase() { }
        @Override public void updateDatabase() { }
        @Override public void upgradeSettings() { }
    }
}
