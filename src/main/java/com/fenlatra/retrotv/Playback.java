/*
 * Controls a running game session: pausing, save-state slots, core options delivered through a
 * callback, per-player button input, preview capture, restart and leaving, plus the View that
 * shows it.
 */
package com.fenlatra.retrotv;

import android.view.View;

import java.util.function.Consumer;

import org.json.JSONArray;

interface Playback {
    void pause();
    void resume();
    void save(int slot);
    void load(int slot);
    boolean occupied(int slot);
    void setOption(String key, String value);
    void options(Consumer<JSONArray> done);
    void input(int player, int[] buttons);
    void capturePreview();
    void restart();
    void leave();
    View view();
}
