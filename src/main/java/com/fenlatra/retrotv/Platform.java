/*
 * Holds display metadata for each system: its id, full label, short tag and an opaque ARGB color.
 * find falls back to SEGA for any unknown or null id, unlike NativeCore.find.
 */
package com.fenlatra.retrotv;

enum Platform {
    SEGA("segaMD", "Mega Drive", "SEGA", 0xFF71A4F2),
    N64("n64", "Nintendo 64", "N64", 0xFF79BD93),
    SNES("snes", "Super Nintendo", "SNES", 0xFFB69ADF),
    GB("gb", "Game Boy / Color", "GB / GBC", 0xFFB0C385),
    PSX("psx", "PlayStation", "PS1", 0xFF9FB2CD);
    final String id;
    final String label;
    final String tag;
    final int color;
    Platform(String id, String label, String tag, int color) { this.id = id; this.label = label; this.tag = tag; this.color = color; }
    static Platform find(String id) {
        for (Platform platform : values()) if (platform.id.equals(id)) return platform;
        return SEGA;
    }
}
