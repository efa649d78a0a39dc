/*
 * Drives the real GammaPixActivity against a GammaPixSimService instance that setUp creates by
 * hand. That instance's binder is registered for bindService, and the service is then handed the
 * start intent the activity issued, so activity and service talk as they would on a device. Each
 * test begins on the measure screen and ends with the activity destroyed. The measure helper runs
 * one three-stage reading with a GPS fix at latitude 40 and returns the record id from the intent
 * that opens RecordActivity. Later tests reuse that id to check the record screen, the records
 * list, the map marker and the unit setting, and screenshots are saved as each screen is reached.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alteno.gammapix.activity.AboutActivity;
import com.alteno.gammapix.activity.AboutWebActivity;
import com.alteno.gammapix.activity.GammaPixActivity;
import com.alteno.gammapix.activity.RecordActivity;
import com.alteno.gammapix.fragment.AboutFragment;
import com.alteno.gammapix.fragment.MapFragment;
import com.alteno.gammapix.fragment.RecordsFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The main screen behind the launch gates, with the service started and bound as Android does it,
 * and a location near a simulated source.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can drive this same activity through pause, stop and destroy.
     */
    private ActivityController<GammaPixActivity> mController;
    private GammaPixActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so the location permission is already held when
        // the screens run.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes synchronously, so the zero countdown setting is stored before the service
        // or activity can read it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt(Settings.KEY_COUNTDOWN_PREF, 0).commit();

        // The service is created first and its onBind binder is registered under the sim service's
        // component name, so an activity binding to that component receives this instance's
        // binder.
        GammaPixService service = Robolectric.buildService(GammaPixSimService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, GammaPixSimService.class), service.onBind(null));
        // setup() drives the activity through create, start, resume and visible.
        mController = Robolectric.buildActivity(GammaPixActivity.class).setup();
        mActivity = mController.get();
        // Robolectric only records startService calls, so the recorded intent is passed to
        // onStartCommand by hand (flags 0, start id 1); otherwise the service would never see its
        // start request.
        service.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 1);
        // No test begins until the measure button is shown, allowing up to 60 seconds of real
        // time.
        waitForView("the measure screen", R.id.measureThreeStageButton);
    }

    @After
    public void tearDown() {
        // Each test's activity is fully torn down so the next setUp builds a fresh one.
        mController.pause().stop().destroy();
    }

    @Test
    public void threeStageMeasurementCountsDownShowsProgressAndOpensItsRecord() throws Exception {
        long id = measure();

        // Robolectric records startActivity instead of launching it, so the record screen is built
        // here from the id that measure captured.
        Intent open = new Intent(mApp, RecordActivity.class).putExtra(RecordActivity.KEY_RECORD_ID, id);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, open).setup().get();
        // Runs any work posted during setup before the summary text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.screenshot(record, "main-record-result");
        // A reading taken at latitude 40 must show the dangerous-location instructions.
        assertEquals(mApp.getString(R.string.instructions_dangerous_location),
                ((TextView) record.findViewById(R.id.resultsSummaryTextView)).getText().toString());
    }

    @Test
    public void rapidFireShowsItsGraphAndPauseResumeAndCancelShowTheirScreens() throws Exception {
        // From the graph, cancel leads to the interrupted screen, where resume returns to the
        // graph and done returns to the measure screen.
        click(R.id.realTimeButton);
        waitForView("the graph", R.id.realTimeGraph);
        TestSupport.screenshot(mActivity, "main-rapid-fire");

        click(R.id.realTimeCancelButton);
        waitForView("the interrupted screen", R.id.interuptRealTimeLinearLayout);
        TestSupport.screenshot(mActivity, "main-rapid-fire-paused");
        click(R.id.interuptRealTimeResumeButton);
        // After resume the wait is on the layout that holds the graph, not on the graph view
        // itself.
        waitForView("the graph again", R.id.realTimeLinearLayout);
        click(R.id.realTimeCancelButton);
        waitForView("the interrupted screen", R.id.interuptRealTimeLinearLayout);
        click(R.id.interuptRealTimeDoneButton);
        waitForView("the measure screen", R.id.measureThreeStageButton);
    }

    @Test
    public void recordsAndMapListTheReadingAndOpenItAndFollowTheUnitSetting() throws Exception {
        long id = measure();
        ViewPager pager = pager();

        // In this pager the records tab is position 1, the map is 2 and about is 3.
        pager.setCurrentItem(1);
        RecordsFragment records = (RecordsFragment) page(1);
        // Exactly one row is expected: the reading just taken.
        TestSupport.waitFor("the records list", 20, () -> records.getListView().getCount() == 1);
        // The first row's result text in the current unit, kept so it can be compared after the
        // unit changes.
        String before = rowResult(records.getListView());
        TestSupport.screenshot(mActivity, "main-records");
        ListView list = records.getListView();
        // The click goes through the list's item listener, and the intent it opens must carry the
        // measured id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(id, nextRecordOpened());

        pager.setCurrentItem(2);
        MapFragment map = (MapFragment) page(2);
        // A one-element array lets the async callback pass the map out, since a lambda may only
        // capture effectively final locals.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.supportMapFragment))
                .getMapAsync(m -> googleMap[0] = m);
        // Waits until the map is ready and it holds at least one marker.
        TestSupport.waitFor("the map's marker", 20, () -> googleMap[0] != null && !googleMap[0].getMarkers().isEmpty());
        List<Marker> markers = googleMap[0].getMarkers();
        // The marker must sit within 0.01 degrees of the latitude of the fix fed in measure.
        assertEquals(40.0, markers.get(0).getPosition().latitude, 0.01);
        googleMap[0].clickMarker(markers.get(0));
        // Clicking the marker and then its info window must open the same record that the list
        // opened.
        googleMap[0].clickInfoWindow(markers.get(0));
        assertEquals(id, nextRecordOpened());

        // The records tab is shown again so that its list is the one expected to refresh after the
        // setting changes.
        pager.setCurrentItem(1);
        // The options item with id Menu.FIRST brings up a framework PreferenceFragment placed in
        // android.R.id.content.
        shadowOf(mActivity).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
        TestSupport.screenshot(mActivity, "main-settings");
        ListPreference units = (ListPreference) settings.findPreference(Settings.KEY_RADIATION_UNITS_PREF);
        // Picks whichever of "0" and "1" is not current, so the change is real whatever the start;
        // a current "1", or any other value, gives "0".
        String other = "0".equals(units.getValue()) ? "1" : "0";
        // setValue does not call the change listener, so when a listener exists it is called by
        // hand and must accept the value, as it would for a user's choice.
        if (units.getOnPreferenceChangeListener() != null) {
            assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, other));
        }
        units.setValue(other);
        // After going back, the first row's text must come to differ from the earlier text within
        // 20 seconds.
        mActivity.onBackPressed();
        TestSupport.waitFor("the records in the other unit", 20, () -> !before.equals(rowResult(records.getListView())));
        TestSupport.screenshot(mActivity, "main-records-other-unit");
    }

    @Test
    public void aboutEntriesOpenTheirScreens() throws Exception {
        pager().setCurrentItem(3);
        AboutFragment about = (AboutFragment) page(3);
        // Lets the about list fill before its rows are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = about.getListView();
        int opened = 0;
        // Each entry is clicked in turn, and the next started activity must be the about screen,
        // the web about screen or an ACTION_VIEW intent.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            Intent started = shadowOf(mApp).getNextStartedActivity();
            // Explicit intents are identified by class name and implicit ones by their action.
            String target = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertTrue(target, AboutActivity.class.getName().equals(target) || AboutWebActivity.class.getName().equals(target)
                    || Intent.ACTION_VIEW.equals(target));
            opened++;
        }
        // An empty list would pass the loop unchecked, so at least one entry is required.
        assertNotEquals(0, opened);
    }

    /**
     * A three-stage measurement near a source, from the Measure button to the record screen
     * that the Detect tab opens.
     */
    private long measure() throws Exception {
        click(R.id.measureThreeStageButton);
        waitForView("the countdown", R.id.timeRemainingTextView);
        TestSupport.screenshot(mActivity, "main-countdown");
        // The fix is given only once the countdown shows, with 5 m accuracy and the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0);
        fix.setLongitude(-105.0);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation passes the fix to the listeners registered with the LocationManager.
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitForView("the stage progress", R.id.stageTextView);
        TestSupport.screenshot(mActivity, "main-progress");
        Intent[] opened = new Intent[1];
        // Each poll takes the next started activity off Robolectric's queue, so the first one
        // started after this point must be the record screen; the assignment inside the lambda
        // keeps that intent.
        TestSupport.waitFor("the record screen", 60, () -> (opened[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(RecordActivity.class.getName(), opened[0].getComponent().getClassName());
        // Returns -1 if the intent carries no record id.
        return opened[0].getLongExtra(RecordActivity.KEY_RECORD_ID, -1);
    }

    private ViewPager pager() {
        // The pager is found by the plain id 2, not by a resource id.
        return (ViewPager) mActivity.findViewById(2);
    }

    private Fragment page(int position) {
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(position);
    }

    private long nextRecordOpened() {
        // Consumes the next started activity, which must be RecordActivity, and returns its id, or
        // -1 if it has none.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getLongExtra(RecordActivity.KEY_RECORD_ID, -1);
    }

    private static String rowResult(ListView list) {
        View row = list.getChildAt(0);
        // Reads the result text of the first laid-out row, or an empty string when no row exists
        // yet.
        return row == null ? "" : ((TextView) row.findViewById(R.id.recordResultTextView)).getText().toString();
    }

    private void click(int id) {
        // No null check is made, so a missing view fails the test with a NullPointerException.
        mActivity.findViewById(id).performClick();
    }

    private void waitForView(String what, int id) throws Exception {
        TestSupport.waitFor(what, 60, () -> {
            View view = mActivity.findViewById(id);
            // isShown needs the view and every ancestor to be visible and attached, so a view
            // inside a hidden layout does not count.
            return view != null && view.isShown();
        });
    }
}
