/*
 * Helpers for ROM file names and CUE sheets. They guess a system key from a file extension, and
 * for .bin files also from header bytes or the folder path. They also split and normalize names
 * and check relative paths. tracks and rewriteCue share the CUE_FILE pattern and pass every
 * referenced name through safePath, so any FILE entry that is absolute or contains ".." makes them
 * throw.
 */
package com.fenlatra.retrotv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RomFormats {
    /**
     * Matches whole FILE lines, case-insensitive and per line. Group 1 holds a quoted name and
     * group 2 an unquoted one; a type word follows, and an optional CR allows CRLF files. Example:
     * FILE "Track 01.bin" BINARY.
     */
    private static final Pattern CUE_FILE = Pattern.compile("(?im)^\\s*FILE[ \\t]+(?:\"([^\"]+)\"|(\\S+))[ \\t]+[A-Z0-9_]+[ \\t]*\\r?$");

    /**
     * Returns null when the extension is not recognized. For example, "Game.SFC" gives "snes"
     * because the extension is lowercased.
     */
    static String platform(String name, byte[] header, String relativePath) {
        return switch (extension(name)) {
            case "sfc", "smc" -> "snes";
            case "z64", "n64", "v64" -> "n64";
            case "gb", "gbc" -> "gb";
            case "cue", "iso", "chd", "pbp" -> "psx";
            case "md", "gen", "smd" -> "segaMD";
            // A .bin is "segaMD" if the ASCII text SEGA sits at byte offset 256, if its folder
            // maps to segaMD, or if the lowercase path contains genesis, megadrive, mega drive or
            // sega followed by a separator or the end. "roms/genesis/x.bin" matches;
            // "segament.bin" does not.
            case "bin" -> header != null && has(header, 256, "SEGA") || "segaMD".equals(LibraryPack.systemFolder(relativePath.toLowerCase(Locale.ROOT)))
                || relativePath.toLowerCase(Locale.ROOT).matches(".*(?:genesis|mega[ _-]?drive|sega)(?:[/ _-].*|$)")
                ? "segaMD" : null;
            default -> null;
        };
    }

    /**
     * Returns false instead of throwing when the array is too short to hold the text at start.
     */
    private static boolean has(byte[] bytes, int start, String text) {
        return bytes != null && bytes.length >= start + text.length()
            && new String(bytes, start, text.length(), StandardCharsets.US_ASCII).equals(text);
    }

    /**
     * Returns the lowercased text after the last dot, or "" when there is no dot. "a.tar.GZ" gives
     * "gz".
     */
    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String normalized(String name) {
        int dot = name.lastIndexOf('.');
        // Drops the extension only when the dot is not the first character and at most four
        // characters follow it, so ".hidden" is kept whole.
        String base = dot > 0 && name.length() - dot <= 5 ? name.substring(0, dot) : name;
        // "Super_Game_(USA)_[!].sfc" loses the extension and the bracketed groups, turns
        // underscores into spaces, then trims and collapses whitespace to give "Super Game".
        return base.replaceAll("\\s*[\\[(][^\\])]*[\\])]", "").replace('_', ' ').trim().replaceAll("\\s+", " ");
    }

    static String name(String path) { return path.substring(path.lastIndexOf('/') + 1); }
    /**
     * Keeps the trailing slash, so "a/b.cue" gives "a/" and a bare name gives "".
     */
    static String parent(String path) { int i = path.lastIndexOf('/'); return i < 0 ? "" : path.substring(0, i + 1); }
    /**
     * Normalizes backslashes before checking, so "\x" is rejected as absolute. Empty and "."
     * segments are dropped: "a\.\b//c.bin" gives "a/b/c.bin".
     */
    static String safePath(String value) throws IOException {
        String path = value.replace('\\', '/');
        if (path.length() > 512 || path.startsWith("/") || path.contains(":") || path.indexOf('\0') >= 0)
            throw new IOException("Unsafe archive or CUE path");
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if ("..".equals(part)) throw new IOException("Parent traversal in archive or CUE");
            if (!part.isEmpty() && !".".equals(part)) parts.add(part);
        }
        if (parts.isEmpty()) throw new IOException("Empty path");
        return String.join("/", parts);
    }

    /**
     * Returns distinct track paths in first-seen order. Duplicates do not count toward the limit,
     * and the 101st distinct path throws.
     */
    static List<String> tracks(String cue) throws IOException {
        Matcher matcher = CUE_FILE.matcher(cue);
        List<String> files = new ArrayList<>();
        while (matcher.find()) {
            String file = safePath(matcher.group(1) == null ? matcher.group(2) : matcher.group(1));
            if (!files.contains(file)) files.add(file);
            if (files.size() > 100) throw new IOException("Too many tracks");
        }
        if (files.isEmpty()) throw new IOException("CUE references no tracks");
        return files;
    }

    /**
     * Looks up each track by its safePath form, so the keys in targets must be in that normalized
     * form. Lines that are not FILE lines are copied unchanged.
     */
    static String rewriteCue(String cue, Map<String, String> targets) throws IOException {
        Matcher matcher = CUE_FILE.matcher(cue);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String source = safePath(matcher.group(1) == null ? matcher.group(2) : matcher.group(1));
            String target = targets.get(source);
            if (target == null) throw new IOException("Missing disc track");
            String line = matcher.group();
            // Keeps the text after the name. For FILE "a.bin" BINARY, that is the closing quote
            // plus " BINARY", which is stripped of quotes and trimmed to BINARY.
            String remaining = line.substring(matcher.end(matcher.group(1) == null ? 2 : 1) - matcher.start()).replace("\"", "").trim();
            // quoteReplacement keeps any $ or \ in the target from being read as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement("FILE \"" + target + "\" " + remaining));
        }
        return matcher.appendTail(out).toString();
    }
}
