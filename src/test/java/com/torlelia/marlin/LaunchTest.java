/*
 * Launches ScanActivity from the package's launch intent, with fresh singletons and a Bluetooth LE
 * phone, and waits for the scan list to hold one row. It then turns the fragment container into
 * one text line per button or text view, prints that text, and checks the same text for the title,
 * the button pair and the last list line.
 */
package com.torlelia.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, on a phone with Bluetooth LE on and a magnetometer, and
 * prints what the screen shows. The README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheScanScreen() throws Exception {
        AppTestSupport.resetSingletons();
        AppTestSupport.bluetoothLePhone();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torlelia.marlin");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, launcher).setup().get();
        // Waiting for the row lets the list fill before the screen is read once, so the headline
        // line can be found at the very end.
        AppTestSupport.await(() -> AppTestSupport.rows(
                scan.findViewById(R.id.scan_recycler_view_container)).size() == 1);

        StringBuilder screen = new StringBuilder("title: " + scan.getSupportActionBar().getTitle() + "\n");
        describe(scan.findViewById(R.id.scan_fragment_container), screen);
        System.out.print(screen);

        assertEquals(scan.getString(R.string.title_devices), scan.getSupportActionBar().getTitle());
        // Scan must be hidden and Stop shown straight after it in tree order, so the screen opens
        // with only Stop usable.
        assertTrue(screen.toString().contains("button Scan (hidden)\nbutton Stop\n"));
        assertTrue(screen.toString().endsWith("row: Saved Emergencies:\n"));
    }

    /**
     * Walks the tree depth first in child order. Button is tested before TextView because a Button
     * is also a TextView. Any visibility other than VISIBLE, INVISIBLE and GONE alike, is marked "
     * (hidden)". Views that are neither text nor groups add no line.
     */
    static void describe(View view, StringBuilder screen) {
        if (view instanceof Button) {
            screen.append("button ").append(((Button) view).getText())
                    .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        } else if (view instanceof TextView) {
            screen.append("row: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
