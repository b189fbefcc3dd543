package com.obtelio.obtelio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtelio.obtelio.activities.MainActivity;
import com.obtelio.obtelio.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bridge.Bridge;

/** Runs the app in Robolectric against the bridge stand-in, and works its screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected Bridge bridge;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startBridge() throws Exception {
        bridge = Bridge.start(Bridge.DATA);
    }

    @After
    public void stopBridge() throws Exception {
        if (bridge != null)
            bridge.stop();
        // The app's process ends with the test: each main screen still open is destroyed, which
        // stops its polling, and the next test's application sets up its own NetworkManager.
        for (ActivityController<MainActivity> main : launched)
            if (!main.get().isDestroyed())
                main.pause().stop().destroy();
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void stopBridgeNow() {
        bridge.stop();
        bridge = null;
    }

    /** Runs the main looper until the condition holds, while the bridge's answers come in. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for this much real time, while the app's timer and the bridge go on. */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    protected MainActivity launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(main);
        return main.get();
    }

    /** The user leaves the app: its main screen finishes, and is paused, stopped and destroyed. */
    protected void leave(MainActivity main) {
        main.finish();
        launched.stream().filter(controller -> controller.get() == main).findFirst().get().pause().stop().destroy();
    }

    /** Launches the app and waits until its first scan, and the polling scan and ping after it, are in. */
    protected MainActivity launchScanned() {
        MainActivity main = launch();
        await(() -> calls("list") >= 2 && calls("ping") >= 1 && !rows(main).isEmpty()
                && main.findViewById(R.id.status_label).getVisibility() == View.GONE);
        return main;
    }

    protected long calls(String call) {
        return bridge.calls().stream().filter(c -> c.startsWith(call)).count();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button and runs the main looper until its listener has run. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        while (dialog.isShowing())
            shadowOf(getMainLooper()).runOneTask();
    }

    protected static void type(Object holder, int id, String text) {
        EditText field = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((AlertDialog) holder).findViewById(id);
        field.setText(text);
    }

    /** Each row of the connections list as "name: status". */
    protected static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.wifi_connections_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.connection_name_text)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.connection_status_text)).getText());
        }
        return rows;
    }

    protected static String row(Activity main, String name) {
        return rows(main).stream().filter(r -> r.startsWith(name + ": ")).findFirst().orElse(name + ": gone");
    }

    protected static void tap(Activity main, String name) {
        ListView list = main.findViewById(R.id.wifi_connections_list);
        list.performItemClick(null, rows(main).indexOf(row(main, name)), 0);
    }

    /** Logs in through the menu's password dialog; the SettingsActivity intent, or null when refused. */
    protected Intent login(MainActivity main, String password) {
        shadowOf(main).clickMenuItem(R.id.settings);
        AlertDialog dialog = dialog();
        type(dialog, R.id.password_edit_text, password);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        await(() -> dialog() != dialog || shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent;
    }
}
