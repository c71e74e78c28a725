/*
 * Stand-in for LibretroDroid's native bridge (LibretroDroid and its libretro cores are not served
 * here, and an emulator is not rebuilt): a small machine that runs the game file it was given. It
 * counts the frames it runs, keeps the buttons and sticks each port holds, and keeps battery RAM
 * that play changes; serializeState, unserializeState, serializeSRAM and reset really save and
 * restore that state. See README, "Stand-ins".
 */
package com.swordfish.libretrodroid;

import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class LibretroDroid {
    private static final String MAGIC = "stand-in-state-1";
    static final int PORTS = 4;
    // The one running machine, as the native library holds one core at a time.
    static byte[] rom = new byte[0];
    static String game = "";
    static long frames;
    static final boolean[][] held = new boolean[PORTS][KeyEvent.getMaxKeyCode() + 1];
    static final float[][] sticks = new float[PORTS][4];
    static final int[] controllerTypes = new int[PORTS];
    static byte[] sram = new byte[0];
    static long inputs;

    private LibretroDroid() {}

    static synchronized void load(String name, byte[] content, byte[] battery) {
        rom = content;
        game = name;
        sram = battery != null && battery.length > 0 ? battery.clone() : new byte[8 * 1024];
        reset();
    }

    static synchronized void step() { frames++; }

    public static synchronized void onKeyEvent(int port, int action, int keyCode) {
        if (port < 0 || port >= PORTS || keyCode < 0 || keyCode >= held[port].length) return;
        held[port][keyCode] = action == KeyEvent.ACTION_DOWN;
        if (action != KeyEvent.ACTION_DOWN) return;
        // A press is what the game writes to its battery RAM.
        inputs++;
        sram[(int) ((frames + inputs) % sram.length)] ^= (byte) keyCode;
    }

    public static synchronized void onMotionEvent(int port, int source, float x, float y) {
        if (port < 0 || port >= PORTS || source < 1 || source > 2) return;
        sticks[port][(source - 1) * 2] = x;
        sticks[port][(source - 1) * 2 + 1] = y;
        inputs++;
    }

    public static synchronized void setControllerType(int port, int type) {
        if (port >= 0 && port < PORTS) controllerTypes[port] = type;
    }

    public static synchronized byte[] serializeState() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(MAGIC);
        out.writeUTF(game);
        out.writeLong(frames);
        out.writeLong(inputs);
        for (boolean[] port : held) for (boolean key : port) out.writeBoolean(key);
        for (float[] port : sticks) for (float axis : port) out.writeFloat(axis);
        out.writeInt(sram.length);
        out.write(sram);
        return bytes.toByteArray();
    }

    /** A state of another game or of another format is refused and changes nothing. */
    public static synchronized boolean unserializeState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (!MAGIC.equals(in.readUTF()) || !game.equals(in.readUTF())) return false;
            long savedFrames = in.readLong(), savedInputs = in.readLong();
            boolean[][] savedHeld = new boolean[PORTS][held[0].length];
            for (boolean[] port : savedHeld) for (int i = 0; i < port.length; i++) port[i] = in.readBoolean();
            float[][] savedSticks = new float[PORTS][4];
            for (float[] port : savedSticks) for (int i = 0; i < port.length; i++) port[i] = in.readFloat();
            byte[] savedRam = new byte[in.readInt()];
            in.readFully(savedRam);
            frames = savedFrames;
            inputs = savedInputs;
            for (int port = 0; port < PORTS; port++) {
                held[port] = savedHeld[port];
                sticks[port] = savedSticks[port];
            }
            sram = savedRam;
            return true;
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    public static synchronized byte[] serializeSRAM() { return sram.clone(); }

    /** Restarts the game: frames and input start again, battery RAM stays as a console's would. */
    public static synchronized void reset() {
        frames = 0;
        inputs = 0;
        for (boolean[] port : held) Arrays.fill(port, false);
        for (float[] port : sticks) Arrays.fill(port, 0f);
    }
}
