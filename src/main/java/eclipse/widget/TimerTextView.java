/*
 * Shows an elapsed-time counter driven by a Runnable that reposts itself on the view's message
 * queue. startTimer records the start and runs the first tick. Each tick formats the time and
 * schedules the next one; stopTimer clears the flag and any pending tick.
 */
package eclipse.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView showing the time elapsed since startTimer as "HH:mm:ss", updated each second until
 * stopTimer; the last value stays shown.
 */
public class TimerTextView extends TextView {
    private long startTime;
    /**
     * Checked first in tick, so a tick already taken off the queue does nothing after stopTimer.
     */
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // Whole seconds by integer division; 3725 s shows as 01:02:05, and past 99 hours the
            // first field widens.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
            // Aligns the next tick to the next whole second: at 250 ms past one, the delay is 750
            // ms.
            postDelayed(this, 1000 - (SystemClock.elapsedRealtime() - startTime) % 1000);
        }
    };

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts counting again from zero.
     */
    public void startTimer() {
        // Drops any pending tick so a restart does not leave two chains posting.
        removeCallbacks(tick);
        startTime = SystemClock.elapsedRealtime();
        running = true;
        tick.run();
    }

    public void stopTimer() {
        running = false;
        removeCallbacks(tick);
    }
}
