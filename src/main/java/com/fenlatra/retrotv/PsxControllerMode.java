/*
 * Chooses how PlayStation input is shaped; DUALSHOCK reports device type 517 and the other modes
 * report 1.
 */
package com.fenlatra.retrotv;

enum PsxControllerMode {
    STICK_AS_DPAD("stick-dpad", 1),
    DUALSHOCK("dualshock", 517),
    DIGITAL_ONLY("digital-only", 1);

    final String value;
    final int deviceType;
    private static final int THRESHOLD = 0x3999;
    PsxControllerMode(String value, int deviceType) { this.value = value; this.deviceType = deviceType; }
    /**
     * Unknown or null values fall back to STICK_AS_DPAD.
     */
    static PsxControllerMode from(String value) {
        for (PsxControllerMode mode : values()) if (mode.value.equals(value)) return mode;
        return STICK_AS_DPAD;
    }
    // Indices 4-7 are up, down, left, right; 16-19 are the left stick's directional magnitudes
    int[] route(int[] input) {
        // Only STICK_AS_DPAD changes input, and it returns a copy; the other modes return the same
        // array. A stick magnitude above 0x3999 (14745) presses a direction only when neither
        // direction on that axis is held: 16 sets right, 17 left, 18 down and 19 up.
        if (this != STICK_AS_DPAD) return input;
        int[] routed = input.clone();
        if (input[6] == 0 && input[7] == 0) {
            if (input[16] > THRESHOLD) {
                routed[7] = 1;
            } else if (input[17] > THRESHOLD) {
                routed[6] = 1;
            }
        }
        if (input[4] == 0 && input[5] == 0) {
            if (input[18] > THRESHOLD) {
                routed[5] = 1;
            } else if (input[19] > THRESHOLD) {
                routed[4] = 1;
            }
        }
        return routed;
    }
}
