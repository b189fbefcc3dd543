/*
 * Drives the connections list the way a user does against the bridge that AppHarness runs, then
 * checks both the rows the app shows and the raw calls the bridge logged. Each test starts from
 * launchScanned, so the first scan and ping are in before any tap. The join helper taps a row and
 * submits a key through the dialog that opens. Rows are read as "name: status". Call strings are
 * compared exactly as the app encoded their queries, so each expected encoding matters.
 */
package com.obtelio.obtelio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtelio.obtelio.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ConnectionsTest extends AppHarness {

    /**
     * Taps the named row and submits the key through the dialog that tap opens; it suits only
     * networks whose dialog asks for a key, as Office's does here.
     */
    private void join(MainActivity main, String name, String key) {
        tap(main, name);
        AlertDialog dialog = dialog();
        type(dialog, R.id.password_edit_text, key);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void joinNewSecuredNetworkWithItsKey() {
        MainActivity main = launchScanned();
        tap(main, "Office");
        CheckBox showPassword = dialog().findViewById(R.id.show_password_check_box);
        showPassword.setChecked(true);
        // Checking the box switches the field to visible-password input; the negative button then
        // closes the dialog without joining.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) dialog().findViewById(R.id.password_edit_text)).getInputType());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // The key holds &, a space and %, which the app must form-encode: the logged query below
        // carries them as %26, + and %25, and the bridge decodes them before comparing. The row is
        // named Office while the ssid sent is Office 5G, because the bridge lists rows by network
        // name but takes calls by ssid.
        join(main, "Office", "p&ss 100%");
        // Connecting... shows as soon as the dialog is confirmed, since no await separates the
        // click from this check.
        assertEquals("Office: Connecting...", row(main, "Office"));
        await(() -> row(main, "Office").equals("Office: Connected"));
        // Joining Office moves the bridge's joined network off Home, which keeps its saved key, so
        // Home now lists as saved with its privacy.
        assertEquals("Home: Saved, WPA2", row(main, "Home"));
        assertTrue(bridge.calls().contains("addconnection?ssid=Office+5G&password=p%26ss+100%25"));
    }

    @Test
    public void joinWithWrongKeyFails() {
        MainActivity main = launchScanned();
        // This is the same key without the trailing %, so the bridge's comparison fails and it
        // records a failure. It then lists the network with F, which the row shows as Failed to
        // connect.
        join(main, "Office", "p&ss 100");
        await(() -> row(main, "Office").equals("Office: Failed to connect"));
    }

    @Test
    public void joinOpenNetworkAsksNoPassword() {
        MainActivity main = launchScanned();
        tap(main, "Cafe");
        // An open network's dialog has no password field. The bridge accepts any key when privacy
        // is none, and the app sends an empty one.
        assertNull(dialog().findViewById(R.id.password_edit_text));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> row(main, "Cafe").equals("Cafe: Connected"));
        assertTrue(bridge.calls().contains("addconnection?ssid=Cafe+%26+Bar&password="));

        // The dialog's refresh 3 s after joining comes when the user has already left.
        leave(main);
        // runFor lets calls already under way finish, so the ping count taken next is stable.
        // idleFor then moves the app's clock past the 3 s delay, and the second runFor gives a
        // refresh time to reach the bridge, yet no ping may arrive.
        runFor(1000);
        long pings = calls("ping");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        runFor(1000);
        assertEquals(pings, calls("ping"));
    }

    @Test
    public void connectToSavedNetwork() {
        MainActivity main = launchScanned();
        tap(main, "Library");
        // Library is already saved, so the positive button sends connect with the ssid alone
        // rather than addconnection with a key.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> row(main, "Library").equals("Library: Connected"));
        assertTrue(bridge.calls().contains("connect?ssid=Library"));
    }

    @Test
    public void forgetConnectedAndSavedNetworks() {
        MainActivity main = launchScanned();
        tap(main, "Home");
        // For the connected network the positive button forgets it: the bridge drops the saved key
        // and clears its joined network, so Home lists with just its privacy.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> row(main, "Home").equals("Home: WPA2"));
        tap(main, "Library");
        // For a saved network that is not connected, forgetting sits on the negative button.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        await(() -> row(main, "Library").equals("Library: WPA2"));
        assertTrue(bridge.calls().contains("delconnection?ssid=Library"));
    }

    @Test
    public void wifiBroadcastRereadsGatewayOnlyWithWifiOn() {
        MainActivity main = launchScanned();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo elsewhere = new DhcpInfo();
        // This gateway differs from the one HostWifi reports by default, while the bridge listens
        // only on 127.0.0.1.
        elsewhere.gateway = 0x0200007f;
        shadowOf(wifi).setDhcpInfo(elsewhere);
        // With Wi-Fi off, the broadcast must leave the app's bridge address as it was, so the next
        // scan still reaches the bridge and adds exactly one list call.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        long scans = calls("list");
        main.findViewById(R.id.scan_button).performClick();
        await(() -> calls("list") == scans + 1);

        // With Wi-Fi on, the broadcast rereads the gateway, so the scan goes to the new address.
        // The label then reports the bridge as unavailable, and the bridge's list count stays
        // where it was.
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.scan_button).performClick();
        TextView label = main.findViewById(R.id.press_scan_label);
        await(() -> label.getText().toString().equals("WI-FI BRIDGE IS NOT AVAILABLE"));
        assertEquals(scans + 1, calls("list"));
    }
}
