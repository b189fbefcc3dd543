/*
 * Runs the app's main screen: it hosts the connections list fragment, polls the device through
 * NetworkManager for its connections list and internet reachability, sends a password login that
 * opens the settings screen, and sends reboot requests. Status text, scan results and restart
 * notices reach each ScanningListener in scanningObservers, and the only one added is the list
 * fragment, in onCreate. Polling runs on a java.util.Timer whose task moves to the UI thread to
 * call scan and ping. The first successful scan starts it at 30 s. Settings results and connection
 * callbacks force it to restart at 3 s or 30 s.
 */
package com.obtelio.obtelio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtelio.obtelio.R;
import com.obtelio.obtelio.fragments.BaseFragment;
import com.obtelio.obtelio.fragments.ConnectionsListFragment;
import com.obtelio.obtelio.models.BaseResponse;
import com.obtelio.obtelio.models.ConnectionsList;
import com.obtelio.obtelio.models.PingResponse;
import com.obtelio.obtelio.network.NetworkManager;
import com.obtelio.obtelio.utils.ScanningListener;
import com.obtelio.obtelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ConnectionsListFragment.ConnectionChangeListener {

    /**
     * Set by the first scheduleScan call and never cleared, so unforced calls from later
     * successful scans leave the running period unchanged.
     */
    private boolean scanAndPingScheduled;
    /**
     * Stays null until the first scheduleScan call; onConnectionStarted and onConnectionChanged
     * dereference it, so they need polling to have been scheduled already.
     */
    private TimerTask scanAndPingTask;
    private Timer timer;
    private View progressView;
    /**
     * Observers get status strings, scan results and restart notices; a null result passed to
     * onScanComplete is how they learn that a scan failed.
     */
    private final List<ScanningListener> scanningObservers = new ArrayList<>();
    /**
     * Set only by a settings result; cleared 60 s later or by the next successful scan. While it
     * is set, scan keeps the progress view shown and scan errors are only logged.
     */
    private boolean isInRestartingProcess;
    /**
     * Dims a pressed button to 70% opacity and restores it on release; returning false leaves the
     * event unconsumed, so the click listener still fires.
     */
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                view.setAlpha(0.7f);
            else if (event.getAction() == MotionEvent.ACTION_UP)
                view.setAlpha(1.0f);
            return false;
        }
    };

    /**
     * The fragment is registered as an observer here, before onResume runs the first scan, so that
     * scan's status and result reach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressView = findViewById(R.id.progress_view);
        setupBottomMenu();
        openConnectionListFragment();
    }

    /**
     * Each of the three bottom buttons gets the shared dimming touch listener plus its own click
     * handler.
     */
    private void setupBottomMenu() {
        View bottomMenu = findViewById(R.id.bottom_menu);
        Button button = (Button) bottomMenu.findViewById(R.id.scan_button);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanButtonClicked();
            }
        });
        button = (Button) bottomMenu.findViewById(R.id.internet_button);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInternetButtonClicked();
            }
        });
        button = (Button) bottomMenu.findViewById(R.id.restart_button);
        button.setOnTouchListener(buttonTouchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestartButtonClicked();
            }
        });
    }

    private void onScanButtonClicked() {
        scan();
    }

    private void onInternetButtonClicked() {
        // Opens an external browser at a fixed page; the on/off state of this button's icon comes
        // from ping, not from this click.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        startActivity(browserIntent);
    }

    private void onRestartButtonClicked() {
        showRestartDialog();
    }

    private void openConnectionListFragment() {
        // The same instance is both shown and registered, so scan results update the visible list.
        ConnectionsListFragment fragment = new ConnectionsListFragment();
        scanningObservers.add(fragment);
        openFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans on every return to the screen; a successful reply is what starts periodic polling
        // the first time.
        onScanButtonClicked();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches openSettings(). Both result codes show progress and suppress
        // scan error warnings for 60 s, or until a scan succeeds.
        if (requestCode == SettingsActivity.REQUEST_CODE && resultCode == SettingsActivity.RECONNECT_TO_WIFI) {
            progressView.setVisibility(View.VISIBLE);
            isInRestartingProcess = true;
            for (ScanningListener observer : scanningObservers) {
                observer.onRestartIssued();
            }
            // The Handler uses the main looper, so the 60 s reset runs on the UI thread; it is
            // never removed, so it hides the progress view at 60 s even if a scan already
            // succeeded.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isInRestartingProcess = false;
                    progressView.setVisibility(View.GONE);
                }
            }, 60000l);
            // Replaces the running polling task, so polling speeds up to every 3 s.
            scheduleScan(true, 3000);
        } else if (requestCode == SettingsActivity.REQUEST_CODE && resultCode == SettingsActivity.RESET_TO_DEFAULTS) {
            progressView.setVisibility(View.VISIBLE);
            isInRestartingProcess = true;
            for (ScanningListener observer : scanningObservers) {
                observer.onRestartIssued();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isInRestartingProcess = false;
                    progressView.setVisibility(View.GONE);
                }
            }, 60000l);
            // Only the RESET_TO_DEFAULTS result shows the resetting status, one second after the
            // restart handling starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Shows progress again even if a scan reply has already hidden it and cleared
                    // the restart flag in the first second.
                    progressView.setVisibility(View.VISIBLE);
                    for (ScanningListener observer : scanningObservers) {
                        observer.onChangedStatus(getString(R.string.status_resetting));
                    }
                }
            }, 1000l);
            // After this forced 3 s reschedule, a successful scan's unforced 30 s call is skipped,
            // so polling stays at 3 s until onConnectionChanged forces 30 s.
            scheduleScan(true, 3000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Settings are reached only through the password dialog; any other item goes to the
            // superclass.
            case R.id.settings:
                presentLoginDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * parseLoginResponse calls this again after a rejected password, so each failed attempt opens
     * a new dialog.
     */
    private void presentLoginDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.password_edit_text);
        CheckBox showPasswordCheckBox = (CheckBox) dialogView.findViewById(R.id.show_password_check_box);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Keeps the cursor at the end of the typed text after the input type changes.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });
        // Not cancellable, so only the two buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.password_title)
                .setView(dialogView)
                .setPositiveButton(R.string.password_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        login(passwordEditText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Asks for the keyboard once the dialog is visible, so the password field can take
                // input at once.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
        // AlertDialog creates its buttons only in show(), so their text size can only be set after
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20f);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20f);
    }

    private void login(String password) {

        // The progress view is hidden in both callbacks, so it never stays up after a login
        // attempt.
        progressView.setVisibility(View.VISIBLE);
        NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.login(password, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressView.setVisibility(View.GONE);
                parseLoginResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressView.setVisibility(View.GONE);
                logError("Login", error.getLocalizedMessage());
                Utils.showErrorDialog(MainActivity.this, error.getLocalizedMessage());
            }
        });
    }

    private void parseLoginResponse(String response) {
        Gson gson = new Gson();
        BaseResponse loginResponse = gson.fromJson(response, BaseResponse.class);
        // Anything but a success reply reopens the password dialog without showing an error.
        if (loginResponse.isSuccessResponse())
            openSettings();
        else
            presentLoginDialog();
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The request code lets onActivityResult pick out results from the settings screen.
        startActivityForResult(intent, SettingsActivity.REQUEST_CODE);
    }

    private void scan() {
        // During a restart the progress view stays visible; otherwise it is hidden before the
        // request goes out.
        if (!isInRestartingProcess)
            progressView.setVisibility(View.GONE);
        for (ScanningListener observer : scanningObservers) {
            observer.onChangedStatus(getString(R.string.status_scanning));
        }
        NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.getConnectionsList(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply ends the restart state early and tries to start 30 s polling; once
                // polling has been scheduled, that call changes nothing.
                progressView.setVisibility(View.GONE);
                isInRestartingProcess = false;
                scheduleScan(false, 30000);
                parseConnectionsResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // While restarting, failures are only logged; otherwise listeners get a null
                // result.
                if (!isInRestartingProcess)
                    showIncorrectFirmwareWarning();
                logError("Scan", error.getLocalizedMessage());
            }
        });
    }

    private void showIncorrectFirmwareWarning() {
        for (ScanningListener listener : scanningObservers) {
            listener.onScanComplete(null);
        }
    }

    /**
     * Example: the first successful scan calls (false, 30000) with nothing scheduled, so a task
     * runs at once and then every 30 s; the next success calls (false, 30000) again and is
     * skipped. A forced call cancels the current task, builds a new one and restarts the timer
     * with the new period.
     */
    private void scheduleScan(boolean force, long period) {
        if (force || !scanAndPingScheduled) {
            scanAndPingScheduled = true;
            // A TimerTask can be scheduled only once, so every reschedule needs a new one.
            if (scanAndPingTask == null) {
                scanAndPingTask = createScanAndPingTask();
            } else {
                scanAndPingTask.cancel();
                scanAndPingTask = createScanAndPingTask();
            }
            scheduleTimerTask(scanAndPingTask, period);
        }
    }

    private TimerTask createScanAndPingTask() {
        // Timer runs tasks on its own background thread, so scan and ping, which touch views, are
        // posted with runOnUiThread.
        return new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scan();
                        ping();
                    }
                });
            }
        };
    }

    private void scheduleTimerTask(TimerTask task, long period) {
        // One timer thread at a time: the one before goes with its task, and onDestroy ends the
        // last. A screen being closed starts none, even when a late answer asks it to.
        if (timer != null)
            timer.cancel();
        if (isFinishing())
            return;
        timer = new Timer();
        // A zero delay makes the first scan and ping run right away, so each reschedule also scans
        // immediately.
        timer.schedule(task, 0, period);
    }

    private void parseConnectionsResponse(final JSONObject response) {
        // ConnectionsList is read through its own deserializer; other types would use Gson's
        // defaults.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ConnectionsList.class, new ConnectionsList.ConnectionsListDeserializer())
                .create();
        // runOnUiThread runs the block at once when already on the UI thread; otherwise it posts
        // it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ConnectionsList list = gson.fromJson(response.toString(), ConnectionsList.class);
                for (ScanningListener observer : scanningObservers) {
                    observer.onScanComplete(list);
                }
            }
        });
    }

    private void ping() {
        NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.ping(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parsePingResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any ping error is treated as no internet, so the icon turns off.
                logError("Ping", error.getLocalizedMessage());
                refreshInternetStatusIcon(false);
            }
        });

    }

    private void parsePingResponse(JSONObject response) {
        Gson gson = new Gson();
        PingResponse pingResponse = gson.fromJson(response.toString(), PingResponse.class);
        // The icon follows isAccessible from the device's ping reply.
        refreshInternetStatusIcon(pingResponse.isAccessible());

    }

    private void refreshInternetStatusIcon(boolean isAccessible) {
        // The button is looked up on each call rather than kept in a field.
        Button internetButton = (Button) findViewById(R.id.internet_button);
        internetButton.setBackgroundResource(isAccessible ? R.drawable.ic_internet_on : R.drawable.ic_internet_off);
    }

    private void showRestartDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_restart_title)
                .setMessage(R.string.dialog_restart_message)
                .setNegativeButton(R.string.restart_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.restart_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restart();
                    }
                }).create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20f);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20f);
    }

    /**
     * This sets no restart flag and does not reschedule polling. The next polling scan therefore
     * hides the progress view again, and scan errors during the reboot reach listeners as null
     * results.
     */
    private void restart() {
        for (ScanningListener observer : scanningObservers) {
            observer.onChangedStatus(getString(R.string.status_restarting));
        }
        progressView.setVisibility(View.VISIBLE);
        NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.reboot(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A successful reboot reply is only printed to standard output.
                System.out.println(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logError("Reboot", error.getLocalizedMessage());
                refreshInternetStatusIcon(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops polling; the delayed handler posts from onActivityResult are
        // not removed here.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    private void openFragment(BaseFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container; commit only schedules the
        // transaction, which runs later.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    private void logError(String method, String errorMessage) {
        // Example: ("Ping", "timeout") logs "Ping: timeout"; a null message logs "Ping: null".
        String formattedErrorLog = String.format("%s: %s", method, errorMessage);
        Log.e(MainActivity.class.getSimpleName(), formattedErrorLog);
    }

    @Override
    public void onConnectionStarted() {
        progressView.setVisibility(View.VISIBLE);
        // scheduleScan also cancels the old task on its forced path; this 3 s period holds until
        // onConnectionChanged or a settings result reschedules.
        scanAndPingTask.cancel();
        scheduleScan(true, 3000l);

    }

    @Override
    public void onConnectionChanged() {
        scanAndPingTask.cancel();
        // The forced reschedule already scans at once through the timer, so the scan() call below
        // sends a second request.
        scheduleScan(true, 30000l);
        scan();
    }
}
