/*
 * Stores native save data for one game under root/native-saves-v1/system/gameId. State slots are
 * written through AtomicFile inside a StateEnvelope tagged with the core, and raw files such as
 * battery.srm go through read and write. Reading or checking a state slot does not create the
 * folder, while writes and the raw read create it first.
 */
package com.fenlatra.retrotv;

import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class NativeSaveFiles {
    private final File folder;
    NativeSaveFiles(File root, String system, String gameId) {
        // The system must have a native core and the game id must pass safeId, so the folder name
        // contains no path separator.
        if (!safeId(gameId) || !NativeCore.supports(system)) throw new IllegalArgumentException("Invalid save key");
        folder = new File(new File(new File(root, "native-saves-v1"), system), gameId);
    }
    static boolean safeId(String value) {
        // Accepts either 36 hex digits or hyphens followed by a dot and a 2 to 5 character
        // alphanumeric suffix, or 64 lowercase hex digits, the form LibraryPack.hex gives for a
        // SHA-256 digest.
        return value != null && value.matches("[a-fA-F0-9-]{36}\\.[a-zA-Z0-9]{2,5}|[a-f0-9]{64}");
    }
    /**
     * Slot 0 is the automatic state; slot 3, for example, maps to "manual-3.mrkstate".
     */
    static String stateName(int slot) { return slot == 0 ? "automatic.mrkstate" : "manual-" + slot + ".mrkstate"; }
    boolean hasState(int slot) {
        // A ".bak" sibling of the state file also counts as an existing state.
        return new AtomicFile(new File(folder, stateName(slot))).getBaseFile().isFile()
                || new File(folder, stateName(slot) + ".bak").isFile();
    }
    boolean hasProgress() {
        if (new File(folder, "battery.srm").isFile() || new File(folder, "battery.srm.bak").isFile()) return true;
        // Only slots 0 through 5 are checked.
        for (int slot = 0; slot <= 5; slot++) if (hasState(slot)) return true;
        return false;
    }
    boolean compatible(int slot, String core) {
        try (DataInputStream input = new DataInputStream(new AtomicFile(
                new File(folder, stateName(slot))).openRead())) { return StateEnvelope.compatible(input, core); }
        catch (IOException ignored) { return false; }
    }
    byte[] readState(int slot, String core) throws IOException {
        try (DataInputStream input = new DataInputStream(new AtomicFile(
                new File(folder, stateName(slot))).openRead())) { return StateEnvelope.read(input, core); }
        catch (FileNotFoundException ignored) { return null; }
    }
    void writeState(int slot, String core, byte[] data) throws IOException {
        // Validation runs before the folder is created or any file is touched.
        StateEnvelope.validate(data);
        AtomicFile file = new AtomicFile(new File(directory(), stateName(slot)));
        FileOutputStream output = file.startWrite();
        try {
            StateEnvelope.write(new DataOutputStream(output), core, data);
            file.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            // failWrite discards the partial write so the previous file stays in place, and then
            // the original error is rethrown.
            file.failWrite(output);
            throw error;
        }
    }

    File directory() throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create save directory");
        return folder;
    }

    byte[] read(String name) throws IOException {
        // A missing file returns null, but the folder is created even for a read.
        try { return new AtomicFile(new File(directory(), name)).readFully(); }
        catch (FileNotFoundException missing) { return null; }
    }

    void write(String name, byte[] data) throws IOException {
        AtomicFile file = new AtomicFile(new File(directory(), name));
        FileOutputStream output = file.startWrite();
        try { output.write(data); file.finishWrite(output); }
        catch (IOException | RuntimeException error) {
            file.failWrite(output);
            throw error;
        }
    }
}
