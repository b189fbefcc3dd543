/*
 * Reacts to every broadcast it receives the same way, without checking the action. If the Wi-Fi
 * radio is enabled, it asks the shared NetworkManager to refresh its base URL; otherwise it only
 * logs under the MainActivity tag.
 */
package com.obtelio.obtelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obtelio.obtelio.activities.MainActivity;
import com.obtelio.obtelio.network.NetworkManager;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled())
            NetworkManager.getInstance().refreshBaseURL();
        else
            Log.i(MainActivity.class.getSimpleName(), "Wi-Fi is not connected");
    }

}
