package com.galvevik.vera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app as it starts: App from the manifest, against the REST stand-in (started before
 * App.onCreate reads RestTarget).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JvmDatePatterns.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        TestServer.fresh();
    }

    /** The bus outlives each test's App; the next App starts with a new one. */
    @After
    public void dropBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** No one logged in: the logged-off state replaces whatever the start of the app published. */
    protected static void logOff() {
        new Credentials().resetCredentials(app());
        UserProfile.reset();
        new Credentials().publishState();
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The first view showing the text, once it is shown. */
    protected static View shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        waitFor("\"" + text + "\" shown", () -> {
            found.clear();
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && found.get(0).isShown();
        });
        return found.get(0);
    }

    /** Runs the main looper (and lets the HTTP threads answer) until the condition holds, at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
