/*
 * Writes and reads ZIP backups of per-game save files and of cover and preview artwork kept under
 * a profile directory. Each export writes a marker entry first, then the allowed files, then a
 * completion entry. A restore requires that marker first and the completion entry as the very last
 * entry. Restore checks each entry name against an allow-list and a size cap, stages every entry
 * in a temporary folder, and only then moves files into the profile. It never overwrites an
 * existing file or its .bak, and if it fails it deletes the files it had already moved.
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class SaveBackup {
    static final String PREFIX = "NovaPix-Retro-TV-Saves-";
    static final String ART_PREFIX = "NovaPix-Retro-TV-Artwork-";
    /**
     * The name of the first, empty entry, which identifies the kind of backup; restore requires
     * the matching one.
     */
    private static final String MARKER = "novapix-save-backup-v1";
    private static final String ART_MARKER = "novapix-artwork-backup-v1";
    /**
     * Shared by both backup kinds; it is written only after every file was copied.
     */
    private static final String COMPLETE = "novapix-save-backup-complete";
    private static final int MAX_ENTRIES = 8192;
    /**
     * A cap of 65 MiB per save file; MAX_TOTAL caps the sum of all entries at 1 GiB.
     */
    private static final long MAX_ENTRY = 65L * 1024L * 1024L;
    private static final long MAX_TOTAL = 1024L * 1024L * 1024L;

    /**
     * Walks profile/system/game/file, keeping only supported system folders, game folders that
     * pass safeId, and files with allowed names. Returns the number of file entries written.
     */
    static int exportTo(File profile, OutputStream raw) throws IOException {
        int count = 0;
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw))) {
            zip.putNextEntry(new ZipEntry(MARKER));
            zip.closeEntry();
            for (File system : children(profile)) {
                if (!NativeCore.supports(system.getName()) || !system.isDirectory()) continue;
                for (File game : children(system)) {
                    if (!NativeSaveFiles.safeId(game.getName()) || !game.isDirectory()) continue;
                    Set<String> logical = new HashSet<>();
                    for (File file : children(game)) {
                        String name = file.getName();
                        // A live file and its .bak map to the same logical name. The set writes it
                        // once, taking the content from the .bak when one exists, so battery.srm
                        // plus battery.srm.bak gives one entry holding the .bak bytes.
                        if (name.endsWith(".bak")) name = name.substring(0, name.length() - 4);
                        if (!validFile(name) || !logical.add(name)) continue;
                        File source = new File(game, name + ".bak");
                        if (!source.isFile()) source = new File(game, name);
                        if (!source.isFile()) continue;
                        String entryName = system.getName() + "/" + game.getName() + "/" + name;
                        // Counted before writing, so the 8193rd file throws.
                        if (++count > MAX_ENTRIES) throw new IOException("Too many save files");
                        zip.putNextEntry(new ZipEntry(entryName));
                        try (InputStream in = new FileInputStream(source)) {
                            // The allowance is whichever is smaller, the per-entry cap or what is
                            // left of the total; copy throws once a file goes over it.
                            total += copy(in, zip, Math.min(MAX_ENTRY, MAX_TOTAL - total));
                        }
                        zip.closeEntry();
                    }
                }
            }
            zip.putNextEntry(new ZipEntry(COMPLETE));
            zip.closeEntry();
        }
        return count;
    }

    /**
     * Only flat files in the two fixed folders are exported, filtered by the same artPath rule
     * that restore applies.
     */
    static int exportArtwork(File profile, OutputStream raw) throws IOException {
        int count = 0;
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw))) {
            zip.putNextEntry(new ZipEntry(ART_MARKER));
            zip.closeEntry();
            for (String directory : new String[] {"covers", "game-previews-v1"}) {
                for (File file : children(new File(profile, directory))) {
                    String entryName = directory + "/" + file.getName();
                    if (!artPath(entryName) || !file.isFile()) continue;
                    if (++count > MAX_ENTRIES) throw new IOException("Too many artwork files");
                    zip.putNextEntry(new ZipEntry(entryName));
                    try (InputStream in = new FileInputStream(file)) {
                        total += copy(in, zip, Math.min(artLimit(entryName), MAX_TOTAL - total));
                    }
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry(COMPLETE));
            zip.closeEntry();
        }
        return count;
    }

    private static boolean artPath(String entryName) {
        // The -1 keeps trailing empty parts, so "covers/" yields an empty name and is rejected.
        // Any deeper path fails the length check.
        String[] parts = entryName.split("/", -1);
        if (parts.length != 2) return false;
        String name = parts[1];
        int dot = name.lastIndexOf('.');
        // The stem before the last dot must be non-empty and pass safeId. "covers/abc.txt" is
        // accepted, while "game-previews-v1/abc.txt" is not.
        if (dot < 1 || !NativeSaveFiles.safeId(name.substring(0, dot))) return false;
        return ("covers".equals(parts[0]) && (name.endsWith(".jpg") || name.endsWith(".txt")))
            || ("game-previews-v1".equals(parts[0]) && name.endsWith(".jpg"));
    }

    /**
     * Text files get 16 KiB, previews get GamePreview.MAX_BYTES and cover images get 5 MiB.
     */
    private static long artLimit(String entryName) {
        return entryName.endsWith(".txt") ? 16L * 1024L
            : entryName.startsWith("game-previews-v1/") ? GamePreview.MAX_BYTES : 5L * 1024L * 1024L;
    }

    /**
     * Stages inside the profile itself, and passes each staged file to check before it is
     * accepted.
     */
    static int restoreArtwork(File profile, InputStream input, CheckImage check) throws IOException {
        return restore(profile, profile, input, ART_MARKER, SaveBackup::artPath, SaveBackup::artLimit, check);
    }

    /**
     * Throwing from check rejects the entry and aborts the whole restore.
     */
    interface CheckImage { void check(String entryName, File file) throws IOException; }

    static int restoreFrom(File parent, File profile, InputStream raw) throws IOException {
        return restore(parent, profile, raw, MARKER, SaveBackup::validPath, entry -> MAX_ENTRY, (n, f) -> {});
    }

    private static int restore(File parent, File profile, InputStream raw, String marker, Predicate<String> allowed,
                               ToLongFunction<String> limit, CheckImage check) throws IOException {
        List<String> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<File> written = new ArrayList<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(raw))) {
            // Created fresh for each call and removed in the finally block.
            File staging = Files.createTempDirectory(parent.toPath(), "save-restore-").toFile();
            try {
                ZipEntry entry = zip.getNextEntry();
                // The marker must be the first entry and must have no data.
                if (entry == null || !marker.equals(entry.getName()) || zip.read() != -1)
                    throw new IOException("Not a NovaPix save backup");
                boolean complete = false;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // The completion entry must be empty and must be the last entry. Anything
                    // after it leaves complete false, and the check after the loop then throws.
                    if (COMPLETE.equals(name)) { complete = zip.read() == -1 && zip.getNextEntry() == null; break; }
                    // Rejects entry 8193 onward, names the predicate refuses, duplicate names and
                    // directories.
                    if (entries.size() >= MAX_ENTRIES || !allowed.test(name) || !seen.add(name) || entry.isDirectory())
                        throw new IOException("Invalid backup entry");
                    // Staged files are named by index, so an entry name never becomes a path
                    // inside the staging folder.
                    File temp = new File(staging, Integer.toString(entries.size()));
                    long size;
                    try (OutputStream out = new FileOutputStream(temp)) {
                        size = copy(zip, out, Math.min(limit.applyAsLong(name), MAX_TOTAL - total));
                    }
                    zip.closeEntry();
                    // Runs on the staged copy before the entry is recorded, so a rejected file is
                    // never moved.
                    check.check(name, temp);
                    entries.add(name);
                    total += size;
                }
                if (!complete) throw new IOException("Incomplete save backup");
                List<Integer> order = new ArrayList<>();
                for (int i = 0; i < entries.size(); i++) order.add(i);
                // Images are moved before their text files, so a text file is only restored next to a restored image.
                if (marker.equals(ART_MARKER))
                    order.sort(Comparator.comparing(index -> entries.get(index).endsWith(".txt")));
                for (int i : order) {
                    File target = new File(profile, entries.get(i));
                    // Skips any target whose file or .bak already exists. A .txt is also skipped
                    // unless its .jpg was moved during this call, so covers/abc.txt is dropped
                    // when covers/abc.jpg was already on disk.
                    if (target.exists() || new File(target + ".bak").exists()
                        || marker.equals(ART_MARKER) && entries.get(i).endsWith(".txt")
                        && !written.contains(new File(target.getPath().replaceFirst("\\.txt$", ".jpg")))) continue;
                    File parentFile = target.getParentFile();
                    if (!parentFile.isDirectory() && !parentFile.mkdirs()) throw new IOException("Cannot create save folder");
                    Files.move(new File(staging, Integer.toString(i)).toPath(), target.toPath());
                    written.add(target);
                }
                // May be smaller than the number of entries, because skipped entries are not
                // counted.
                return written.size();
            } catch (IOException e) {
                // Removes only files this call moved; folders it created are left in place.
                for (File file : written) file.delete();
                throw e;
            } finally {
                // Deletes skipped staged files and the staging folder, which holds no subfolders.
                for (File file : children(staging)) file.delete();
                staging.delete();
            }
        }
    }

    private static boolean validPath(String entryName) {
        String[] parts = entryName.split("/", -1);
        // Accepts exactly system/game/file, for example a supported system folder, a safe game id
        // and battery.srm.
        return parts.length == 3 && NativeCore.supports(parts[0]) && NativeSaveFiles.safeId(parts[1]) && validFile(parts[2]);
    }

    private static boolean validFile(String name) {
        // Allows the automatic state, the battery save and manual states 1 to 5;
        // "manual-6.mrkstate" is refused.
        return name.equals("automatic.mrkstate") || name.equals("battery.srm") || name.matches("manual-[1-5]\\.mrkstate");
    }

    private static File[] children(File directory) {
        // listFiles returns null for a missing folder or an I/O error, so callers loop over
        // nothing.
        File[] files = directory.listFiles();
        return files == null ? new File[0] : files;
    }

    private static long copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        for (int read; (read = in.read(buffer)) != -1;) {
            total += read;
            // Checked before writing, so the chunk that crosses the cap is never written. With max
            // 16384 and a 32 KiB read, it throws at once.
            if (total > max) throw new IOException("Save backup exceeds size limit");
            out.write(buffer, 0, read);
        }
        return total;
    }
}
