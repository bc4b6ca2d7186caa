/*
 * Maps touches on a view to swipe callbacks. onTouch records where each touch went down and feeds
 * every event to a GestureDetector. It returns the view's own onTouchEvent result, so normal view
 * handling continues. The inner listener sorts flings into the four onSwipe hooks, which are empty
 * here for a subclass to override.
 */
package com.calsatra.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * Position of the latest ACTION_DOWN in view pixels, truncated to int; moves and ups leave it
     * unchanged.
     */
    public int lastX = 0, lastY = 0;

    public GestureTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    // 터치 시작 좌표 저장 후 제스처 처리
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        gestureDetector.onTouchEvent(event);
        return v.onTouchEvent(event);
    }

    // 제스쳐 리스너
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // 플링 이벤트 처리
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis; distance and speed must both exceed 100
                // (pixels, pixels per second). Example: dx = -150, dy = 40, velocityX = -800 calls
                // onSwipeLeft and returns true.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    // 우측으로 플링
    public void onSwipeRight() {
    }

    // 좌측으로 플링
    public void onSwipeLeft() {
    }

    // 위로 플링
    public void onSwipeUp() {
    }

    // 아래로 플링
    public void onSwipeDown() {
    }
}
