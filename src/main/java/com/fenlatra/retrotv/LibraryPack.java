/*
 * Imports and exports game library ZIP archives. stage copies an incoming stream to a temporary
 * file while hashing it. It checks that the result opens as a ZIP holding at least one supported
 * game, then keeps it under a name built from its SHA-256 digest. export sorts games by id and
 * writes each available ROM, its CUE tracks, cover, credit text and preview through PackWriter,
 * which enforces the shared entry and size limits. ArtIndex matches images inside an imported ZIP
 * to ROM paths for covers and previews.
 */
package com.fenlatra.retrotv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class LibraryPack {
    static final String PREFIX = "Sample-Retro-TV-Library-";
    /**
     * Maximum number of entries one export may write; PackWriter counts every added file,
     * including tracks, covers, credits and previews.
     */
    static final int ENTRY_LIMIT = 2048;
    /**
     * 3 GiB cap, applied both to the bytes read while staging an import and to the total bytes
     * copied into one export.
     */
    static final long LIMIT = 3L * 1024 * 1024 * 1024;
    /**
     * Fixed timestamp written to every exported entry and to newly staged files, so the same
     * content gets the same times whenever it is written.
     */
    private static final long FIXED_DATE = 1_600_000_000_000L;
    /**
     * Supplies the file to export for a game; called once per available game, and the name of the
     * returned file decides the extension used in the archive.
     */
    interface Prepare { File file(Library.Game game) throws IOException; }

    /**
     * Returns the system id for the first folder segment that names a known system; the last
     * segment is skipped because it is the file name. Segments are lowercased and stripped of
     * everything but letters and digits, so "Sega Genesis/Sonic.md" gives "segagenesis" and then
     * "segaMD". A bare "Sonic.md" has no folder and gives null. Only '/' separates segments.
     */
    static String systemFolder(String path) {
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            String value = parts[i].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","");
            switch (value) {
                case "gb": case "gbc": case "gameboy": case "gbgbc": case "gameboygbc": case "gameboycolor": return "gb";
                case "segamd": case "sega": case "genesis": case "megadrive": case "segamegadrive": case "segagenesis": return "segaMD";
                case "snes": case "superfamicom": case "supernintendo": case "supernintendoentertainmentsystem": return "snes";
                case "n64": case "nintendo64": return "n64";
                case "psx": case "ps1": case "playstation": case "playstation1": return "psx";
            }
        }
        return null;
    }
    static File stage(File directory, InputStream input) throws IOException { return stage(directory, input, ignored -> {}); }
    static File stage(File directory, InputStream input, LongConsumer progress) throws IOException {
        // The caller's stream is closed when staging ends, whether it succeeds or fails.
        try (InputStream source = input) {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Library directory unavailable");
            // The partial file is created in the target directory, so the final move stays within
            // one folder.
            File part = File.createTempFile(".import-", ".partial", directory);
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(part))) {
                    // The digest sees exactly the bytes written to the partial file, so the final
                    // name matches the stored content.
                    DigestInputStream hashing = new DigestInputStream(source, digest);
                    byte[] buffer = new byte[64 * 1024];
                    long received = 0;
                    for (int count; (count = hashing.read(buffer)) != -1; ) {
                        received += count;
                        // The limit is checked before the chunk is written, so the partial file
                        // never holds more than LIMIT bytes.
                        if (received > LIMIT) throw new IOException("Library ZIP exceeds 3 GiB");
                        // Free space is checked each time another 8 MiB boundary is crossed
                        if ((received & 0x7FFFFFL) < count && directory.getUsableSpace() < 64L * 1024 * 1024) {
                            // With 64 KiB reads, the check fires when received reaches exactly 8
                            // MiB: its low 23 bits are then 0, which is below the 65536 bytes just
                            // read. Staging stops if less than 64 MiB of usable space remains.
                            throw new IOException("Not enough storage for library ZIP");
                        }
                        output.write(buffer, 0, count);
                        // Progress receives the running byte total after each chunk is written.
                        progress.accept(received);
                    }
                }
                // Opening the file as a ZIP rejects data that is not an archive before it is kept;
                // GameFiles.archiveGames must also find at least one game, or the import fails.
                try (ZipFile ignored = new ZipFile(part)) {
                    if (GameFiles.archiveGames(ignored).isEmpty()) throw new IOException("No supported games in ZIP");
                }
                // The name is derived from the content, so importing identical bytes again
                // resolves to the same file, and an existing copy is reused rather than replaced.
                File target = new File(directory, hex(digest.digest()) + ".zip");
                if (!target.isFile()) {
                    // Setting the fixed date before the move gives every newly staged package the
                    // same modification time.
                    if (!part.setLastModified(FIXED_DATE)) throw new IOException("Could not set stable package revision");
                    Files.move(part.toPath(), target.toPath());
                }
                return target;
            } catch (NoSuchAlgorithmException error) {
                // SHA-256 is a required algorithm on every Java platform, so its absence is
                // treated as impossible.
                throw new AssertionError(error);
            } finally {
                // After a successful move the partial path no longer exists; on every other path,
                // including a reused target or any failure, this deletes the leftover temporary
                // file.
                part.delete();
            }
        }
    }
    static String sha256(File file) throws IOException {
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) { return sha256(input); }
    }
    /**
     * Reads the stream to its end but does not close it; the caller keeps ownership.
     */
    static String sha256(InputStream source) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = source.read(buffer)) != -1; ) digest.update(buffer, 0, count);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }
    /**
     * Produces lowercase hex, high nibble first, two characters per byte: the byte 0xA3 becomes
     * "a3". The & 15 masks drop the sign bits a negative byte gains when it is widened. A capacity
     * of 64 fits a 32-byte SHA-256 digest.
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(64);
        for (byte item : bytes) value.append(Character.forDigit(item >>> 4 & 15, 16)).append(Character.forDigit(item & 15, 16));
        return value.toString();
    }

    /**
     * Writes the ZIP to output, closes it when done, and returns how many games were exported.
     * Games that are not available are skipped. Any unsupported format, missing file or exceeded
     * limit aborts the whole export with an IOException.
     */
    static int export(OutputStream output, List<Library.Game> games, Prepare prepare, Covers covers) throws IOException {
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
            PackWriter writer = new PackWriter(zip);
            List<Library.Game> ordered = new ArrayList<>(games);
            // Sorting a copy by id keeps the entry order the same for the same library, whatever
            // order the list arrives in.
            ordered.sort(Comparator.comparing(item -> item.id));
            for (Library.Game game : ordered) {
                if (!game.available) continue;
                File source = prepare.file(game);
                String extension = RomFormats.extension(source.getName());
                // Asks RomFormats.platform about a synthetic path under the game's system folder;
                // a null answer means the extension is not accepted for that system.
                if (RomFormats.platform(source.getName(), null, game.system + "/game." + extension) == null) {
                    throw new IOException("Unsupported export format: " + extension);
                }
                // Replaces slashes, backslashes, control characters and : * ? " < > | with '_', so
                // "Zelda: Link?" becomes "Zelda_ Link_". A leading dot then gains a '_' prefix,
                // the name is cut to 120 characters, and an empty result falls back to "Game".
                String romName = game.title.replaceAll("[/\\\\\\p{Cntrl}:*?\"<>|]", "_").trim();
                if (romName.startsWith(".")) romName = "_" + romName;
                if (romName.length() > 120) romName = romName.substring(0, 120);
                if (romName.isEmpty()) romName = "Game";
                // Each game gets its own system/id/ folder, so games with the same title never
                // collide.
                String base = game.system + "/" + game.id + "/";
                writer.add(base + romName + "." + extension, source);
                if (extension.equals("cue")) {
                    // The CUE sheet is read whole, so it is capped at 64 KiB before parsing; each
                    // listed track is exported from the CUE's own folder.
                    if (source.length() > 64 * 1024) throw new IOException("CUE is too large");
                    for (String track : RomFormats.tracks(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8))) {
                        writer.add(base + track, new File(source.getParentFile(), track));
                    }
                }
                // Cover art may come from another game chosen by Covers. The .txt credit is
                // written only when the image exists, and both entries use the ROM's sanitized
                // name.
                Library.Game art = covers.coverSource(game);
                File image = covers.image(art);
                if (image.isFile()) {
                    writer.add(base + "covers/" + romName + ".jpg", image);
                    File credit = covers.license(art);
                    if (credit.isFile()) writer.add(base + "covers/" + romName + ".txt", credit);
                }
                File preview = covers.preview(game);
                if (preview.isFile()) writer.add(base + "previews/" + romName + ".jpg", preview);
                // Counts games, not entries: a game with tracks and art still adds one.
                count++;
            }
        }
        return count;
    }
    /**
     * Writes files as ZIP entries while keeping running totals for the whole export: the entry
     * count against ENTRY_LIMIT and the copied bytes against LIMIT.
     */
    private static final class PackWriter {
        private final ZipOutputStream zip;
        private int count;
        private long total;
        PackWriter(ZipOutputStream output) { zip = output; }
        void add(String name, File source) throws IOException {
            // Checked before the entry is opened. The count is incremented first, so the 2049th
            // add fails. The file length is compared with LIMIT - total, a form that cannot
            // overflow.
            if (!source.isFile() || ++count > ENTRY_LIMIT || source.length() > LIMIT - total) {
                throw new IOException("Library export exceeds ZIP limits or a file is unavailable");
            }
            // The name passes through RomFormats.safePath, and the fixed time gives repeated
            // exports of the same files identical entry timestamps.
            ZipEntry entry = new ZipEntry(RomFormats.safePath(name));
            entry.setTime(FIXED_DATE);
            zip.putNextEntry(entry);
            try (InputStream input = new BufferedInputStream(new FileInputStream(source))) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The total is checked again while copying, in case the file grew after its
                    // length was read.
                    total += read;
                    if (total > LIMIT) throw new IOException("Library export exceeds 3 GiB");
                    zip.write(buffer, 0, read);
                }
            }
            zip.closeEntry();
        }
    }

    /**
     * Indexes the images inside an imported ZIP and picks at most one cover or preview for a ROM
     * path. roms maps each ROM path to its system. games groups those paths by system and
     * normalized title, so a loose title match is accepted only when that title is unique within
     * its system.
     */
    static final class ArtIndex {
        private static final List<String> EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "webp");
        private final Map<String, ZipEntry> entries;
        private final List<String> images = new ArrayList<>();
        private final Map<String, List<String>> games = new HashMap<>();
        ArtIndex(ZipFile zip, Map<String, String> roms) throws IOException {
            entries = GameFiles.entries(zip);
            // Only entries with a jpg, jpeg, png or webp extension become candidates.
            for (String path : entries.keySet()) if (isImage(path)) images.add(path);
            for (Map.Entry<String, String> rom : roms.entrySet()) {
                games.computeIfAbsent(rom.getValue() + "/" + title(rom.getKey()), ignored -> new ArrayList<>()).add(rom.getKey());
            }
        }
        /**
         * Scores each image of the requested kind. It scores 2 when its stem equals the ROM's stem
         * or full name and it sits in the ROM's folder or its covers/, artwork/ or images/
         * subfolder (previews/ or screenshots/ for previews). It scores 1 when it lies under a
         * folder naming the same system, matches by name or normalized title, and exactly one ROM
         * has that title. The highest score wins, and a tie at the top returns null. For
         * "snes/mario.sfc", "snes/covers/mario.png" scores 2.
         */
        ZipEntry image(String romPath, String system, boolean preview) {
            String lower = romPath.toLowerCase(Locale.ROOT);
            String romName = stem(RomFormats.name(lower));
            String romFolder = RomFormats.parent(lower);
            ZipEntry best = null;
            int bestScore = 0;
            boolean conflict = false;
            for (String candidate : images) {
                // Previews are images under a previews/ or screenshots/ folder at any depth;
                // covers are every other image.
                if (preview != isPreview(candidate)) continue;
                String imageName = stem(RomFormats.name(candidate));
                String imageFolder = RomFormats.parent(candidate);
                boolean exact = imageName.equals(romName) || imageName.equals(RomFormats.name(lower));
                int score = 0;
                if (exact && (preview ? imageFolder.equals(romFolder + "previews/") || imageFolder.equals(romFolder + "screenshots/") : imageFolder.equals(romFolder) || imageFolder.equals(romFolder + "covers/") || imageFolder.equals(romFolder + "artwork/") || imageFolder.equals(romFolder + "images/"))) score = 2;
                else if (system.equals(LibraryPack.systemFolder(candidate)) && (exact || title(candidate).equals(title(lower))) && games.getOrDefault(system + "/" + title(lower), Collections.emptyList()).size() == 1) score = 1;
                if (score == 0) continue;
                // A higher score clears an earlier tie, so only a tie at the final best score
                // yields null.
                if (score > bestScore) { best = entries.get(candidate); bestScore = score; conflict = false; }
                else if (score == bestScore) conflict = true;
            }
            return conflict ? null : best;
        }
        /**
         * Looks for a .txt entry at the image's path without its extension, after lowercasing and
         * turning backslashes into '/'. Returns null when there is no image or no such entry.
         */
        ZipEntry credit(ZipEntry image) {
            if (image == null) return null;
            String name = image.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
            return entries.get(stem(name) + ".txt");
        }
        private static boolean isPreview(String value) {
            return value.startsWith("previews/") || value.contains("/previews/") || value.startsWith("screenshots/") || value.contains("/screenshots/");
        }
        private static boolean isImage(String value) { return EXTENSIONS.contains(RomFormats.extension(value)); }
        /**
         * Lowercased normalized file name, the key used both for title matches and for the games
         * index.
         */
        private static String title(String value) { return RomFormats.normalized(RomFormats.name(value)).toLowerCase(Locale.ROOT); }
        /**
         * Drops only the last extension: "a.b.png" gives "a.b", and a name without a dot is
         * returned whole.
         */
        private static String stem(String name) { int dot = name.lastIndexOf('.'); return dot >= 0 ? name.substring(0, dot) : name; }
    }
}
