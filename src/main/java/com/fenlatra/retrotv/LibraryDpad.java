/*
 * Turns joystick hat and stick motion into single D-pad key codes, one step per new direction on
 * each input device. heldByDevice remembers the last direction per device. directKeyDown must be
 * called on real D-pad key presses, so that motion coming within 250 ms of one produces no extra
 * step.
 */
package com.fenlatra.retrotv;

import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class LibraryDpad {
    private static final long KEY_PRIORITY_MS = 250;

    private final SparseIntArray heldByDevice = new SparseIntArray();
    private long preferKeysUntil;

    void directKeyDown(long eventTime) { preferKeysUntil = eventTime + KEY_PRIORITY_MS; }

    // Movement advances once each time the held analog direction changes.
    int motionStep(MotionEvent event) {
        int deviceId = event.getDeviceId();
        int previous = heldByDevice.get(deviceId);
        int current = direction(event, previous);
        if (current == 0) heldByDevice.delete(deviceId);
        else heldByDevice.put(deviceId, current);
        // The held direction is updated even while keys take priority. For example, after a key at
        // t=1000, a motion at t=1100 is recorded but returns 0, and the same direction held past
        // 1250 still returns 0.
        return current != previous && event.getEventTime() >= preferKeysUntil ? current : 0;
    }

    /**
     * Depends on the Android D-pad key codes from UP to RIGHT being consecutive.
     */
    static boolean isDirection(int keyCode) {
        return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * The hat wins when it is pressed past 0.5. On the stick, a held direction is kept while its
     * axis stays past 0.45, but a new direction needs 0.65. For example, after RIGHT, x = 0.5
     * keeps RIGHT, while from rest x = 0.5 gives 0.
     */
    private static int direction(MotionEvent event, int previous) {
        int direction = directionForAxes(event.getAxisValue(MotionEvent.AXIS_HAT_X),
            event.getAxisValue(MotionEvent.AXIS_HAT_Y), 0.5f);
        if (direction != 0) return direction;
        float x = event.getAxisValue(MotionEvent.AXIS_X);
        float y = event.getAxisValue(MotionEvent.AXIS_Y);
        switch (previous) {
            case KeyEvent.KEYCODE_DPAD_LEFT: if (x < -0.45f) return previous; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: if (x > 0.45f) return previous; break;
            case KeyEvent.KEYCODE_DPAD_UP: if (y < -0.45f) return previous; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: if (y > 0.45f) return previous; break;
        }
        return directionForAxes(x, y, 0.65f);
    }

    /**
     * Only the dominant axis counts, and a tie in magnitude goes to the vertical axis. 0 means no
     * direction.
     */
    private static int directionForAxes(float horizontal, float vertical, float threshold) {
        if (Math.abs(horizontal) > Math.abs(vertical)) {
            if (horizontal > threshold) return KeyEvent.KEYCODE_DPAD_RIGHT;
            if (horizontal < -threshold) return KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            if (vertical > threshold) return KeyEvent.KEYCODE_DPAD_DOWN;
            if (vertical < -threshold) return KeyEvent.KEYCODE_DPAD_UP;
        }
        return 0;
    }
}
