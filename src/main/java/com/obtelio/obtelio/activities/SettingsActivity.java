/*
 * Shows and changes a router's LAN settings and password through the shared NetworkManager, and
 * can reset the router to defaults. onCreate starts a LAN config request whose result fills the
 * current IP and DHCP range labels and is kept in lanConfigResponse. Save checks the password
 * pair, then sends a password change, a LAN change, or both; blank LAN fields fall back to the
 * loaded config. A LAN change or a reset waits a fixed delay, then cycles Wi-Fi through
 * WifiManager and finishes with a result code. Leaving the screen sends a logout whose outcome is
 * ignored.
 */
package com.obtelio.obtelio.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obtelio.obtelio.R;
import com.obtelio.obtelio.models.BaseResponse;
import com.obtelio.obtelio.models.LanConfigResponse;
import com.obtelio.obtelio.network.NetworkManager;
import com.obtelio.obtelio.utils.Utils;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    public static final int REQUEST_CODE = 123;
    /**
     * Result set just before finishing, after a successful LAN save and the delayed Wi-Fi
     * disconnect and reconnect.
     */
    public static final int RECONNECT_TO_WIFI = 321;
    /**
     * Result set 3 seconds after a successful reset, before the reconnect dialog appears; it
     * remains the result whether the user then confirms or cancels.
     */
    public static final int RESET_TO_DEFAULTS = 322;

    /**
     * Filled only by the getLanConfig response. The OK handler in changeLanSettings reads its data
     * to fill blank fields; until it has loaded, a blank field stops the save with an error.
     */
    private LanConfigResponse lanConfigResponse;

    /**
     * Shown while a reset request is pending and during the 1.5 second wait after a successful LAN
     * save; hidden on every outcome of both.
     */
    private View progressView;
    private EditText newPasswordEditText;
    private EditText repeatedNewPasswordEditText;
    private EditText ipEditText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetButtonClicked();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // Only starts the request; Volley delivers the callback on the main thread after onCreate
        // returns, so the field assignments below are done before any handler reads them.
        getLanConfig();

        progressView = findViewById(R.id.progress_view);
        newPasswordEditText = (EditText) findViewById(R.id.new_password_edit_text);
        repeatedNewPasswordEditText = (EditText) findViewById(R.id.repeat_new_password_edit_text);
        ipEditText = (EditText) findViewById(R.id.new_ip_edit_text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected, which
        // closes the screen like the cancel button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Both listeners are empty, so the screen ignores logout success or failure and is already
        // torn down when the reply comes.
        NetworkManager.getInstance().logout(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        super.onDestroy();
    }

    private void getLanConfig() {
        NetworkManager.getInstance().getLanConfig(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The field is assigned before the success check, so after a failure reply it is
                // non-null but its data may be missing; changeLanSettings checks both.
                lanConfigResponse = new Gson().fromJson(response, LanConfigResponse.class);
                if (lanConfigResponse.isSuccessResponse()) {
                    populateData(lanConfigResponse.getData());
                } else {
                    Utils.showErrorDialog(SettingsActivity.this, lanConfigResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showErrorDialog(SettingsActivity.this, error.getLocalizedMessage());
            }
        });
    }

    private void populateData(LanConfigResponse.Data data) {
        TextView currentIpTextView = (TextView) findViewById(R.id.current_ip_label);
        currentIpTextView.setText(data.getBbip());
        String dhcpText = String.format("%s - %s", data.getStart(), data.getEnd());
        TextView currentDHCPTextView = (TextView) findViewById(R.id.current_dhcp_label);
        currentDHCPTextView.setText(dhcpText);
    }

    private void onResetButtonClicked() {
        showResetDialog();
    }

    private void showResetDialog() {
        // Not cancelable, so only the two buttons close it, and only confirm starts the reset
        // request.
        AlertDialog alertResetDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_reset_title)
                .setMessage(R.string.dialog_reset_message)
                .setNegativeButton(R.string.restart_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reset();
                        dialogInterface.dismiss();
                    }
                })
                .create();
        alertResetDialog.show();
        // Dialog buttons exist only after show(), so the text size must be set after that call.
        alertResetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
        alertResetDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
    }

    private void reset() {
        // Hidden again in the error branches, or in the success branch only after the 3 second
        // delay, so it covers the router restart time.
        progressView.setVisibility(View.VISIBLE);
        NetworkManager.getInstance().reset(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final BaseResponse baseResponse = new Gson().fromJson(response.toString(), BaseResponse.class);
                if (baseResponse.isSuccessResponse()) {
                    // Created on the main thread inside the callback, so the delayed runnable also
                    // runs there and may touch views and dialogs.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESET_TO_DEFAULTS);
                            progressView.setVisibility(View.GONE);
                            // A screen left during the pause can no longer show a dialog.
                            if (!isFinishing())
                                presentWifiReconnectDialog();
                        }
                    }, 3000);
                } else {
                    progressView.setVisibility(View.GONE);
                    Utils.showErrorDialog(SettingsActivity.this, baseResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressView.setVisibility(View.GONE);
                Utils.showErrorDialog(SettingsActivity.this, error.getLocalizedMessage());
            }
        });
    }

    /**
     * Validates and dispatches. A non-empty new password must match a non-empty repeat, e.g. "abc"
     * with "abd" shows an error and sends nothing. A filled repeat with an empty password is
     * ignored. If all three LAN fields are blank, only a password change can be sent, and with no
     * password Save does nothing.
     */
    private void save() {
        if (!TextUtils.isEmpty(newPasswordEditText.getText())) {
            if (TextUtils.isEmpty(repeatedNewPasswordEditText.getText()) ||
                    !TextUtils.equals(newPasswordEditText.getText(), repeatedNewPasswordEditText.getText())) {
                Utils.showErrorDialog(SettingsActivity.this, getString(R.string.error_password_does_not_match));
                return;
            }
        }
        EditText startEditText = (EditText) findViewById(R.id.dhcp_start_edit_text);
        EditText endEditText = (EditText) findViewById(R.id.dhcp_end_edit_text);
        if (TextUtils.isEmpty(ipEditText.getText()) && TextUtils.isEmpty(startEditText.getText()) && TextUtils.isEmpty(endEditText.getText())) {
            if (!TextUtils.isEmpty(newPasswordEditText.getText())) {
                sendChangePassword();
            }
        } else {
            // Any filled LAN field goes through the confirmation dialog, which also sends the
            // password, so the password is not sent from here.
            changeLanSettings();
        }
    }

    /**
     * Sends the typed password. On success it closes the screen only when all LAN fields are
     * blank; otherwise the LAN save flow finishes the screen after its delay. Failures show the
     * server message or the Volley error.
     */
    private void sendChangePassword() {
        NetworkManager.getInstance().setPassword(newPasswordEditText.getText().toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                BaseResponse baseResponse = new Gson().fromJson(response.toString(), BaseResponse.class);
                if (baseResponse.isSuccessResponse()) {
                    EditText startEditText = (EditText) findViewById(R.id.dhcp_start_edit_text);
                    EditText endEditText = (EditText) findViewById(R.id.dhcp_end_edit_text);
                    if (TextUtils.isEmpty(ipEditText.getText()) && TextUtils.isEmpty(startEditText.getText()) && TextUtils.isEmpty(endEditText.getText())) {
                        finish();
                    }
                } else {
                    Utils.showErrorDialog(SettingsActivity.this, baseResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showErrorDialog(SettingsActivity.this, error.getLocalizedMessage());
            }
        });
    }

    private void changeLanSettings() {
        // Confirmation warns that the connection will drop; only OK sends anything.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_reconnect_title)
                .setMessage(R.string.dialog_reconnect_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        EditText startEditText = (EditText) findViewById(R.id.dhcp_start_edit_text);
                        EditText endEditText = (EditText) findViewById(R.id.dhcp_end_edit_text);
                        // Fails only when the config is missing and a blank field needs a
                        // fallback: IP typed with start and end blank and no config gives the
                        // error, while all three fields typed proceeds without the config.
                        if ((lanConfigResponse == null || lanConfigResponse.getData() == null) && (TextUtils.isEmpty(ipEditText.getText())
                                || TextUtils.isEmpty(startEditText.getText()) || TextUtils.isEmpty(endEditText.getText()))) {
                            Utils.showErrorDialog(SettingsActivity.this, getString(R.string.error_lan_config_not_loaded));
                            return;
                        }
                        String ip = TextUtils.isEmpty(ipEditText.getText()) ? lanConfigResponse.getData().getBbip() : ipEditText.getText().toString();
                        String start = TextUtils.isEmpty(startEditText.getText()) ? lanConfigResponse.getData().getStart() : startEditText.getText().toString();
                        String end = TextUtils.isEmpty(endEditText.getText()) ? lanConfigResponse.getData().getEnd() : endEditText.getText().toString();
                        // The LAN request and the password request below start back to back
                        // without waiting, so their replies can arrive in either order.
                        NetworkManager.getInstance().saveLanConfig(ip, start, end, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                BaseResponse baseResponse = new Gson().fromJson(response, BaseResponse.class);
                                if (baseResponse.isSuccessResponse()) {
                                    dialogInterface.dismiss();
                                    // The delay lets the router apply the new settings before the
                                    // phone drops and rejoins Wi-Fi.
                                    progressView.setVisibility(View.VISIBLE);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                            // Reconnect is only asked for when the disconnect call
                                            // reports success; either way the screen finishes.
                                            if (wifiManager.disconnect()) {
                                                wifiManager.reconnect();
                                            }
                                            progressView.setVisibility(View.GONE);
                                            // Set before finish so the caller receives
                                            // RECONNECT_TO_WIFI.
                                            setResult(RECONNECT_TO_WIFI);
                                            finish();
                                        }
                                    }, 1500);
                                } else {
                                    Utils.showErrorDialog(SettingsActivity.this, baseResponse.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Utils.showErrorDialog(SettingsActivity.this, error.getLocalizedMessage());
                            }
                        });
                        // Sent even if the LAN request later fails; its own success handler does
                        // not finish the screen here because at least one LAN field is filled.
                        if (!TextUtils.isEmpty(newPasswordEditText.getText())) {
                            sendChangePassword();
                        }
                    }
                })
                .setNegativeButton(R.string.restart_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
    }

    /**
     * Shown after a successful reset. OK cycles Wi-Fi and finishes with the RESET_TO_DEFAULTS
     * result already set; cancel leaves the screen open.
     */
    private void presentWifiReconnectDialog() {
        final AlertDialog reconnectDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_reconnect_title)
                .setMessage(R.string.dialog_reconnect_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager.disconnect()) {
                            wifiManager.reconnect();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.restart_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        reconnectDialog.show();
        reconnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
        reconnectDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
    }

}
