/*
 * The TV stand-in (a device is not rebuilt; see README, "Stand-ins"). It hosts the app under
 * Robolectric as Android would: it starts MainActivity as the launcher does, starts
 * NativeGameActivity when the app asks and hands its result back, answers the system screens
 * (all-files access, the document pickers) as the script says, offers a host folder as shared
 * storage and one gamepad besides the remote, reports OpenGL ES 3.0, puts placeholder core
 * libraries where the app looks for them, and prints what the screen shows and saves screenshots.
 * It resolves the Wikimedia Commons host names to this machine, where the script can start the
 * Commons stand-in. Usage: stubs/tv/run SCRIPT [STORAGE_FOLDER]; one action a line (see README).
 */
package com.fenlatra.retrotv.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatra.retrotv.MainActivity;
import com.fenlatra.retrotv.NativeGameActivity;
import com.fenlatra.retrotv.commons.CommonsServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class Television {
    private static final int PAD = 5;

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("usage: stubs/tv/run SCRIPT [STORAGE_FOLDER]");
            System.exit(2);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("tv.script", new File(args[0]).getAbsolutePath());
        if (args.length > 1) System.setProperty("tv.storage", new File(args[1]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("TV stopped: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public static final class Session {
        private final File home = new File(System.getProperty("tv.home", ".tv")).getAbsoluteFile();
        private Application app;
        private ActivityController<MainActivity> launcher;
        private ActivityController<NativeGameActivity> game;
        private Intent gameIntent;
        private ShadowActivity.IntentForResult screen;
        private CharSequence lastToast;
        private CommonsServer commons;

        @Test public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            // A device keeps the app's data folder at one path, and the app keeps paths inside it:
            // the TV's is .tv/data at every start, where Robolectric would make a new one.
            File data = new File(home, "data");
            data.mkdirs();
            app.getApplicationInfo().dataDir = data.getPath();
            Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
            ReflectionHelpers.setField(apk, "mDataDir", data.getPath());
            ReflectionHelpers.setField(apk, "mDataDirFile", data);
            host();
            launcher = Robolectric.buildActivity(MainActivity.class).setup();
            // Robolectric's activity reports only the focus it is told of; the window's focus
            // changes are told to it, as Android's activity reads them from its window.
            View decor = launcher.get().getWindow().getDecorView();
            shadowOf(launcher.get()).setCurrentFocus(decor.findFocus());
            decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(launcher.get()).setCurrentFocus(now));
            settle();
            for (String line : Files.readAllLines(new File(System.getProperty("tv.script")).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                act(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
                settle();
            }
            if (game != null) game.pause().stop().destroy();
            launcher.pause().stop().destroy();
            if (commons != null) commons.close();
            pass(300);
        }

        /** The device: storage, permissions, system screens, gamepad, graphics and core libraries. */
        private void host() throws IOException {
            // The shared storage volume: the host folder given, or one kept beside the app's data.
            File storage = new File(System.getProperty("tv.storage", new File(home, "storage").getPath()));
            new File(storage, "Download").mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
            ReflectionHelpers.<List<File>>getStaticField(ShadowEnvironment.class, "externalDirs").add(0, storage);
            allFilesAccess(new File(home, "all-files-access").isFile());
            Robolectric.buildContentProvider(HostDocuments.class).create(HostDocuments.AUTHORITY);
            ShadowPackageManager packages = shadowOf(app.getPackageManager());
            ComponentName system = new ComponentName("com.android.tv.system", "com.android.tv.system.Screens");
            packages.addActivityIfNotPresent(system);
            for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE,
                Intent.ACTION_CREATE_DOCUMENT, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION}) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addCategory(Intent.CATEGORY_OPENABLE);
                if (action.equals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)) filter.addDataScheme("package");
                else if (!action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) try { filter.addDataType("*/*"); } catch (IntentFilter.MalformedMimeTypeException impossible) { throw new AssertionError(impossible); }
                packages.addIntentFilterForActivity(system, filter);
            }
            shadowOf(app).checkActivities(true);
            shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder().setId(PAD)
                .setName("TV Gamepad").setDescriptor("tv-gamepad").setVendorId(0x45e).setProductId(0x2e0).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD).build());
            ConfigurationInfo graphics = new ConfigurationInfo();
            graphics.reqGlEsVersion = 0x00030000;
            shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(graphics);
            File libraries = new File(home, "lib");
            libraries.mkdirs();
            for (String core : new String[]{"libgenesis_plus_gx_libretro.so", "libmupen64plus_next_gles3_libretro.so",
                "libsnes9x_libretro.so", "libgambatte_libretro.so", "libpcsx_rearmed_libretro.so"}) {
                File library = new File(libraries, core);
                if (!library.isFile()) Files.write(library.toPath(), ("placeholder core library " + core).getBytes(StandardCharsets.UTF_8));
            }
            app.getApplicationInfo().nativeLibraryDir = libraries.getPath();
            // A TV has no touch screen: its windows start out of touch mode.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        }

        private void act(String action, String argument) throws Exception {
            if (screen != null && Stream.of("key", "pad", "stick").anyMatch(action::equals)) {
                System.out.println("  (a system screen is open: answer it first)");
                return;
            }
            switch (action) {
                case "key" -> key(code(argument), -1, InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD);
                case "pad" -> key(code(argument), PAD, InputDevice.SOURCE_GAMEPAD);
                case "stick" -> stick(argument.split("\\s+"));
                case "allow", "deny" -> permission(action.equals("allow"));
                case "pick" -> pick(new File(argument).getAbsoluteFile());
                case "cancel" -> answer(Activity.RESULT_CANCELED, null);
                case "wait" -> pass(Long.parseLong(argument));
                case "show" -> show();
                case "shot" -> shot(argument);
                case "commons" -> commons(argument);
                default -> System.out.println("  unknown action " + action);
            }
        }

        /** Starts the Wikimedia Commons stand-in on the folder given, or stops it. */
        private void commons(String folder) throws Exception {
            if (commons != null) commons.close();
            commons = null;
            if (folder.equals("stop")) return;
            commons = new CommonsServer(new File(folder).getAbsoluteFile(), new File(System.getProperty("tv.keystore")));
            System.out.println("  [Wikimedia Commons stand-in serving " + new File(folder).getAbsolutePath() + "]");
        }

        private static int code(String name) throws ReflectiveOperationException {
            return KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        }

        private void key(int code, int device, int source) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                dispatch(new KeyEvent(now, now, action, code, 0, 0, device, 0, 0, source));
            }
        }

        private void stick(String[] axes) {
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
            coords[0].setAxisValue(MotionEvent.AXIS_X, Float.parseFloat(axes[0]));
            coords[0].setAxisValue(MotionEvent.AXIS_Y, Float.parseFloat(axes[1]));
            long now = SystemClock.uptimeMillis();
            dispatch(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
        }

        /**
         * Input goes to the window on top, through its view root, as the system delivers it. Back
         * goes to the window's callback, as the system's back dispatch hands it to the activity or
         * dialog on top.
         */
        private void dispatch(InputEvent event) {
            View top = top();
            if (event instanceof KeyEvent && ((KeyEvent) event).getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Dialog dialog = dialog();
                if (dialog != null) dialog.dispatchKeyEvent((KeyEvent) event);
                else activity().dispatchKeyEvent((KeyEvent) event);
                idle();
                return;
            }
            ((ShadowViewRootImpl) Shadow.extract(top.getViewRootImpl())).callWindowFocusChanged(true);
            idle();
            top.getViewRootImpl().dispatchInputEvent(event);
            idle();
        }

        private Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
            return null;
        }

        private Activity activity() { return game != null ? game.get() : launcher.get(); }

        private View top() {
            Dialog dialog = dialog();
            return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        }

        /** The all-files access switch the system's permission screen sets. */
        private void allFilesAccess(boolean allowed) {
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        }

        private void permission(boolean allow) {
            if (screen == null || !Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(screen.intent.getAction())) {
                System.out.println("  no permission screen is open");
                return;
            }
            allFilesAccess(allow);
            File flag = new File(home, "all-files-access");
            if (allow) try { flag.createNewFile(); } catch (IOException ignored) { } else flag.delete();
            answer(Activity.RESULT_CANCELED, null);
        }

        /** The pickers answer with content URIs of the host's files, served by HostDocuments. */
        private void pick(File file) throws IOException {
            if (screen == null) { System.out.println("  no picker is open"); return; }
            String type = screen.intent.getAction();
            Uri uri;
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(type)) uri = DocumentsContract.buildTreeDocumentUri(HostDocuments.AUTHORITY, file.getPath());
            else {
                if (Intent.ACTION_CREATE_DOCUMENT.equals(type)) { file.getParentFile().mkdirs(); file.createNewFile(); }
                uri = DocumentsContract.buildDocumentUri(HostDocuments.AUTHORITY, file.getPath());
            }
            answer(Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        }

        private void answer(int result, Intent data) {
            if (screen == null) { System.out.println("  no system screen is open"); return; }
            ShadowActivity.IntentForResult answered = screen;
            screen = null;
            launcher.resume();
            shadowOf(launcher.get()).receiveResult(answered.intent, result, data);
        }

        /** Lets the app's timers run and its background work go on for that long. */
        private void pass(long ms) throws InterruptedException {
            for (long waited = 0; waited < ms; waited += 10) {
                // The main looper's clock moves only as this loop advances it, in 10 ms steps,
                // unlike a device's, which runs by itself. The real sleep gives background threads
                // time, and a wait that is not a multiple of 10 is rounded up: 25 runs three
                // steps, 30 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                settle();
            }
        }

        private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

        /** Starts and ends activities as Android would, after each step. */
        private void settle() {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(launcher.get()).getNextStartedActivityForResult();
            // Only the launcher's started activities are read, and each start made without asking
            // for a result is drained here and never launched, unlike Android, which would open
            // it; activities the game starts are not read at all.
            while (shadowOf(launcher.get()).getNextStartedActivity() != null) { }
            if (started != null) {
                ComponentName component = started.intent.getComponent();
                if (component != null && component.getClassName().equals(NativeGameActivity.class.getName())) {
                    launcher.pause();
                    gameIntent = started.intent;
                    game = Robolectric.buildActivity(NativeGameActivity.class, started.intent).setup();
                    System.out.println("  [the game starts]");
                } else {
                    screen = started;
                    launcher.pause();
                    System.out.println("  [system screen: " + started.intent.getAction() + "; answer with "
                        + (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.intent.getAction()) ? "allow or deny" : "pick PATH or cancel") + "]");
                }
                idle();
            }
            if (game != null && game.get().isFinishing()) {
                ShadowActivity finished = shadowOf(game.get());
                int result = finished.getResultCode();
                Intent data = finished.getResultIntent();
                game.pause().stop().destroy();
                game = null;
                shadowOf(launcher.get()).receiveResult(gameIntent, result, data);
                launcher.resume();
                System.out.println("  [back in the library]");
                idle();
            }
        }

        private void show() {
            Dialog dialog = dialog();
            if (dialog != null) {
                View root = dialog.getWindow().getDecorView();
                ListView list = find(root, ListView.class);
                List<String> texts = texts(root, list);
                System.out.println("  panel: " + (texts.isEmpty() ? "" : texts.get(0)));
                if (list != null) for (int row = 0; row < list.getChildCount(); row++) {
                    View item = list.getChildAt(row);
                    System.out.println("   " + (item.getBackground() != null ? "> " : "  ") + ((TextView) item).getText());
                }
                for (String text : texts.subList(Math.min(1, texts.size()), texts.size())) System.out.println("  " + text.replace("\n", "\n  "));
            } else {
                Activity activity = activity();
                System.out.println("  screen: " + (game != null ? "[the game's picture] " : "") + String.join(" | ", texts(activity.getWindow().getDecorView(), null)));
                View focused = activity.getWindow().getDecorView().findFocus();
                if (focused != null && game == null) System.out.println("  focused: " + String.join(" ", texts(focused, null)) + (focused.getTag() == null ? "" : " [" + focused.getTag() + "]"));
            }
            if (screen != null) System.out.println("  system screen open: " + screen.intent.getAction());
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != lastToast) System.out.println("  toast: " + toast);
            lastToast = toast;
        }

        private void shot(String name) throws IOException {
            View base = activity().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            base.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                View window = dialog.getWindow().getDecorView();
                canvas.drawColor(0x8C000000);
                canvas.save();
                canvas.translate((base.getWidth() - window.getWidth()) / 2f, (base.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            File file = new File(new File(home, "shots"), name.endsWith(".png") ? name : name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("  saved " + file);
        }

        private static List<String> texts(View view, View skip) {
            List<String> out = new ArrayList<>();
            collect(view, skip, out);
            return out;
        }

        private static void collect(View view, View skip, List<String> out) {
            if (view == skip || view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), skip, out);
        }

        private static <T> T find(View view, Class<T> type) {
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
            return null;
        }
    }
}
