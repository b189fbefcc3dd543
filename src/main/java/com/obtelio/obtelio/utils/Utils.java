package com.obtelio.obtelio.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class Utils {

    /**
     * Shows the message in a dialog with a single OK button.
     */
    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
