package com.obtelio.obtelio;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's Wi-Fi: this machine (127.0.0.1) is the gateway until a test sets other DhcpInfo.
 */
@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected DhcpInfo getDhcpInfo() {
        if (super.getDhcpInfo() == null) {
            DhcpInfo info = new DhcpInfo();
            info.gateway = 0x0100007f;
            setDhcpInfo(info);
        }
        return super.getDhcpInfo();
    }
}
