/*
 * Wraps a view in a FrameLayout that observes every touch before passing it on unchanged, and
 * reports to the Context it was built with. A down event records its time and calls the down
 * listener. An up event calls the up listener and then, if more than Constants.SCROLL_TIME ms have
 * passed since the last down, the scroll listener. The constructor casts the context to all three
 * listener interfaces, so the context must implement each of them.
 */
package com.alnorio.cabs9211.Views;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alnorio.cabs9211.Utils.Constants;

public class TouchableWrapper extends FrameLayout {
    String TAG = "TouchableWrapper";
    private UpdateMapAfterScroll updateMapAfterScroll;
    private UpdateMapAfterActionDown updateMapAfterActionDown;
    private UpdateMapAfterActionUp updateMapAfterActionUp;
    /**
     * Stays 0 until the first down, so an up with no earlier down is timed from boot and counts as
     * a scroll.
     */
    private long lastTouched = 0;

    public TouchableWrapper(Context context) {
        super(context);
        try {
            this.updateMapAfterScroll = (UpdateMapAfterScroll) context;
            this.updateMapAfterActionDown = (UpdateMapAfterActionDown) context;
            this.updateMapAfterActionUp  = (UpdateMapAfterActionUp) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TouchActionDown");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // getAction is compared whole, so moves and secondary-finger pointer events fall to
        // default and only pass through.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                if (updateMapAfterActionDown != null) {
                    Log.e(TAG, "Action Down Detected");
                    updateMapAfterActionDown.onUpdateMapAfterActionDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (updateMapAfterActionUp != null) {
                    Log.e(TAG, "Action Down Detected");
                    // The up listener runs before the scroll check, so on a long touch both fire
                    // in that order.
                    updateMapAfterActionUp.onUpdateMapAfterActionUp();
                }
                // A touch held longer than 100 ms is treated as a scroll
                long currentTime = SystemClock.uptimeMillis();
                // A down at 5000 and an up at 5250 give 250, which fires the scroll listener
                // whenever SCROLL_TIME is below 250; an exact match does not fire.
                if (currentTime - lastTouched > Constants.SCROLL_TIME) {
                    if (updateMapAfterScroll != null) {
                        Log.e(TAG, "Scroll Detected.");
                        updateMapAfterScroll.onUpdateMapAfterScroll();
                    } else {
                        Log.e(TAG, "updateMapAfterUserInteraction is null");
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
        // The wrapper never consumes events itself; returning super's result lets the children
        // handle the gesture.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only the scroll listener can be swapped after construction; passing null disables it and
     * leads to the else log.
     */
    public void setUpdateMapAfterScroll(UpdateMapAfterScroll updateMapAfterUserInteraction ) {
        this.updateMapAfterScroll = updateMapAfterUserInteraction ;
    }

    public interface UpdateMapAfterActionDown {
        public void onUpdateMapAfterActionDown();
    }

    public interface UpdateMapAfterScroll {
        public void onUpdateMapAfterScroll();
    }

    public interface UpdateMapAfterActionUp {
        public void onUpdateMapAfterActionUp();
    }


}
