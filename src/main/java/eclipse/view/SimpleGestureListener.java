/*
 * Turns gesture callbacks from a GestureDetector into messages for optional Handlers, and logs
 * each tap, long press, double tap and fling. A single tap, long press or double tap sends a
 * message whose Bundle holds a copy of the event under "e". A fling sends copies under "e1" and
 * "e2", then tests the same fling against distance and speed limits and may send an empty message
 * to the left or right swipe Handler. A Handler left null means that gesture is only logged.
 */
package eclipse.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import eclipse.Util;

public class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Set these before gestures arrive; each message is handled later on its Handler's Looper
     * thread, not inside the detector callback.
     */
    public Handler DoubleTapHandler = null;
    public Handler FlingHandler = null;
    public Handler LongPressHandler = null;
    public Handler SingleTapHandler = null;
    public Handler SwipeLeftHandler = null;
    public Handler SwipeRightHandler = null;

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Util.log("onSingleTapUp");
        Util.log(String.format("X:%f Y:%f", e.getX(), e.getY()));
        Util.log(String.format("RawX:%f RawY:%f", e.getRawX(), e.getRawY()));
        if (SingleTapHandler != null) {
            Message message = SingleTapHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putParcelable("e", MotionEvent.obtain(e)); // a copy: the detector recycles e after this call
            message.setData(bundle);
            SingleTapHandler.sendMessage(message);
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Util.log("onLongPress");
        Util.log(String.format("X:%f Y:%f", e.getX(), e.getY()));
        Util.log(String.format("RawX:%f RawY:%f", e.getRawX(), e.getRawY()));
        if (LongPressHandler != null) {
            Message message = LongPressHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putParcelable("e", MotionEvent.obtain(e)); // a copy: the detector recycles e after this call
            message.setData(bundle);
            LongPressHandler.sendMessage(message);
        }
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Util.log("onDoubleTap");
        Util.log(String.format("X:%f Y:%f", e.getX(), e.getY()));
        Util.log(String.format("RawX:%f RawY:%f", e.getRawX(), e.getRawY()));
        if (DoubleTapHandler != null) {
            Message message = DoubleTapHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putParcelable("e", MotionEvent.obtain(e)); // a copy: the detector recycles e after this call
            message.setData(bundle);
            DoubleTapHandler.sendMessage(message);
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }

    /**
     * Swipe limits: horizontal travel in pixels, largest allowed vertical drift in pixels, and
     * horizontal speed in pixels per second as GestureDetector reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Util.log("onFling");
        if (FlingHandler != null) {
            Message message = FlingHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putParcelable("e1", e1 == null ? null : MotionEvent.obtain(e1)); // copies: both are recycled after this call
            bundle.putParcelable("e2", MotionEvent.obtain(e2));
            message.setData(bundle);
            FlingHandler.sendMessage(message);
        }
        try {
            // If e1 is null, getY throws, the empty catch swallows it and no swipe is reported;
            // the fling message above has already gone out with a null "e1".
            float diffAbs = Math.abs(e1.getY() - e2.getY());
            float diff = e1.getX() - e2.getX();
            // Too much vertical drift ends the method here with false, so the default result is
            // skipped and neither swipe Handler is told.
            if (diffAbs > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            // Left swipe
            if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Util.log("onSwipeLeft");
                if (SwipeLeftHandler != null) {
                    // Swipe messages carry no data, only what 0.
                    SwipeLeftHandler.sendEmptyMessage(0);
                }
            } // Right swipe
            else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                Util.log("onSwipeRight");
                if (SwipeRightHandler != null) {
                    SwipeRightHandler.sendEmptyMessage(0);
                }
            }
        } catch (Exception e) {
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
