/*
 * Saves the display language as "ar" or "en" and reads it back to choose right-to-left or
 * left-to-right layout.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

final class UiLocale {
    private static final String FILE = "display-language";

    static boolean arabic(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
        // Anything other than "ar", including no saved value, counts as English.
        return "ar".equals(prefs.getString("language", "en"));
    }

    static void set(Context context, boolean arabic) {
        // apply() writes in the background, so the file may not be updated on disk yet when this
        // returns.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putString("language", arabic ? "ar" : "en").apply();
    }

    static int direction(Context context) {
        return arabic(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }
}
