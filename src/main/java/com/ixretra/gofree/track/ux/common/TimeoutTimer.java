package com.ixretra.gofree.track.ux.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back with its name on the main thread once the given number of seconds has passed,
 * unless cancelled first.
 */
public class TimeoutTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;

    public TimeoutTimer(int seconds, String name, Callback callback) {
        timeout = () -> callback.onTimeout(name);
        // The timer starts on construction. seconds is widened to long before multiplying, so
        // large values do not overflow.
        handler.postDelayed(timeout, seconds * 1000L);
    }

    public void cancel() {
        // Does nothing once the callback has already run.
        handler.removeCallbacks(timeout);
    }

    public interface Callback {
        void onTimeout(String name);
    }
}
