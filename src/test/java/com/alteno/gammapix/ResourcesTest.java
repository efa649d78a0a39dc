/*
 * Checks that a records-list row draws its level image with an expected colour at the image's
 * centre, and that three alert sounds keep fixed generated resource ids.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void recordRowShowsItsLevelPlaceholder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity hosts the row layout, so only the layout and drawable are being tested.
        activity.setContentView(R.layout.records_list_item);
        ((ImageView) activity.findViewById(R.id.recordResultImageView)).setImageResource(R.drawable.results_5);
        ((TextView) activity.findViewById(R.id.recordTimestampTextView)).setText("2026-12-17 10:00");

        Bitmap bitmap = TestSupport.screenshot(activity, "records_list_item");

        View image = activity.findViewById(R.id.recordResultImageView);
        int[] at = new int[2];
        // Because the whole decor view is drawn from 0,0, the view's position in the window is
        // also its position in the bitmap.
        image.getLocationInWindow(at);
        int pixel = bitmap.getPixel(at[0] + image.getWidth() / 2, at[1] + image.getHeight() / 2);
        // ORing in 0xFF000000 forces full alpha, so only the red, green and blue of the centre
        // pixel are compared.
        assertEquals(Color.rgb(229, 57, 53), pixel | 0xFF000000);
    }

    @Test
    public void alertSoundsKeepTheIdsWakeAndTakePlays() {
        // The ids are compared as literal numbers, so any resource change that renumbers these
        // three sounds fails this test.
        assertEquals(2131558400, R.raw.alert_level5);
        assertEquals(2131558401, R.raw.alert_level3);
        assertEquals(2131558402, R.raw.alert_level4);
    }
}
