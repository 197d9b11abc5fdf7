package com.ixretra.gofree.track.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public final class DialogUtils {
    private DialogUtils() {
    }

    /** Shows an alert with an OK button; callback hears when it closes. */
    public static void showAlert(Context context, int titleRes, int messageRes, DialogCallback callback) {
        // The OK button has no listener of its own. Every dismissal, by button, back or outside
        // tap, reaches callback, which must not be null.
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> callback.onDismiss())
                .show();
    }
}
