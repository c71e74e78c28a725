/*
 * Keeps the studio's theme choices and the game-preview switch in one preferences file. setTheme
 * saves light and purple together, while setLight saves only light, which also changes purple's
 * default.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.content.SharedPreferences;

final class UiPreferences {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("studio-ui", Context.MODE_MULTI_PROCESS);
    }

    static boolean light(Context context) {
        return preferences(context).getBoolean("light", false);
    }

    /**
     * For example, after only setLight(false) the light key exists, so purple reads false even
     * though light mode is off.
     */
    static boolean purple(Context context) {
        SharedPreferences prefs = preferences(context);
        // Without a saved purple choice, default to purple only when no light mode was saved.
        return prefs.getBoolean("purple", !prefs.contains("light"));
    }
    static void setTheme(Context context, boolean light, boolean purple) {
        preferences(context).edit().putBoolean("light", light).putBoolean("purple", purple).apply();
    }

    static void setLight(Context context, boolean light) {
        preferences(context).edit().putBoolean("light", light).apply();
    }

    static boolean capture(Context context) {
        // Previews stay on until setCapture saves false.
        return preferences(context).getBoolean("game-previews", true);
    }

    static void setCapture(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("game-previews", enabled).apply();
    }

}
