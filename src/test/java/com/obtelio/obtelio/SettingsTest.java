/*
 * Works SettingsActivity as the main screen opens it: logging in through the menu's password
 * dialog, then changing the admin password, the LAN address and DHCP range, or resetting the
 * bridge. openSettings keeps the intent that the login started, so tests can hand a result back to
 * MainActivity with receiveResult. Each change is checked on screen and in the bridge's call log,
 * where an unconfirmed or invalid form must leave no lanconfig set or setpwd call. The bridge
 * answers lanconfig, setpwd and reset with Not logged in unless the cookie names a live session,
 * which the tests that build SettingsActivity with no login intent rely on.
 */
package com.obtelio.obtelio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtelio.obtelio.activities.MainActivity;
import com.obtelio.obtelio.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SettingsTest extends AppHarness {

    /**
     * Holds the intent MainActivity started for the settings screen; receiveResult matches a
     * result to its request by this same intent.
     */
    private Intent settingsIntent;

    private ActivityController<SettingsActivity> openSettings(MainActivity main) {
        settingsIntent = login(main, "admin");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        // The settings screen counts as ready once the current-address label is filled, which
        // means the bridge's LAN config has loaded.
        await(() -> text(settings.get(), R.id.current_ip_label).length() > 0);
        return settings;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void save(Activity settings) {
        settings.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void loginOpensSettingsOnlyWithTheRightPassword() {
        MainActivity main = launchScanned();
        shadowOf(main).clickMenuItem(R.id.settings);
        EditText password = dialog().findViewById(R.id.password_edit_text);
        CheckBox showPassword = dialog().findViewById(R.id.show_password_check_box);
        showPassword.setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        showPassword.setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // A wrong password yields no settings intent, and the latest dialog still has a password
        // field, so the user can try again.
        assertNull(login(main, "wrong"));
        assertNotNull(dialog().findViewById(R.id.password_edit_text));
        // admin is accepted, and the intent names SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), login(main, "admin").getComponent().getClassName());
    }

    @Test
    public void loginWithBridgeDownShowsError() {
        stopBridgeNow();
        // With no bridge, login returns null, and the latest dialog is an error with a message
        // instead of the password dialog.
        assertNull(login(launch(), "admin"));
        assertNull(dialog().findViewById(R.id.password_edit_text));
        assertFalse(message(dialog()).isEmpty());
    }

    @Test
    public void settingsShowLanConfigAndUpArrow() {
        SettingsActivity settings = openSettings(launchScanned()).get();
        // These values come from the LAN config the bridge holds: its bbip, and its start and end
        // joined by " - ".
        assertEquals("192.168.8.1", text(settings, R.id.current_ip_label));
        assertEquals("192.168.8.100 - 192.168.8.200", text(settings, R.id.current_dhcp_label));
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void changePasswordNeedsTheSameRepeat() {
        MainActivity main = launchScanned();
        SettingsActivity settings = openSettings(main).get();
        type(settings, R.id.new_password_edit_text, "n3w & 100%");
        type(settings, R.id.repeat_new_password_edit_text, "other");
        save(settings);
        // Different new and repeated passwords give the mismatch error.
        assertEquals(settings.getString(R.string.error_password_does_not_match), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // An empty repeat counts as a mismatch too. mismatch holds the first error dialog, already
        // dismissed, so the second error dialog can be told apart from it.
        type(settings, R.id.repeat_new_password_edit_text, "");
        AlertDialog mismatch = dialog();
        save(settings);
        assertEquals(settings.getString(R.string.error_password_does_not_match), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Neither failed save may reach the bridge.
        assertEquals(0, calls("setpwd"));

        AlertDialog lastDialog = dialog();
        assertTrue(lastDialog != mismatch);
        type(settings, R.id.repeat_new_password_edit_text, "n3w & 100%");
        // Matching passwords are sent with no further dialog, and the screen finishes. The
        // password holds &, a space and %, so the bridge must decode what the app encoded for the
        // later login to match.
        save(settings);
        assertSame(lastDialog, dialog());
        await(settings::isFinishing);
        // The bridge now holds only the new password, so admin is refused.
        assertNull(login(main, "admin"));
        assertNotNull(login(main, "n3w & 100%"));
    }

    @Test
    public void saveSendsNothingForAnEmptyFormAndConfirmsAnyLanField() {
        SettingsActivity settings = openSettings(launchScanned()).get();
        AlertDialog lastDialog = dialog();
        // An empty form sends nothing and opens no dialog.
        save(settings);
        assertSame(lastDialog, dialog());
        // Each LAN field alone is enough to ask for the reconnect confirmation; the negative
        // button cancels, and the field is cleared before the next one is tried.
        for (int id : new int[]{R.id.new_ip_edit_text, R.id.dhcp_start_edit_text, R.id.dhcp_end_edit_text}) {
            type(settings, id, "192.168.8.2");
            save(settings);
            assertEquals(settings.getString(R.string.dialog_reconnect_message), message(dialog()));
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);
            type(settings, id, "");
        }
        // Runs posted work, so any call started by the cancelled saves would already be logged
        // before counting.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, calls("lanconfig?action=set") + calls("setpwd"));
    }

    @Test
    public void changeLanAddressKeepsTheLoadedRangeThenReconnects() {
        MainActivity main = launchScanned();
        SettingsActivity settings = openSettings(main).get();
        // Only the address is typed, so the DHCP range sent below comes from the config loaded
        // from the bridge.
        type(settings, R.id.new_ip_edit_text, "192.168.9.1");
        save(settings);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> settings.findViewById(R.id.progress_view).isShown());
        assertTrue(bridge.calls().contains("lanconfig?action=set&bbip=192.168.9.1&dhcp_start=192.168.8.100&dhcp_end=192.168.8.200"));
        // After 1.5 s on the app's clock, the screen has returned RECONNECT_TO_WIFI and is
        // finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(SettingsActivity.RECONNECT_TO_WIFI, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        long scans = calls("list");
        // Handing the result back makes the main screen show Restarting... with progress and then
        // scan again, adding at least two list calls.
        shadowOf(main).receiveResult(settingsIntent, SettingsActivity.RECONNECT_TO_WIFI, null);
        assertEquals("Restarting...", text(main, R.id.status_label));
        assertTrue(main.findViewById(R.id.progress_view).isShown());
        await(() -> calls("list") >= scans + 2);

        // After leaving, runFor lets pending calls finish; 3.5 s more of real time must bring no
        // list call, so polling stops with the screen.
        leave(main);
        runFor(1000);
        long polled = calls("list");
        runFor(3500);
        assertEquals(polled, calls("list"));
    }

    @Test
    public void changeLanWithoutLoadedConfigShowsError() {
        // This screen is built without the login's intent and with no session, so loading the LAN
        // config meets the bridge's Not logged in error.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        await(() -> dialog() != null && message(dialog()).equals("Not logged in"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        type(settings, R.id.new_ip_edit_text, "192.168.9.1");
        save(settings);
        // Confirming the reconnect with no config loaded shows the not-loaded error and sends no
        // set call.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.error_lan_config_not_loaded), message(dialog()));
        assertEquals(0, calls("lanconfig?action=set"));
    }

    @Test
    public void factoryResetReturnsAfterDelayAndMainShowsResetting() {
        MainActivity main = launchScanned();
        SettingsActivity settings = openSettings(main).get();
        settings.findViewById(R.id.reset_button).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> calls("reset") == 1);
        // The answer is followed by a 3 s pause on the app's clock.
        await(() -> {
            // Each round moves the app's clock 3 s, so the pause ends however late the reset
            // answer arrives within await's real-time loop.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            return shadowOf(settings).getResultCode() == SettingsActivity.RESET_TO_DEFAULTS;
        });
        // The reconnect prompt appears once the reset result is set.
        assertEquals(settings.getString(R.string.dialog_reconnect_message), message(dialog()));

        // The main screen first hides its status label, and 1 s later on its clock shows
        // Resetting...
        shadowOf(main).receiveResult(settingsIntent, SettingsActivity.RESET_TO_DEFAULTS, null);
        await(() -> !main.findViewById(R.id.status_label).isShown());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Resetting...", text(main, R.id.status_label));
        assertTrue(main.findViewById(R.id.status_label).isShown());
    }

    @Test
    public void leavingDuringTheResetPauseShowsNoDialog() {
        SettingsActivity settings = openSettings(launchScanned()).get();
        settings.findViewById(R.id.reset_button).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog lastDialog = dialog();
        // Cancel leaves the screen during the 3 s pause; the result is still set when the pause
        // ends, but no new dialog follows.
        settings.findViewById(R.id.cancel_button).performClick();
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            return shadowOf(settings).getResultCode() == SettingsActivity.RESET_TO_DEFAULTS;
        });
        assertSame(lastDialog, dialog());
    }

    @Test
    public void leavingSettingsLogsOut() {
        // Destroying the screen sends exactly one logout, and the bridge drops that session.
        openSettings(launchScanned()).pause().stop().destroy();
        await(() -> calls("logout") == 1);
        // A fresh settings screen then finds itself logged out.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        await(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals("Not logged in"));
    }
}
