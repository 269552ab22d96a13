/*
 * A touch listener that feeds raw touches to a `GestureDetector` and turns recognised gestures
 * into swipe, click, double-click and long-press callbacks. Those callbacks are empty and meant to
 * be overridden. `onTouch` records the touched view in the inner listener before each event, so
 * every callback reports the view the gesture happened on.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GDSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private final GestureListener gestureListener = new GestureListener();

    public enum GDSwipeDirection {right, left, down, up}

    public GDSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        boolean ret = false;
        if (gestureDetector != null) {
            gestureListener.lastTouchOnView = view;
            gestureDetector.onTouchEvent(motionEvent);
            ret = true;
        }
        return ret;
    }

    public void onSwipe(GDSwipeDirection direction){

    }
    public void onClick(View source){

    }
    public void onDoubleClick(View source){

    }
    public void onLongPressed(View source){

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance is in pixels; velocity is in pixels per second, as `GestureDetector` reports
         * it.
         */
        private static final int SWIPE_THRESHOLD = 75;
        private static final int SWIPE_VELOCITY_THRESHOLD = 30;
        public View lastTouchOnView = null;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            onClick(lastTouchOnView);
            return super.onSingleTapConfirmed(ev);
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            onDoubleClick(lastTouchOnView);
            return super.onDoubleTap(ev);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressed(lastTouchOnView);
            super.onLongPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean ret = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction. For example, a move of -120 in x and 40
                // in y at x-speed -500 becomes a left swipe, because 120 > 75 and 500 > 30. A move
                // failing either threshold calls nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipe(GDSwipeDirection.right);
                        } else {
                            onSwipe(GDSwipeDirection.left);
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipe(GDSwipeDirection.down);
                        } else {
                            onSwipe(GDSwipeDirection.up);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return ret;
        }

    }

}
