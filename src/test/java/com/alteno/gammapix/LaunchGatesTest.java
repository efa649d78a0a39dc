/*
 * Walks the gates of a first launch (the consent pages, registration and the splash screen) and
 * checks that rebuilt screens keep their state. Activities are built one at a time: next takes the
 * intent the previous screen started from the shadow application, asserts which screen it names,
 * and the test builds that screen with it. Dialogs and started activities are read from
 * Robolectric shadows. The server answers the registration request off the main thread, so the
 * test waits on a real clock.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.alteno.gammapix.activity.PrivacyConsentActivity;
import com.alteno.gammapix.activity.RegistrationActivity;
import com.alteno.gammapix.activity.SplashScreenActivity;
import com.alteno.gammapix.fragment.ErrorFatalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGatesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void consentPagesLeadToARegistrationFormThatTheServerRefuses() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Building the launcher activity named by the manifest only queues its next screen; the
        // consent page is then taken from the shadow.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // The EULA is not required, so the launcher forwards to the two consent pages.
        Activity consent = Robolectric.buildActivity(PrivacyConsentActivity.class, next(PrivacyConsentActivity.class)).setup().get();
        // Accepting on the first page and declining on the second leaves bug reporting on and data
        // sharing off.
        consent.findViewById(R.id.buttonAcceptConsent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        consent.findViewById(R.id.buttonDeclineConsent).performClick();
        assertTrue(Settings.isBugReportingEnabled(mApp));
        assertFalse(Settings.isSharingData(mApp));

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class,
                next(RegistrationActivity.class)).setup().get();
        EditText name = registration.findViewById(R.id.input_name);
        EditText key = registration.findViewById(R.id.input_key);

        // With both fields empty, the refusal is shown as an error on the name field.
        registration.buttonNext(null);
        assertEquals(mApp.getString(R.string.input_name_error_empty), name.getError().toString());

        name.setText("Field unit 7");
        key.setText("ABCDEFGH");
        // Eight characters are refused as too short.
        registration.buttonNext(null);
        assertEquals(mApp.getString(R.string.input_key_short), key.getError().toString());

        key.setText("ABCDEFGHIJKLMNOP");
        // The key field inserts a dash after each group of four as it is typed, so 16 letters
        // become 19 characters.
        assertEquals("ABCD-EFGH-IJKL-MNOP", key.getText().toString());
        registration.buttonNext(null);
        // The progress dialog shows until the server's answer replaces it.
        TestSupport.waitFor("the server's answer", 30,
                () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refusal).getMessage().toString()
                .contains(mApp.getString(R.string.caption_registration_error_key_invalid)));
        // The refused key leaves the app unregistered, and no next screen is started.
        assertFalse(Settings.isAppRegistered(mApp));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void screensRebuiltByTheSystemKeepTheirPage() throws Exception {
        // Accepting moves the consent screen to its second page. recreate then rebuilds the screen
        // as the system would after a configuration change.
        ActivityController<PrivacyConsentActivity> consent = Robolectric.buildActivity(PrivacyConsentActivity.class).setup();
        consent.get().findViewById(R.id.buttonAcceptConsent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        consent.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Still the share data page, whose only button is "understand".
        assertTrue(consent.get().findViewById(R.id.buttonUnderstandConsent).isShown());

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ErrorFatalFragment error = new ErrorFatalFragment();
        // The fragment is set to its no-network form before it is added, and that form must
        // survive the rebuilt activity.
        error.asNoNetwork();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, error).commitNow();
        host.recreate();
        TextView title = host.get().findViewById(R.id.errorFatalTitleTextView);
        assertEquals(mApp.getString(R.string.result_network_unavailable), title.getText().toString());
    }

    @Test
    public void aSplashScreenLeftBeforeItsSecondOpensNothing() throws Exception {
        // The splash screen is taken through its whole life and destroyed at once.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop().destroy();
        // Real time runs past the splash's second before the looper is idled, so any forward still
        // pending would have started an activity by now.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Takes the next started activity and fails unless it targets the expected class.
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
