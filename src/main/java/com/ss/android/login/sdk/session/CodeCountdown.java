package com.ss.android.login.sdk.session;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down the seconds until an SMS code may be sent again. It ticks on the main thread at once
 * and then every second; at 0 it ticks once more with 0 and stops.
 */
public class CodeCountdown {
    public interface CountdownListener {
        void onTick(long remainingSeconds);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CountdownListener listener;
    private long sentTime;
    private int countdownSeconds;

    private final Runnable tick = new Runnable() {
        public void run() {
            // Worked out from sentTime rather than by counting ticks, so a late post or a restart
            // still shows the true time left: sent 25 s ago with 60 gives 35.
            long remaining = countdownSeconds - (System.currentTimeMillis() - sentTime) / 1000;
            if (remaining > 0) {
                listener.onTick(remaining);
                handler.postDelayed(this, 1000);
            } else {
                listener.onTick(0);
            }
        }
    };

    public CodeCountdown(long sentTime, int countdownSeconds, CountdownListener listener) {
        this.sentTime = sentTime;
        this.countdownSeconds = countdownSeconds;
        this.listener = listener;
    }

    public void start() {
        // Drops any pending tick first, so repeated starts never run two chains at once.
        stop();
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void update(long sentTime, int countdownSeconds) {
        this.sentTime = sentTime;
        this.countdownSeconds = countdownSeconds;
        start();
    }
}
