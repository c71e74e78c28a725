/*
 * Lists the native emulator cores, pairing each system id with its library file name and display
 * title. find looks up a core by system id and returns null when no core matches, and supports
 * turns that result into a yes or no.
 */
package com.fenlatra.retrotv;

enum NativeCore {
    SEGA("segaMD", "libgenesis_plus_gx_libretro.so", "Genesis Plus GX"),
    N64("n64", "libmupen64plus_next_gles3_libretro.so", "Mupen64Plus-Next GLES3"),
    SNES("snes", "libsnes9x_libretro.so", "Snes9x"),
    GB("gb", "libgambatte_libretro.so", "Gambatte"),
    PSX("psx", "libpcsx_rearmed_libretro.so", "PCSX-ReARMed");

    final String system; final String binary; final String title;
    static final String CPU = "mupen64plus-cpucore";
    static final String RESOLUTION = "mupen64plus-43screensize";
    static final String PERFORMANCE = "native-render-meter";
    // Android key codes in RetroPad button order: B, Y, Select, Start, Up, Down, Left, Right, A, X, L, R, L2, R2, L3, R3
    static final int[] RETROPAD_KEYS = {97, 100, 109, 108, 19, 20, 21, 22, 96, 99, 102, 103, 104, 105, 106, 107};
    NativeCore(String system, String binary, String title) {
        this.system = system; this.binary = binary; this.title = title;
    }
    static NativeCore find(String system) {
        for (NativeCore core : values()) if (core.system.equals(system)) return core;
        return null;
    }
    static boolean supports(String system) { return find(system) != null; }
    /**
     * Returns a fixed tag for each core; PSX is the only core that reaches the default branch.
     */
    String stateVersion() {
        switch(this){case SEGA:return "gpgx-4fd32ef";case N64:return "mupen-gles3-15bada8";case SNES:return "snes9x-204ea1c";case GB:return "gambatte-138bcbb";default:return "pcsx-7b0e8f8";}
    }
    /**
     * Subtracts the deadzone and then divides by 32767, with no clamping: a value of 16383 with
     * deadzone 0 gives about 0.5.
     */
    static float axis(int value,int deadzone){ return (value-deadzone)/32767f; }
}
