package com.obtelio.obtelio;

import android.widget.TextView;

import com.obtelio.obtelio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, not a test: its host, Robolectric, starts ObteLioApplication and then the
 * launcher MainActivity against the bridge stand-in that is already running, and the first scan's
 * rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = main.findViewById(R.id.press_scan_label);
        AppHarness.await(() -> !AppHarness.rows(main).isEmpty() || label.getText().toString().contains("NOT AVAILABLE"));
        System.out.println(label.isShown() ? label.getText() : String.join("\n", AppHarness.rows(main)));
    }
}
