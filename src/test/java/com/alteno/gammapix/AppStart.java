package com.alteno.gammapix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part of launching the app. It launches the launcher activity named
 * by the manifest, follows each activity that a screen starts, and saves a screenshot of each
 * screen shown in target/screenshots/start-N-Name.png. It presses nothing; run it with
 * {@code mvn -B -ntp test -Dtest=AppStart} (the build starts the server stand-in first).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; next != null; n++) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.isFinishing()) {
                TestSupport.screenshot(activity, "start-" + n + "-" + screen.getSimpleName());
                System.out.println("Shown: " + screen.getSimpleName());
            }
            next = shadowOf(app).getNextStartedActivity();
        }
    }
}
