/*
 * Static helpers for Robolectric tests that read the screen and drive it the way a TV user would.
 * until() waits for a condition by pumping the main looper in real time. texts(), panel() and
 * showing() collect visible text from a view tree or from the latest showing dialog. choose() and
 * back() move through a dialog's list with d-pad keys. The remaining helpers work on activities
 * and build files for tests: ROM bytes, ZIPs, JPEGs and a shared-storage setup. Most actions idle
 * the main looper afterwards so that posted work runs before the next check.
 */
package com.fenlatra.retrotv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads the screen and works the app's menus as a remote would. */
final class Tv {
    private Tv() {}

    /** Runs the main looper until the condition holds; the app's storage jobs run on their own threads. */
    static void until(BooleanSupplier condition, String what) {
        // 15 seconds of real time, not looper time. Each pass idles the looper, tests the
        // condition, then sleeps 5 ms so other threads can progress. On timeout, the failure lists
        // the top dialog's visible text, or an empty list when no dialog is showing.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Timed out waiting for " + what + "; screen: " + texts(rootOfTop()));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Depth-first in child order: a view that is not VISIBLE ends the walk for its whole subtree,
     * and empty texts are left out.
     */
    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Only the most recent dialog counts, and only while it is showing; an older dialog still open
     * behind a dismissed newer one gives null.
     */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View rootOfTop() {
        Dialog dialog = dialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    /** The open panel's title, rows and hint, in that order. */
    static List<String> panel() {
        // Idling first lets a panel posted by the last key press appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = dialog();
        assertNotNull("no panel open", dialog);
        return texts(dialog.getWindow().getDecorView());
    }

    static boolean showing(String title) {
        Dialog dialog = dialog();
        return dialog != null && texts(dialog.getWindow().getDecorView()).contains(title);
    }

    /** Moves down the open panel to the row that is label, or else starts with it, and confirms it. */
    static void choose(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = dialog();
        assertNotNull("no panel open for " + label, dialog);
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        int row = -1;
        // Scanning from the last row to the first, an exact match is kept once found; otherwise,
        // the lowest prefix match wins. With rows Restart game and Restart, label Restart takes
        // row 1 and then keeps it when it reaches Restart game at row 0.
        for (int i = list.getCount() - 1; i >= 0; i--) if (String.valueOf(list.getItemAtPosition(i)).startsWith(label) && (row < 0 || !String.valueOf(list.getItemAtPosition(row)).equals(label))) row = i;
        if (row < 0) fail("no row " + label + " in " + panel());
        // One up press per row reaches the first row from any start; row down presses then land on
        // the chosen row, and center confirms it.
        for (int i = 0; i < list.getCount(); i++) press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        for (int i = 0; i < row; i++) press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back() {
        // Needs a showing dialog, since the back key goes to the latest one.
        press(dialog(), KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Dialog dialog, int key) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * A TV's remote: the activity is told of its window's focus, as Android's activity reads it
     * from its window (Robolectric's reports only what it is told), and keys go through the view
     * root, which moves focus as a TV does.
     */
    static void remote(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(now));
    }

    static void key(android.app.Activity activity, int code) {
        View decor = activity.getWindow().getDecorView();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(action, code));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String focused(android.app.Activity activity) {
        View focus = activity.getWindow().getDecorView().findFocus();
        // Gives null only when nothing has focus, and the string null when the focused view has no
        // tag, since String.valueOf turns a null object into that string.
        return focus == null ? null : String.valueOf(focus.getTag());
    }

    static void click(android.app.Activity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("no view tagged " + tag, view);
        // performClick calls the click handling directly, with no focus or key events; the idle
        // then runs whatever the click posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order search that tests the view itself first and then the children in order, returning
     * the first instance of type or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static File write(File file, byte[] data) throws IOException {
        // Creates any missing parent folders and overwrites an existing file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
        return file;
    }

    /** Shared storage at root, with all-files access on or off, as the TV's settings give it. */
    static void storage(File root, boolean allowed) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        new File(root, "Download").mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // Robolectric keeps the external folders in a static list, and root is put first in it by
        // reflection. The all-files app-op is then set to allowed or errored for this app's uid
        // and package.
        List<File> dirs = org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowEnvironment.class, "externalDirs");
        dirs.add(0, root);
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.getApplicationInfo().uid, app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Answers the picker or system screen the activity opened last. */
    static android.content.Intent answer(android.app.Activity activity, int result, android.content.Intent data) {
        // Takes the next intent recorded as started for a result, delivers result and data for it,
        // and returns it for checks; fails when none is queued.
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no screen opened", opened);
        shadowOf(activity).receiveResult(opened.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
        return opened.intent;
    }

    static boolean onScreen(android.app.Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** A ZIP of name, bytes pairs. */
    static File zip(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The entries alternate a String name and a byte[] body, so a ZIP of two files takes
            // four arguments after file.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file;
    }

    /** A Mega Drive ROM: SEGA at 0x100 and bytes that follow from the seed. */
    static byte[] segaRom(int seed) {
        byte[] rom = new byte[64 * 1024];
        // Byte i is (i*31 + seed) cut to 8 bits: seed 3 gives 3, 34, 65, and byte 10 is 313 − 256
        // = 57. The 16 header bytes at 0x100 then overwrite that pattern.
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i * 31 + seed);
        System.arraycopy("SEGA MEGA DRIVE ".getBytes(), 0, rom, 0x100, 16);
        return rom;
    }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // Byte i is (i*7 + seed) cut to 8 bits, so size 4 with seed 5 gives 5, 12, 19, 26; seeds
        // that differ mod 256 change every byte.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + seed);
        return data;
    }

    /** A small JPEG that decodes as a picture. */
    static byte[] jpeg(int color) {
        // A 64×48 bitmap filled with one colour, compressed as JPEG at quality 90.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
