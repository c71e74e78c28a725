/*
 * Robolectric tests that run NativeGameActivity on a 960×540 landscape TV configuration and check
 * what a player sees and what lands on disk. Before each test, cores() points nativeLibraryDir at
 * a folder that holds a file for every NativeCore binary. intent() writes a generated ROM and
 * builds the launch intent, and play() starts the activity and advances the main looper's clock so
 * the game runs. Tests work the in-game menu through the Tv helpers and check the results in
 * several ways. They read the bytes LibretroDroid.serializeState returns for the frame count and
 * held keys. They also check files under the app's files folder, toasts and view scaling.
 */
package com.fenlatra.retrotv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.swordfish.libretrodroid.GLRetroView;
import com.swordfish.libretrodroid.LibretroDroid;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class NativeGameActivityTest {
    /**
     * Holds the core library folder and, in one test, the scanned Games folder; JUnit deletes it
     * after each test.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private Application app;
    /**
     * Library key for the name game; intent() stores the ROM under this key, and the save and
     * preview paths checked below are built from it.
     */
    private final String id = Library.key("game");

    /**
     * Runs before each test. It points the application's nativeLibraryDir at a fresh folder and,
     * for every NativeCore, writes a file under its binary name that holds only the four ELF magic
     * bytes (0x7f E L F).
     */
    @Before public void cores() throws IOException {
        app = RuntimeEnvironment.getApplication();
        File libraries = temporary.newFolder("lib");
        app.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        for (NativeCore core : NativeCore.values()) Tv.write(new File(libraries, core.binary), new byte[]{0x7f, 'E', 'L', 'F'});
    }

    /**
     * Writes a 4096-byte ROM from Tv.bytes with seed 5 to the cache path
     * game-files-v1/<id>/Game.rom. It then puts the system, ROM key, path, signature and continue
     * flag into native.* extras.
     */
    private Intent intent(String system, String signature, boolean continuing) throws IOException {
        File rom = Tv.write(new File(app.getCacheDir(), "game-files-v1/" + id + "/Game.rom"), Tv.bytes(4096, 5));
        return new Intent(app, NativeGameActivity.class).putExtra("native.system", system).putExtra("native.rom", id)
            .putExtra("native.path", rom.getPath()).putExtra("native.signature", signature).putExtra("native.continue", continuing);
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the 200 ms of looper
     * time after it lets posted work run, which the first test needs for frames() to be above
     * zero.
     */
    private NativeGameActivity play(Intent intent) {
        ActivityController<NativeGameActivity> controller = Robolectric.buildActivity(NativeGameActivity.class, intent).setup();
        run(200);
        return controller.get();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due in that span, so timed
     * game and UI work moves on without real waiting.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends a down and then an up event for code, with 20 ms of looper time after each. A negative
     * device id marks the events as keyboard input and any other id as gamepad input.
     */
    private static void key(Activity activity, int code, int device) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0, 0,
                device, 0, 0, device < 0 ? InputDevice.SOURCE_KEYBOARD : InputDevice.SOURCE_GAMEPAD));
            run(20);
        }
    }

    /**
     * Polls through Tv.until until the latest toast reads text. An earlier toast with the same
     * text would also pass, so tests call ShadowToast.reset first when they need a new one.
     */
    private static void toast(String text) {
        Tv.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), "toast " + text);
    }

    /** The stand-in machine's frame count, read from its serialized state. */
    private static long frames() throws IOException {
        // The serialized state starts with two UTF strings and then the frame count as a long, so
        // both strings are read past first.
        DataInputStream state = new DataInputStream(new ByteArrayInputStream(LibretroDroid.serializeState()));
        state.readUTF();
        state.readUTF();
        return state.readLong();
    }

    private static boolean held(int port, int keyCode) throws IOException {
        DataInputStream state = new DataInputStream(new ByteArrayInputStream(LibretroDroid.serializeState()));
        state.readUTF();
        state.readUTF();
        // After the two strings, 16 bytes are skipped, followed by one boolean per key code from 0
        // to getMaxKeyCode() for each port in turn. Port 0 with KEYCODE_BUTTON_X (99) is read
        // after skipping 16 + 99 = 115 bytes, and port 1 starts getMaxKeyCode() + 1 bytes later.
        state.skipBytes(16 + port * (KeyEvent.getMaxKeyCode() + 1) + keyCode);
        return state.readBoolean();
    }

    /**
     * Draws the view into a new ARGB bitmap of its current size and reads one pixel, so the view
     * must already be laid out with a nonzero size.
     */
    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test public void theGameStartsAndBackOpensTheGameMenu() throws Exception {
        NativeGameActivity game = play(intent("snes", "sig", false));
        // Once play() has run for 200 ms, no visible text may start with Starting; on failure, the
        // assertion message lists all the texts.
        assertFalse(Tv.texts(game.getWindow().getDecorView()).toString(), Tv.texts(game.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Starting")));
        assertTrue(frames() > 0);
        key(game, KeyEvent.KEYCODE_BACK, -1);
        assertTrue(Tv.panel().containsAll(java.util.List.of("Game menu", "Continue playing", "Save state", "Capture preview now")));
        // Frames are compared across 200 ms of looper time: with the menu open the count must stay
        // the same, and after Continue playing it must grow.
        long paused = frames();
        run(200);
        assertEquals(paused, frames());
        Tv.choose("Continue playing");
        run(200);
        assertTrue(frames() > paused);
    }

    @Test public void saveAsksBeforeReplacingAndLoadRestoresTheSlot() throws Exception {
        NativeGameActivity game = play(intent("snes", "sig", false));
        NativeSaveFiles saves = new NativeSaveFiles(app.getFilesDir(), "snes", id);
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Save state");
        Tv.choose("Slot 2 · Empty");
        toast("Game state saved");
        assertTrue(saves.hasState(2));
        Tv.back();
        Tv.choose("Save state");
        Tv.choose("Slot 2 · Saved");
        assertTrue(Tv.panel().contains("Replace slot 2"));
        // Clearing the toast record stops the earlier Game state saved toast from passing the next
        // check before the replace is done.
        ShadowToast.reset();
        Tv.choose("Replace");
        toast("Game state saved");
        byte[] saved = saves.readState(2, "sig");
        Tv.back();
        Tv.choose("Continue playing");
        // 300 ms of play moves the state on, so the later equality shows that Load state brought
        // the slot back and not that the state never changed.
        run(300);
        assertFalse(java.util.Arrays.equals(saved, LibretroDroid.serializeState()));
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Load state");
        Tv.choose("Slot 2 · Saved");
        toast("Game state restored");
        assertArrayEquals(saved, LibretroDroid.serializeState());
        assertTrue(new File(app.getFilesDir(), "native-saves-v1/snes/" + id + "/manual-2.mrkstate").isFile());
    }

    @Test public void displayModeAndGraphicsFilterChangeTheView() throws Exception {
        NativeGameActivity game = play(intent("snes", "sig", false));
        GLRetroView view = Tv.find(game.getWindow().getDecorView(), GLRetroView.class);
        assertEquals(1f, view.getScaleX(), 0.001f);
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Display mode");
        Tv.choose("Zoom to fill");
        // Zoom to fill stretches a 4:3 picture across the 16:9 screen: (960/540) / (4/3) = 1.778 /
        // 1.333 ≈ 1.333 horizontal scale.
        assertEquals((960f / 540f) / (4f / 3f), view.getScaleX(), 0.01f);
        // Pixel (5, 1) near the top-left edge must change colour with the filter, and the choice
        // must read back through EmulatorSettings for this core and ROM key.
        int before = pixel(view, 5, 1);
        Tv.choose("Graphics filter");
        Tv.choose("CRT Classic");
        run(50);
        assertNotEquals(before, pixel(view, 5, 1));
        assertEquals("CRT Classic", new EmulatorSettings(game, NativeCore.SNES, id).value("graphics"));
    }

    @Test public void restartRunsTheGameFromItsStart() throws Exception {
        NativeGameActivity game = play(intent("snes", "sig", false));
        // Another 500 ms pushes the frame count up, so a lower count after Restart shows that the
        // game began again; no dialog may stay open afterwards.
        run(500);
        long before = frames();
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Restart game");
        Tv.choose("Restart");
        assertTrue(frames() < before);
        assertFalse(Tv.dialog() != null);
    }

    @Test public void capturePreviewNowSavesTheFrame() throws Exception {
        NativeGameActivity game = play(intent("snes", "sig", false));
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Capture preview now");
        toast("Gameplay preview saved");
        File preview = new File(app.getFilesDir(), "game-previews-v1/" + id + ".jpg");
        assertTrue(preview.isFile());
        assertEquals(320, android.graphics.BitmapFactory.decodeFile(preview.getPath()).getWidth());
    }

    @Test public void enoughInteractionCapturesAnAutomaticPreview() throws Exception {
        NativeGameActivity game = play(intent("snes", "sig", false));
        // Two presses 1.7 s apart, followed by 6.6 s of looper time, must lead the activity to
        // capture a preview by itself; Tv.until then waits for the file in real time.
        key(game, KeyEvent.KEYCODE_BUTTON_START, -1);
        run(1700);
        key(game, KeyEvent.KEYCODE_BUTTON_A, -1);
        File preview = new File(app.getFilesDir(), "game-previews-v1/" + id + ".jpg");
        run(6600);
        Tv.until(preview::isFile, "the automatic preview");
    }

    @Test public void returnToLibraryWritesTheAutosaveThatContinueRestores() throws Exception {
        File folder = temporary.newFolder("Games");
        Tv.write(new File(folder, "Mario.sfc"), Tv.bytes(8192, 3));
        new Library(app).addFolder(Uri.fromFile(folder), "Games");
        // The wait needs both the console-snes tile and exactly one listing before anything is
        // clicked.
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tv.until(() -> library.getWindow().getDecorView().findViewWithTag("console-snes") != null && new Library(app).listings().size() == 1, "the scan");
        Tv.click(library, "console-snes");
        Tv.click(library, "play");
        Tv.until(() -> shadowOf(library).peekNextStartedActivityForResult() != null, "the launch");
        // Robolectric records the intent MainActivity started for a result without starting it, so
        // the test starts the game from that intent itself.
        Intent launch = shadowOf(library).getNextStartedActivityForResult().intent;
        NativeGameActivity game = play(launch);
        key(game, KeyEvent.KEYCODE_BUTTON_A, -1);
        run(300);
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Return to library");
        Tv.until(game::isFinishing, "the game to finish");
        // A snapshot taken right after the game finished; its frame count is the floor that the
        // continued game must reach.
        byte[] left = LibretroDroid.serializeState();
        String folderOfSaves = "native-saves-v1/snes/" + launch.getStringExtra("native.rom") + "/";
        assertTrue(new File(app.getFilesDir(), folderOfSaves + "automatic.mrkstate").isFile());
        assertTrue(new File(app.getFilesDir(), folderOfSaves + "battery.srm").isFile());
        // Delivering RESULT_OK returns the finished game to the library before play is clicked
        // again.
        shadowOf(library).receiveResult(launch, Activity.RESULT_OK, null);

        Tv.click(library, "play");
        Tv.until(() -> Tv.showing("Continue from autosave"), "the continue prompt");
        Tv.choose("Continue from autosave");
        Intent again = shadowOf(library).getNextStartedActivityForResult().intent;
        play(again);
        toast("Game state restored");
        // The continued game also ran 200 ms inside play(), so its frame count must be at least
        // the snapshot's.
        assertTrue(frames() >= frames(left));
    }

    /**
     * Same layout as frames(): two UTF strings and then the long frame count, read from a stored
     * snapshot instead of the live state.
     */
    private static long frames(byte[] state) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
        in.readUTF();
        in.readUTF();
        return in.readLong();
    }

    @Test public void aGamepadClaimsPortOneAndItsButtonsReachTheCoreInRetroPadOrder() throws Exception {
        // The pad is registered with InputManager as device 7 before the activity starts; the
        // events below carry that id and the gamepad source.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("Test pad").setDescriptor("pad-7")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        NativeGameActivity game = play(intent("snes", "sig", false));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        run(20);
        // X must show as held on port 0 under KEYCODE_BUTTON_X and not under A, and the up event
        // must clear it.
        assertTrue(held(0, KeyEvent.KEYCODE_BUTTON_X));
        assertFalse(held(0, KeyEvent.KEYCODE_BUTTON_A));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        run(20);
        assertFalse(held(0, KeyEvent.KEYCODE_BUTTON_X));
        key(game, KeyEvent.KEYCODE_BACK, -1);
        Tv.choose("Controller settings");
        assertTrue(Tv.panel().contains("Player 1 · Test pad"));
    }

    @Test public void thePlayStationStickDrivesTheDpad() throws Exception {
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(8).setName("Stick pad").setDescriptor("pad-8")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        NativeGameActivity game = play(intent("psx", "sig", false));
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // A full right deflection (AXIS_X = 1) from device 8's joystick source must hold d-pad
        // right on port 0 and leave left released.
        coords[0].setAxisValue(MotionEvent.AXIS_X, 1f);
        game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 8, 0, InputDevice.SOURCE_JOYSTICK, 0));
        run(50);
        assertTrue(held(0, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(held(0, KeyEvent.KEYCODE_DPAD_LEFT));
    }

    @Test public void anAutosaveSignedForAnotherRomIsRefused() throws Exception {
        NativeSaveFiles saves = new NativeSaveFiles(app.getFilesDir(), "snes", id);
        // Slot 0 is written with the signature gpgx:one. That signature counts as compatible and
        // another does not, and reading with the other one gives null; slot 0 maps to the
        // automatic file and slot 3 to manual-3.
        saves.writeState(0, "gpgx:one", new byte[]{1, 2});
        assertTrue(saves.compatible(0, "gpgx:one"));
        assertFalse(saves.compatible(0, "gpgx:two"));
        assertEquals(null, saves.readState(0, "gpgx:two"));
        assertEquals("manual-3.mrkstate", NativeSaveFiles.stateName(3));
        assertEquals("automatic.mrkstate", NativeSaveFiles.stateName(0));
    }
}
