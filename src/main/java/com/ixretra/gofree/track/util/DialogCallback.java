package com.ixretra.gofree.track.util;

public interface DialogCallback {
    /**
     * Called once the dialog closes, however it was closed.
     */
    void onDismiss();
}
