/*
 * Stores per-console and per-game emulator options in one SharedPreferences file and works out the
 * value that applies to each. options() rebuilds the option list on every call from the active
 * core: three display options shared by all cores, plus a few core-specific ones flagged as core
 * variables. Reads go through value(), which prefers a game override, then the console setting,
 * then the option's first listed choice. Writes through set() and reset() touch only the scope
 * chosen by whether a game was given. variables() and rows() turn the resolved values into core
 * variables and JSON rows for a settings screen.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.content.SharedPreferences;

import com.swordfish.libretrodroid.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EmulatorSettings {
    /**
     * Choice offered only in game scope; passing it to set removes the game override so the
     * console value applies again.
     */
    static final String INHERIT = "@console-default";
    /**
     * Listed as a display choice but rejected by Option.accepts, so it can be shown yet is never
     * stored or returned by value().
     */
    static final String WIDESCREEN = "@widescreen-unavailable";
    static final String DISPLAY = "display";
    static final String GRAPHICS = "graphics";
    static final String PSX_CONTROLLER = "psx-controller-mode";
    static final String PSX_BIOS = "pcsx_rearmed_bios";

    /**
     * Holds both scopes in one file: console keys are prefixed with core.system and game keys with
     * the game string, each followed by a dot and the option id.
     */
    private final SharedPreferences store;
    private final NativeCore core;
    /**
     * Null selects console scope: reads skip game keys and writes go to console keys.
     */
    private final String game;

    EmulatorSettings(Context context, NativeCore core, String game) {
        this(context.getSharedPreferences("native-core-options",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS), core, game);
    }

    EmulatorSettings(SharedPreferences store, NativeCore core, String game) {
        this.store = store;
        this.core = core;
        this.game = game;
    }

    /**
     * Built anew on each call, and the first choice of each Option is its default, so reordering
     * choices changes the default; e.g. DISPLAY defaults to "Original 4:3". A core without a case
     * gets only the three shared options.
     */
    List<Option> options() {
        List<Option> options = new ArrayList<>();
        options.add(new Option(DISPLAY, "وضع العرض", "Display mode", false,
                "Original 4:3", "Full Screen 16:9", "Zoom to Fill", WIDESCREEN));
        options.add(new Option(GRAPHICS, "معالجة الصورة", "Graphics filter", false,
                "Original", "Sharp Retro", "CRT Classic"));
        options.add(new Option(Option.RENDER_METER, "عداد العرض", "Render counter", false,
                "off", "on"));
        // Options built with true are core variables: variables() passes them to the core and
        // rows() marks them as needing a restart.
        switch (core) {
            case PSX:
                options.add(new Option(PSX_CONTROLLER, "وضع يد PlayStation", "PlayStation controller mode", false,
                        PsxControllerMode.STICK_AS_DPAD.value,
                        PsxControllerMode.DUALSHOCK.value,
                        PsxControllerMode.DIGITAL_ONLY.value));
                options.add(new Option("pcsx_rearmed_bios", "اختيار BIOS", "BIOS selection", true,
                        "auto", "HLE"));
                options.add(new Option("pcsx_rearmed_region", "منطقة القرص", "Disc region", true,
                        "auto", "NTSC", "PAL"));
                break;
            case N64:
                options.add(new Option("mupen64plus-cpucore", "تنفيذ معالج N64", "N64 CPU mode", true,
                        "dynamic_recompiler", "cached_interpreter", "pure_interpreter"));
                options.add(new Option("mupen64plus-43screensize", "دقة N64 الداخلية",
                        "N64 internal resolution", true, "320x240", "640x480", "960x720"));
                break;
            case SNES:
                options.add(new Option("snes9x_region", "منطقة الجهاز", "Console region", true,
                        "auto", "ntsc", "pal"));
                break;
            case GB:
                options.add(new Option("gambatte_gb_colorization", "تلوين ألعاب Game Boy",
                        "Game Boy colorization", true, "disabled", "auto", "GBC", "SGB"));
                break;
            case SEGA:
                options.add(new Option("genesis_plus_gx_region_detect", "منطقة الجهاز",
                        "Console region", true, "auto", "ntsc-u", "ntsc-j", "pal"));
                break;
        }
        return options;
    }

    /**
     * Resolution order is game key (only when a game is set), then console key, then default. A
     * stored value no longer among the choices is skipped; e.g. a console key holding "Sharp" for
     * GRAPHICS with no game key yields "Original". Unknown ids throw rather than return null.
     */
    String value(String id) {
        for (Option option : options()) {
            if (!option.id.equals(id)) continue;
            String gameValue = game == null ? null : store.getString(key(id), null);
            String consoleValue = store.getString(consoleKey(id), null);
            // accepts(null) is false, so a missing key falls through to the next scope.
            if (option.accepts(gameValue)) return gameValue;
            return option.accepts(consoleValue) ? consoleValue : option.defaultValue();
        }
        throw new IllegalArgumentException("Unknown preference: " + id);
    }

    void set(Option option, String value) {
        set(option.id, value);
    }

    /**
     * Unknown ids and values outside the option's choices, including WIDESCREEN, are dropped
     * without error. INHERIT only has an effect with a game; in console scope it is not a listed
     * choice and is dropped. apply() writes asynchronously.
     */
    void set(String id, String value) {
        for (Option option : options()) {
            if (!option.id.equals(id)) continue;
            if (game != null && INHERIT.equals(value)) {
                store.edit().remove(key(id)).apply();
            } else if (option.accepts(value)) {
                store.edit().putString(game == null ? consoleKey(id) : key(id), value).apply();
            }
            return;
        }
    }

    /**
     * Always false in console scope; in game scope true whenever the game key exists, even if its
     * stored value is no longer accepted.
     */
    boolean overridden(String id) {
        return game != null && store.contains(key(id));
    }

    /**
     * Clears only the current scope in one editor commit: a console reset keeps per-game
     * overrides, and a game reset leaves console values in place.
     */
    void reset() {
        SharedPreferences.Editor editor = store.edit();
        for (Option option : options()) {
            editor.remove(game == null ? consoleKey(option.id) : key(option.id));
        }
        editor.apply();
    }

    Variable[] variables() {
        List<Variable> variables = new ArrayList<>();
        for (Option option : options()) {
            // Each entry carries the resolved value, so game overrides reach the core; the empty
            // third argument is passed as is.
            if (option.coreVariable) variables.add(new Variable(option.id, value(option.id), ""));
        }
        return variables.toArray(new Variable[0]);
    }

    /**
     * One JSON object per option, in options() order. In game scope the choice list starts with
     * INHERIT and "inherited" is true when no game key exists; in console scope INHERIT is absent
     * and "inherited" is always false.
     */
    JSONArray rows(Context context) {
        JSONArray rows = new JSONArray();
        try {
            for (Option option : options()) {
                JSONArray values = new JSONArray();
                if (game != null) values.put(INHERIT);
                for (String choice : option.values) values.put(choice);
                rows.put(new JSONObject()
                        .put("id", option.id)
                        .put("label", option.label(context))
                        .put("current", value(option.id))
                        .put("restart", option.coreVariable)
                        .put("inherited", game != null && !overridden(option.id))
                        .put("values", values));
            }
            return rows;
        } catch (JSONException error) {
            // Wrapped as an unchecked exception so callers need not handle JSONException.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Maps a stored choice to localized display text; values with no case, such as "NTSC" or
     * "640x480", are returned unchanged.
     */
    static String describe(Context context, String value) {
        boolean arabic = UiLocale.arabic(context);
        switch (value) {
            case "Original 4:3":
                return arabic ? "النسبة الأصلية" : "Original aspect";
            case "Full Screen 16:9":
                return arabic ? "ملء الشاشة مع التمديد" : "Stretch to fill";
            case "Zoom to Fill":
                return arabic ? "ملء الشاشة مع القص" : "Zoom to fill";
            case "Original":
                return arabic ? "أصلي" : "Original";
            case "Sharp Retro":
                return arabic ? "بكسلات حادّة" : "Sharp Retro";
            case "CRT Classic":
                return "CRT Classic";
            case INHERIT:
                return arabic ? "استخدام إعداد المحاكي" : "Use console default";
            case WIDESCREEN:
                return arabic ? "عرض عريض أصلي · غير متاح" : "Native widescreen · Unavailable";
            case "stick-dpad":
                return arabic ? "العصا اليسرى كأزرار اتجاه" : "Left stick as D-pad";
            case "dualshock":
                return arabic ? "DualShock · أنالوج أصلي" : "DualShock · Native analog";
            case "digital-only":
                return arabic ? "أزرار الاتجاه فقط" : "D-pad only";
            case "on":
                return arabic ? "مفعّل" : "On";
            case "off":
                return arabic ? "متوقف" : "Off";
            case "auto":
                return arabic ? "تلقائي" : "Auto";
            case "disabled":
                return arabic ? "متوقف" : "Disabled";
            case "HLE":
                return arabic ? "البديل المدمج HLE" : "Built-in HLE";
            case "dynamic_recompiler":
                return arabic ? "المترجم الديناميكي" : "Dynamic recompiler";
            case "cached_interpreter":
                return arabic ? "المفسّر المخبّأ" : "Cached interpreter";
            case "pure_interpreter":
                return arabic ? "المفسّر المباشر" : "Pure interpreter";
            default:
                return value;
        }
    }

    /**
     * Console keys are shared by every game run with the same core.system value.
     */
    private String consoleKey(String id) {
        return core.system + "." + id;
    }

    /**
     * Game keys carry no core prefix, so the same game string finds its overrides under any core
     * whose options share an id.
     */
    private String key(String id) { return game + "." + id; }

    /**
     * One selectable option: its key, Arabic and English labels, whether it is a core variable,
     * and its allowed choices in order.
     */
    static final class Option {
        static final String RENDER_METER = "native-render-meter";
        final String id;
        final String arabic;
        final String english;
        final boolean coreVariable;
        final String[] values;

        Option(String id, String arabic, String english, boolean coreVariable, String... values) {
            this.id = id;
            this.arabic = arabic;
            this.english = english;
            this.coreVariable = coreVariable;
            this.values = values;
        }

        String label(Context context) {
            return UiLocale.arabic(context) ? arabic : english;
        }

        /**
         * Needs at least one choice; every Option built in options() passes two or more.
         */
        String defaultValue() { return values[0]; }

        boolean accepts(String value) {
            // contains compares with equals, so null and differently cased strings such as "NTSC"
            // for snes9x_region's "ntsc" are rejected.
            return !WIDESCREEN.equals(value) && Arrays.asList(values).contains(value);
        }
    }
}
