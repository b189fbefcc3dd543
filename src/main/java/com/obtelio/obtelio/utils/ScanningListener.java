/*
 * Callback contract through which a scan reports status text, restart requests and its final
 * connections list.
 */
package com.obtelio.obtelio.utils;

import com.obtelio.obtelio.models.ConnectionsList;

public interface ScanningListener {
    public void onChangedStatus(String status);
    public void onRestartIssued();
    public void onScanComplete(ConnectionsList connectionsList);
}
