/*
 * Holds one of four color palettes, chosen by the light and purple flags, and builds drawables
 * from it. The context constructor reads both flags from UiPreferences, while the boolean
 * constructor always gives a blue palette. shape is the basic rounded, outlined block. action
 * layers it into focus, press, activation and rest states, and dashboard and hero wrap palette
 * colors into StudioBackdrop panels. All sizes are given in dp and converted with dp.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

final class StudioTheme {
  final boolean light;
  final boolean purple;
  final int background;
  final int panel;
  final int soft;
  final int line;
  final int text;
  final int muted;
  final int accent;
  final int accentText;
  final int brandAccent;
  final int focus;
  final int wash;
  final int heroStart;
  final int heroEnd;
  final int heroText;
  final int heroLine;
  final int primaryFocusFill;
  final int primaryFocusRing;

  StudioTheme(Context context) {
    this(UiPreferences.light(context), UiPreferences.purple(context));
  }

  StudioTheme(boolean light) {
    this(light, false);
  }

  private StudioTheme(boolean light, boolean purple) {
    this.light = light;
    this.purple = purple;
    if (purple) {
      background = light ? 0xfff5f1fb : 0xff181424;
      panel = light ? 0xffffffff : 0xff241e34;
      soft = light ? 0xfff8f5fd : 0xff2c2440;
      line = light ? 0xffe1d6ef : 0xff4a3b65;
      text = light ? 0xff2b2242 : 0xfff4edff;
      muted = light ? 0xff67567e : 0xffc9bbdf;
      accent = light ? 0xff7953b8 : 0xffc9abf1;
      accentText = light ? 0xffffffff : 0xff241335;
      brandAccent = light ? 0xff7350ac : 0xffd1b4fa;
      focus = light ? 0xff8c5ac8 : 0xffd7b8ff;
      wash = light ? 0xffeee5f8 : 0xff3b2d53;
      heroStart = light ? 0xffe9dcfa : 0xff3e2e58;
      heroEnd = light ? 0xfffcfaff : 0xff241c36;
      heroText = light ? 0xff33224d : 0xfff7f0ff;
      heroLine = light ? 0xffd1b9ed : 0xff70558e;
      primaryFocusFill = light ? 0xff5c358e : 0xffe2ccff;
      primaryFocusRing = light ? 0xff2b2242 : 0xfff4e6ff;
    } else {
      background = light ? 0xffeff6fd : 0xff112236;
      panel = light ? 0xffffffff : 0xff1b3049;
      soft = light ? 0xfff4f9ff : 0xff203853;
      line = light ? 0xffd7e6f6 : 0xff365371;
      text = light ? 0xff102c4a : 0xffeef6ff;
      muted = light ? 0xff405b78 : 0xffc1d6ed;
      accent = light ? 0xff0863dc : 0xff7dc9ff;
      accentText = light ? 0xffffffff : 0xff102b48;
      brandAccent = light ? 0xff1159b6 : 0xffa7daff;
      focus = light ? 0xff0878e8 : 0xff86d5ff;
      wash = light ? 0xffe8f3ff : 0xff284b70;
      heroStart = light ? 0xffdcedff : 0xff315886;
      heroEnd = light ? 0xfff9fcff : 0xff223d61;
      heroText = light ? 0xff0c315d : 0xfff5faff;
      heroLine = light ? 0xffbbdafa : 0xff5177a2;
      primaryFocusFill = light ? 0xff004da8 : 0xffbce6ff;
      primaryFocusRing = light ? 0xff102c4a : 0xffffffff;
    }
  }

  /**
   * Returns the display name of a palette, in Arabic or English.
   */
  static String label(boolean light, boolean purple, boolean arabic) {
    if (purple) {
      return arabic
          ? (light ? "بنفسجي فاتح" : "بنفسجي داكن")
          : (light ? "Light purple" : "Dark purple");
    }
    return arabic ? (light ? "أزرق فاتح" : "أزرق داكن") : (light ? "Light blue" : "Dark blue");
  }

  /**
   * The stroke is always 1dp, and cornerRadius is in dp.
   */
  GradientDrawable shape(Context context, int fill, int stroke, int cornerRadius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setStroke(dp(context, 1), stroke);
    drawable.setCornerRadius(dp(context, cornerRadius));
    return drawable;
  }

  StudioBackdrop dashboard(Context context) {
    if (purple) {
      // The gradient ends in the page background color; a zero border color and zero radius mean
      // no outline is drawn and the grid is not clipped.
      return new StudioBackdrop(context,
          light ? 0xffeee3fa : 0xff2e2245, background,
          light ? 0xffe7d7fa : 0xff3a2b52, light ? 0x127953b8 : 0x20c9abf1, 0, 0);
    }
    return new StudioBackdrop(context, light ? 0xffe2efff : 0xff203956, background,
        light ? 0xffd1e8ff : 0xff284766, light ? 0x09549de4 : 0x1193c3fc, 0, 0);
  }

  StudioBackdrop hero(Context context) {
    if (purple) {
      // Hero panels take the palette hero colors, a heroLine outline and 14dp corners.
      return new StudioBackdrop(context, heroStart, heroEnd,
          light ? 0xffe1c9ff : 0xff514076, light ? 0x207953b8 : 0x27c9abf1, heroLine, 14);
    }
    return new StudioBackdrop(context, heroStart, heroEnd, light ? 0xffbfe9ff : 0xff376cab,
        light ? 0x16549de4 : 0x1893c3fc, heroLine, 14);
  }

  StateListDrawable action(Context context, boolean primary, int radius) {
    return action(context, primary, radius, true);
  }

  // Without filledAtRest the control has no background while idle.
  StateListDrawable action(Context context, boolean primary, int radius, boolean filledAtRest) {
    // StateListDrawable uses the first entry whose states match, so focused wins over pressed and
    // activated, and the empty state list, which matches anything, must stay last.
    StateListDrawable drawable = new StateListDrawable();
    // Primary actions use the dedicated primary focus colors; others get the general focus ring
    // over the wash fill.
    int ring = primary ? primaryFocusRing : focus;
    GradientDrawable focused = shape(context, primary ? primaryFocusFill : wash, ring, radius);
    // Widens the focus ring from the 1dp stroke that shape set to 4dp.
    focused.setStroke(dp(context, 4), ring);
    drawable.addState(new int[] {android.R.attr.state_focused}, focused);
    // The pressed state gets its own mutable copy of the focused shape, so the two entries do not
    // share one drawable.
    drawable.addState(new int[] {android.R.attr.state_pressed},
        focused.getConstantState().newDrawable().mutate());
    drawable.addState(new int[] {android.R.attr.state_activated},
        shape(context, wash, line, radius));
    drawable.addState(new int[0], filledAtRest
        ? shape(context, primary ? accent : panel, primary ? accent : line, radius)
        : new ColorDrawable(Color.TRANSPARENT));
    return drawable;
  }

  /**
   * Scales by display density and rounds to the nearest pixel; 14dp at density 2.0 gives 28, and
   * 26dp at density 0.75 gives 20 from 19.5.
   */
  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
