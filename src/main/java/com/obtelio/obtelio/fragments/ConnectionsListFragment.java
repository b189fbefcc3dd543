/*
 * Shows the scanned Wi-Fi networks and lets the user connect to, save or forget one through a
 * dialog. The host activity feeds in scan results and status text through the ScanningListener
 * callbacks. The activity must also implement ConnectionChangeListener and is told when a request
 * starts and when connections have changed. A tap on a row picks a dialog by the item's state, and
 * the dialog's buttons call addConnection, connect or forgetConnection. Each sends its request
 * through NetworkManager and reads the JSON reply with Gson.
 */
package com.obtelio.obtelio.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obtelio.obtelio.R;
import com.obtelio.obtelio.adapters.ConnectionsListAdapter;
import com.obtelio.obtelio.models.BaseResponse;
import com.obtelio.obtelio.models.ConnectionItem;
import com.obtelio.obtelio.models.ConnectionsList;
import com.obtelio.obtelio.network.NetworkManager;
import com.obtelio.obtelio.utils.ScanningListener;
import com.obtelio.obtelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConnectionsListFragment extends BaseFragment implements ScanningListener {

    private ListView connectionsListView;
    private ConnectionsListAdapter adapter;
    private TextView pressScanLabel;
    /**
     * The host activity, set in onActivityCreated. Request replies and delayed refreshes all go
     * through it, so it must be set before any dialog button is used.
     */
    private ConnectionChangeListener listener;
    /**
     * Progress text shown while scanning, connecting or restarting, and hidden when a scan result
     * or request reply arrives.
     */
    private TextView statusLabel;

    @Override
    protected int getContainerLayout() {
        return R.layout.fragment_connections_list;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pressScanLabel = (TextView) view.findViewById(R.id.press_scan_label);
        // The prompt starts green; onScanComplete turns it red with an error message when no list
        // comes back.
        pressScanLabel.setTextColor(Color.GREEN);

        statusLabel = (TextView) view.findViewById(R.id.status_label);
        // Visible from the start, so status text shows until the first scan result hides it.
        statusLabel.setVisibility(View.VISIBLE);

        // Starts empty; scan results are later copied into this same list by the adapter.
        List<ConnectionItem> data = new ArrayList<>();
        adapter = new ConnectionsListAdapter(getContext(), data);
        connectionsListView = (ListView) view.findViewById(R.id.wifi_connections_list);
        connectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads the adapter's item at the tapped position, which after sorting matches the
                // row shown.
                handleConnectionItemClick(adapter.getItem(position));
            }
        });
        connectionsListView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement ConnectionChangeListener, or this cast throws
        // ClassCastException.
        listener = (ConnectionChangeListener) getActivity();
    }

    private void populateData(List<ConnectionItem> data) {
        // Replaces the adapter's rows with the scan's items and re-sorts them.
        adapter.notifyDataSetChanged(data);
    }

    private void handleConnectionItemClick(final ConnectionItem connectionItem) {
        // Chooses among three dialogs by state. A connected item can only be forgotten. An item
        // with a fail reason or saved settings can be connected or forgotten. Any other item is
        // offered as a new connection to save.
        if (connectionItem.isConnected()) {
            showForgetConnectionAlert(connectionItem);
        } else if (connectionItem.getAp().getFailReason() != null || connectionItem.getSettings() != null) {
            showSavedConnectionAlert(connectionItem);
        } else {
            showAddConnectionAlert(connectionItem);
        }
    }

    private void showForgetConnectionAlert(final ConnectionItem item) {
        LayoutInflater li = getActivity().getLayoutInflater();
        // Uses the same dialog layout as the other alerts, with the password section hidden and
        // the status fixed to the connected text.
        View dialogLayout = li.inflate(R.layout.dialog_connection, null);

        dialogLayout.findViewById(R.id.password_section).setVisibility(View.GONE);

        TextView connectionName = (TextView) dialogLayout.findViewById(R.id.connection_name);
        connectionName.setText(item.getConnectionName());

        TextView connectionStatus = (TextView) dialogLayout.findViewById(R.id.connection_status);
        connectionStatus.setText(getString(R.string.connected));

        TextView connectionSecurity = (TextView) dialogLayout.findViewById(R.id.connection_security);
        connectionSecurity.setText(item.getPrivacy());

        // Not cancelable, so the dialog closes only through its buttons; Forget sends the delete
        // request before dismissing.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(dialogLayout)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.forget), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        forgetConnection(item);
                        dialogInterface.dismiss();
                    }
                }).create();
        alertDialog.show();
        // Button sizes are set after show(), because an AlertDialog's buttons are only available
        // once it has been shown.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
    }

    private void showSavedConnectionAlert(final ConnectionItem item) {
        LayoutInflater li = getActivity().getLayoutInflater();
        View dialogLayout = li.inflate(R.layout.dialog_connection, null);

        TextView connectionName = (TextView) dialogLayout.findViewById(R.id.connection_name);
        connectionName.setText(item.getConnectionName());

        // A saved network shows no status line and asks for no password, so those views are
        // hidden.
        dialogLayout.findViewById(R.id.connection_status_label).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.connection_status).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.password_section).setVisibility(View.GONE);

        TextView connectionSecurity = (TextView) dialogLayout.findViewById(R.id.connection_security);
        connectionSecurity.setText(item.getPrivacy());

        // Places Forget on the negative slot and Cancel on the neutral slot. Connect, on the
        // positive slot, joins by SSID without sending a password.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(dialogLayout)
                .setNegativeButton(getString(R.string.forget), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        forgetConnection(item);
                        dialogInterface.dismiss();
                    }
                })
                .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.connect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        connect(item);
                        dialogInterface.dismiss();
                    }
                }).create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(20);
    }

    private void showAddConnectionAlert(final ConnectionItem item) {
        // Privacy other than "none", in any case, picks the password dialog over the simpler one;
        // for example "WPA2" asks for a password and "None" does not.
        boolean secured = false;
        if (!item.getPrivacy().toLowerCase().equals("none")) {
            secured = true;
        }
        if (secured) {
            LayoutInflater li = getActivity().getLayoutInflater();
            View dialogLayout = li.inflate(R.layout.dialog_connection, null);

            TextView connectionName = (TextView) dialogLayout.findViewById(R.id.connection_name);
            connectionName.setText(item.getConnectionName());

            dialogLayout.findViewById(R.id.connection_status_label).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.connection_status).setVisibility(View.GONE);

            TextView connectionSecurity = (TextView) dialogLayout.findViewById(R.id.connection_security);
            connectionSecurity.setText(item.getPrivacy());

            final EditText passwordEditText = (EditText) dialogLayout.findViewById(R.id.password_edit_text);
            passwordEditText.setHint(getString(R.string.password));

            CheckBox showPasswordCheckBox = (CheckBox) dialogLayout.findViewById(R.id.show_password_check_box);
            // Switches between a visible and a masked password field, then moves the cursor back
            // to the end of the typed text.
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    passwordEditText.setSelection(passwordEditText.getText().length());
                }
            });

            // On Save the dialog closes first, and then the typed password is sent.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(dialogLayout)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            String passwordValue = passwordEditText.getText().toString();
                            addConnection(item, passwordValue);
                            // Three seconds after Save, the activity is told the connections
                            // changed whatever the request's outcome, in addition to the call made
                            // from a successful reply in addConnection. The Handler is created
                            // inside the click callback on the main thread, so the delayed call
                            // runs there too.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onConnectionChanged();
                                }
                            }, 3000);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            // Asks for the soft keyboard once the dialog is on screen, so the password can be
            // typed straight away.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
        } else {
            LayoutInflater li = getActivity().getLayoutInflater();
            // Open networks use a layout without a password field and send an empty password on
            // Save.
            View dialogLayout = li.inflate(R.layout.dialog_no_password_connection, null);

            TextView connectionName = (TextView) dialogLayout.findViewById(R.id.connection_name);
            connectionName.setText(item.getConnectionName());

            dialogLayout.findViewById(R.id.connection_status_label).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.connection_status).setVisibility(View.GONE);

            TextView connectionSecurity = (TextView) dialogLayout.findViewById(R.id.connection_security);
            connectionSecurity.setText(item.getPrivacy());

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(dialogLayout)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            addConnection(item, "");
                            // Makes the same delayed refresh as the password path, three seconds
                            // after Save.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onConnectionChanged();
                                }
                            }, 3000);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
        }
    }

    /**
     * Marks the row as connecting before sending the request. The status label shows the
     * connecting text, the activity hears onConnectionStarted, and the refresh redraws the row as
     * "Connecting..." and re-sorts. The reply clears the flag and hides the label. A successful
     * BaseResponse triggers onConnectionChanged, while a failed one or a network error shows an
     * error dialog with the server or Volley message.
     */
    private void addConnection(final ConnectionItem connectionItem, String password) {
        onChangedStatus(getString(R.string.status_connecting));
        listener.onConnectionStarted();
        connectionItem.setConnecting(true);
        adapter.notifyDataSetChanged();
        NetworkManager.getInstance().addConnection(connectionItem.getAp().getSsid(), password, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        connectionItem.setConnecting(false);
                        statusLabel.setVisibility(View.GONE);
                        // The reply JSON is re-parsed into BaseResponse to read its success flag
                        // and message.
                        BaseResponse baseResponse = new Gson().fromJson(response.toString(), BaseResponse.class);
                        if (baseResponse.isSuccessResponse()) {
                            listener.onConnectionChanged();
                        } else {
                            Utils.showErrorDialog(getActivity(), baseResponse.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        connectionItem.setConnecting(false);
                        statusLabel.setVisibility(View.GONE);
                        Utils.showErrorDialog(getActivity(), error.getLocalizedMessage());
                    }
                });
    }

    /**
     * Follows the same sequence as addConnection, but joins a saved network by SSID alone, with no
     * password.
     */
    private void connect(final ConnectionItem connectionItem) {
        onChangedStatus(getString(R.string.status_connecting));
        listener.onConnectionStarted();
        connectionItem.setConnecting(true);
        adapter.notifyDataSetChanged();
        NetworkManager.getInstance().connect(connectionItem.getAp().getSsid(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                connectionItem.setConnecting(false);
                statusLabel.setVisibility(View.GONE);
                BaseResponse baseResponse = new Gson().fromJson(response.toString(), BaseResponse.class);
                if (baseResponse.isSuccessResponse()) {
                    listener.onConnectionChanged();
                } else {
                    Utils.showErrorDialog(getActivity(), baseResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                connectionItem.setConnecting(false);
                statusLabel.setVisibility(View.GONE);
                Utils.showErrorDialog(getActivity(), error.getLocalizedMessage());
            }
        });
    }

    /**
     * Sends the delete request without touching the status label or the row's connecting flag;
     * only a successful reply tells the activity the connections changed.
     */
    private void forgetConnection(final ConnectionItem connectionItem) {
        NetworkManager.getInstance().deleteConnection(connectionItem.getAp().getSsid(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        BaseResponse baseResponse = new Gson().fromJson(response.toString(), BaseResponse.class);
                        if (baseResponse.isSuccessResponse())
                            listener.onConnectionChanged();
                        else
                            Utils.showErrorDialog(getActivity(), baseResponse.getMessage());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showErrorDialog(getActivity(), error.getLocalizedMessage());
                    }
                });
    }

    @Override
    public void onScanComplete(ConnectionsList connectionsList) {
        // Any scan result, including null, hides the status text.
        statusLabel.setVisibility(View.GONE);
        // A null list is shown as the bridge being unavailable, in red, and every row is removed.
        if (connectionsList == null) {
            pressScanLabel.setVisibility(View.VISIBLE);
            pressScanLabel.setTextColor(Color.RED);
            pressScanLabel.setText("WI-FI BRIDGE IS NOT AVAILABLE");
            adapter.clear();
            adapter.notifyDataSetChanged();
        } else {
            // Swaps the prompt for the list only while the prompt is showing, so later scans leave
            // visibility alone.
            if (pressScanLabel.getVisibility() == View.VISIBLE) {
                pressScanLabel.setVisibility(View.GONE);
                connectionsListView.setVisibility(View.VISIBLE);
            }
            populateData(connectionsList.getConnections());
        }
    }

    @Override
    public void onChangedStatus(String status) {
        // Called through ScanningListener and by addConnection and connect. The label stays
        // visible until a scan result or request reply hides it.
        statusLabel.setText(status);
        statusLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRestartIssued() {
        // A restart empties the list and shows the restarting status until the next scan result
        // arrives.
        adapter.clear();
        adapter.notifyDataSetChanged();
        statusLabel.setText(R.string.status_restarting);
        statusLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by the host activity. onConnectionStarted comes before a connect or add request.
     * onConnectionChanged comes after a successful reply and three seconds after a Save tap.
     */
    public interface ConnectionChangeListener {
        void onConnectionChanged();

        void onConnectionStarted();
    }
}
