/*
 * Helpers the screen tests share, all static and stateless apart from a phone counter. login
 * registers a tourist with the backend under a fresh phone number, then asks the token endpoint
 * through HttpUtils. It stores the returned token on the JCApplication, so screens built
 * afterwards call as that user. next and started replay the intent an activity has just fired,
 * after checking its target class.
 */
package com.velverio.jcsr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velverio.jcsr.application.JCApplication;
import com.velverio.jcsr.https.HttpUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tourbackend.TourBackend;

/** What the screen tests share: the backend stand-in, waiting for replies, a logged-in user. */
final class Support {
    /**
     * Seeded from the clock so numbers differ between runs, and incremented atomically so each
     * call within a run gets a new one.
     */
    private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 1000000));

    static TourBackend backend() throws Exception {
        return TourBackend.start();
    }

    /**
     * Runs each AsyncTask's background part at once on the calling thread, so that idling the
     * main looper finishes it.
     */
    static void syncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds with an AssertionError rather than hanging the build.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads post their results before the next idle.
            Thread.sleep(20);
        }
    }

    static String newPhone() {
        // 137 followed by the counter padded to eight digits, so a counter of 42 gives
        // 13700000042.
        return String.format("137%08d", phones.incrementAndGet());
    }

    /** Registers a tourist at the stand-in and logs the app in as it. */
    static String login(String password) throws Exception {
        String phone = newPhone();
        backend().addTourist(phone, password);
        JSONObject body = new JSONObject().put("username", phone).put("password", password);
        String reply = HttpUtils.postByHttpClient(null, "https://tour-api.example/auth.app/token", body, null);
        // The reply's data field holds the token; a reply without it throws JSONException and
        // fails the login.
        app().setToken(new JSONObject(reply).getString("data"));
        return phone;
    }

    static JCApplication app() {
        return (JCApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the given one has just started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent, or one for another class, fails here and names what did start.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup drives the new activity through create, start and resume so it is ready for use.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
