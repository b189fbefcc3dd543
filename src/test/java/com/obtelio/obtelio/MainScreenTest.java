/*
 * Checks the main screen's layout, the connections it lists after a scan and its three bottom
 * buttons, running MainActivity through AppHarness against the bridge. Icons are compared by the
 * resource id each background drawable was created from, as Robolectric records it. Tests that
 * read the list wait in launchScanned for the first scan and ping; the others act right after
 * launch.
 */
package com.obtelio.obtelio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obtelio.obtelio.activities.MainActivity;
import com.obtelio.obtelio.fragments.ConnectionsListFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MainScreenTest extends AppHarness {

    /**
     * Returns the resource id that Robolectric recorded for the view's background drawable, so
     * icons can be compared with R.drawable ids.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsBottomMenuListFragmentAndFontThenScans() {
        MainActivity main = launch();
        for (int id : new int[]{R.id.scan_button, R.id.internet_button, R.id.restart_button})
            assertTrue(main.findViewById(id).isShown());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectionsListFragment);
        // Runs tasks posted within the next 100 ms of the app's clock before the action bar's menu
        // and the button font are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals("Settings", actionBar.getMenu().findItem(R.id.settings).getTitle());
        // assertSame passes only when the button holds the very Typeface instance that
        // TypefaceUtils.load gives for that asset, so it checks that the font came through
        // Calligraphy and not from some other typeface.
        assertSame(TypefaceUtils.load(main.getAssets(), "fonts/BebasNeue_Regular.otf"),
                ((Button) main.findViewById(R.id.scan_button)).getTypeface());
        // The test ends only once the first list call has reached the bridge.
        await(() -> calls("list") >= 1);
    }

    @Test
    public void scanListsNetworksInOrderWithStatusAndSignal() {
        MainActivity main = launchScanned();
        // The connected network comes first and the failed one second, ahead of the rest.
        // ModelRulesTest checks the rule behind this order.
        assertEquals(Arrays.asList("Home: Connected", "Neighbour: Failed to connect", "Office: WPA2",
                "Library: Saved, WPA2", "Cafe: none"), rows(main));
        ListView list = main.findViewById(R.id.wifi_connections_list);
        // Row 0 (Home, WPA2) gets a secure signal icon and row 4 (Cafe, privacy none) a plain one,
        // each at the level its strength maps to.
        assertEquals(R.drawable.ic_secure_signal_3, background(list.getAdapter().getView(0, null, list).findViewById(R.id.connection_status_image)));
        assertEquals(R.drawable.ic_signal_1, background(list.getAdapter().getView(4, null, list).findViewById(R.id.connection_status_image)));
    }

    @Test
    public void scanWithBridgeDownShowsRedNotice() {
        // The bridge is stopped before launch, so the first scan gets no answer and the label
        // turns red with the unavailable text.
        stopBridgeNow();
        MainActivity main = launch();
        TextView label = main.findViewById(R.id.press_scan_label);
        await(() -> label.getText().toString().equals("WI-FI BRIDGE IS NOT AVAILABLE"));
        assertEquals(Color.RED, label.getCurrentTextColor());
    }

    @Test
    public void internetIconFollowsPing() {
        MainActivity main = launchScanned();
        View internet = main.findViewById(R.id.internet_button);
        // Ping reports accessible while the bridge has a joined network; Home starts joined, so
        // the icon is on.
        assertEquals(R.drawable.ic_internet_on, background(internet));
        // Forgetting Home clears the bridge's joined network, and the next polled ping turns the
        // icon off.
        tap(main, "Home");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> background(internet) == R.drawable.ic_internet_off);
    }

    @Test
    public void internetButtonOpensBrowser() {
        // There is no scan wait here, because opening the browser does not involve the bridge.
        MainActivity main = launch();
        main.findViewById(R.id.internet_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.google.com", intent.getDataString());
    }

    @Test
    public void restartSendsRebootOnlyWhenConfirmed() {
        MainActivity main = launchScanned();
        // Cancelling the first confirmation must send nothing; the single reboot call counted
        // after the second confirmation proves it.
        main.findViewById(R.id.restart_button).performClick();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        main.findViewById(R.id.restart_button).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Status text and progress show right after confirming, before the reboot call has been
        // awaited.
        assertEquals("Restarting...", ((TextView) main.findViewById(R.id.status_label)).getText().toString());
        assertTrue(main.findViewById(R.id.progress_view).isShown());
        await(() -> calls("reboot") == 1);
    }
}
