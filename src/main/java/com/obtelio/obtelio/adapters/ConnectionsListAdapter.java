/*
 * Backs the list of Wi-Fi connections: it holds the rows in one list shared with ArrayAdapter and
 * renders each row with a name, a status line and a signal icon. Callers either pass a fresh list
 * to notifyDataSetChanged(List), which replaces the contents, or change items in place and call
 * notifyDataSetChanged(). Both paths re-sort before the views refresh. getView recycles rows
 * through a ViewHolder kept in the row's tag, then setupView picks colours and text from the
 * item's state, and getSignalStrengthImage picks the icon.
 */
package com.obtelio.obtelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtelio.obtelio.R;
import com.obtelio.obtelio.models.ConnectionItem;

import java.util.Collections;
import java.util.List;

public class ConnectionsListAdapter extends ArrayAdapter<ConnectionItem> {

    private final int resourceId;
    /**
     * The very list given to the superclass, so clearing or filling it here changes what the
     * adapter shows without building a new adapter.
     */
    private final List<ConnectionItem> data;

    public ConnectionsListAdapter(Context context, List<ConnectionItem> data) {
        super(context, R.layout.list_item_connections, data);
        this.resourceId = R.layout.list_item_connections;
        this.data = data;
    }

    /**
     * Replaces the rows with the given ones, then sorts and refreshes. The argument has to be a
     * different list from the one held here, because the held list is cleared first and an alias
     * of it would come out empty.
     */
    public void notifyDataSetChanged(List<ConnectionItem> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting here means every refresh reorders rows by ConnectionItem's natural order,
        // including a refresh made after a single item changes state.
        Collections.sort(data);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only freshly inflated rows look up their child views; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.connectionNameTextView = (TextView) convertView.findViewById(R.id
                    .connection_name_text);
            viewHolder.connectionStatusTextView = (TextView) convertView.findViewById(R.id
                    .connection_status_text);
            viewHolder.connectionStatusImageView = (ImageView) convertView.findViewById(R.id
                    .connection_status_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setupView(viewHolder, position);
        return convertView;
    }

    private void setupView(ViewHolder viewHolder, int position) {
        ConnectionItem connectionItem = getItem(position);
        // A row counts as connected or failed only when it has an access point, whose connected
        // code is compared with "C" or "F".
        boolean connected = false;
        if (connectionItem.getAp() != null && connectionItem.getAp().getConnected().equals("C")) {
            connected = true;
        }
        boolean failedToConnect = false;
        if (connectionItem.getAp() != null && connectionItem.getAp().getConnected().equals("F")) {
            failedToConnect = true;
        }
        viewHolder.connectionNameTextView.setText(connectionItem.getConnectionName());
        // The branches are checked in order, so a connecting item shows "Connecting..." even when
        // its access point still reports connected or failed.
        if (connectionItem.isConnecting()) {
            viewHolder.connectionNameTextView.setTextColor(getContext().getResources().getColor(android.R.color.white));
            viewHolder.connectionStatusTextView.setText("Connecting...");
            viewHolder.connectionStatusTextView.setTextColor(getContext().getResources().getColor(android.R.color.white));
        } else if (connected) {
            viewHolder.connectionNameTextView.setTextColor(getContext().getResources().getColor(R.color.connected_wifi_color));
            viewHolder.connectionStatusTextView.setText(getContext().getString(R.string.connected));
            viewHolder.connectionStatusTextView.setTextColor(getContext().getResources().getColor(R.color.green_text_color));
        } else if (failedToConnect) {
            viewHolder.connectionNameTextView.setTextColor(getContext().getResources().getColor(android.R.color.white));
            viewHolder.connectionStatusTextView.setText(getContext().getString(R.string.failed_to_connect));
            viewHolder.connectionStatusTextView.setTextColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
        } else {
            viewHolder.connectionNameTextView.setTextColor(getContext().getResources().getColor(android.R.color.white));
            // An item with a fail reason or saved settings is shown as saved: privacy "WPA2" reads
            // "WPA2" for a new network and "Saved, WPA2" for a saved one.
            viewHolder.connectionStatusTextView.setText(connectionItem.getAp().getFailReason() == null && connectionItem.getSettings() == null ? connectionItem.getPrivacy() :
                    String.format("%s, %s", "Saved", connectionItem.getPrivacy()));
            viewHolder.connectionStatusTextView.setTextColor(getContext().getResources().getColor(android.R.color.white));
        }
        int signalImageResourceId = getSignalStrengthImage(connectionItem);
        viewHolder.connectionStatusImageView.setBackgroundResource(signalImageResourceId);
    }

    private int getSignalStrengthImage(ConnectionItem connectionItem) {
        // Without an access point the strength is taken as 0, the lowest icon.
        int thisStrength = connectionItem.getAp() == null ? 0 : connectionItem.getAp().getSignalStrength();
        boolean secured = false;
        // Anything other than "none", in any letter case, counts as secured and selects the secure
        // icon set. So "NONE" picks ic_signal_N, while "WPA2" picks ic_secure_signal_N.
        if (!connectionItem.getPrivacy().toLowerCase().equals("none")) {
            secured = true;
        }
        int signalImageResourceId = 0;
        // Strengths 0 to 5 each map to one icon. Any other value leaves the id at 0, which
        // setBackgroundResource treats as removing the background. For example, strength 3 with
        // privacy "WPA2" gives ic_secure_signal_3.
        switch (thisStrength) {
            case 0: {
                if (secured) {
                    signalImageResourceId = R.drawable.ic_secure_signal_0;
                } else {
                    signalImageResourceId = R.drawable.ic_signal_0;
                }
                break;
            }
            case 1: {
                if (secured) {
                    signalImageResourceId = R.drawable.ic_secure_signal_1;
                } else {
                    signalImageResourceId = R.drawable.ic_signal_1;
                }
                break;
            }
            case 2: {
                if (secured) {
                    signalImageResourceId = R.drawable.ic_secure_signal_2;
                } else {
                    signalImageResourceId = R.drawable.ic_signal_2;
                }
                break;
            }
            case 3: {
                if (secured) {
                    signalImageResourceId = R.drawable.ic_secure_signal_3;
                } else {
                    signalImageResourceId = R.drawable.ic_signal_3;
                }
                break;
            }
            case 4: {
                if (secured) {
                    signalImageResourceId = R.drawable.ic_secure_signal_4;
                } else {
                    signalImageResourceId = R.drawable.ic_signal_4;
                }
                break;
            }
            case 5: {
                if (secured) {
                    signalImageResourceId = R.drawable.ic_secure_signal_5;
                } else {
                    signalImageResourceId = R.drawable.ic_signal_5;
                }
                break;
            }
        }
        return signalImageResourceId;
    }

    /**
     * Caches a row's three child views so findViewById runs once per inflated row rather than on
     * every bind.
     */
    static class ViewHolder {
        private TextView connectionNameTextView;
        private TextView connectionStatusTextView;
        private ImageView connectionStatusImageView;
    }
}
