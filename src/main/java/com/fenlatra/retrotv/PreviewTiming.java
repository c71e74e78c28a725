/*
 * Decides when play has gone on long enough to capture a preview.
 */
package com.fenlatra.retrotv;

final class PreviewTiming {
    static final long CAPTURE_DELAY_MS = 6_500;
    private static final long MIN_ACTION_SPACING_MS = 350;
    private static final long MIN_INTERACTION_MS = 1_600;

    private long first = -1, last;
    private int actions;
    private boolean confirmed;

    /**
     * Presses within 350 ms of the last counted one are ignored. Capture needs 1600 ms since the
     * first press and 5 presses, or only 2 once start was pressed. Presses at 0, 400 and 1700 ms
     * pass only if one of them was start.
     */
    boolean record(long now, boolean start) {
        confirmed |= start;
        if (first < 0 || now - last >= MIN_ACTION_SPACING_MS) {
            if (first < 0) first = now;
            last = now;
            actions++;
        }
        int required = confirmed ? 2 : 5;
        return now - first >= MIN_INTERACTION_MS && actions >= required;
    }

    /**
     * Device 2 never counts. Below device 16, any rise from 0 is a press; otherwise the value must
     * cross 0x3E80 (16000).
     */
    static boolean newPress(int device, int old, int value) {
        if (value <= 0 || device == 2) return false;
        return device < 16 ? old == 0 : old < 0x3E80 && value >= 0x3E80;
    }
}
