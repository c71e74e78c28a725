/*
 * Routes key and joystick events from an Android activity into up to four player ports and
 * forwards changed controller snapshots to a Playback. It also drives an in-game TV menu for
 * pause, save slots, emulator settings and controller mapping. start resets the session, and input
 * is only sent once started confirms the matching file and sets ready. Physical devices are bound
 * to ports on first deliberate input and unbound when removed. Every menu screen passes through
 * panel, which bumps menuRevision so that settings callbacks arriving after the screen changed are
 * dropped.
 */
package com.fenlatra.retrotv;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameSession implements InputManager.InputDeviceListener {
    private final Activity activity;
    private final Playback playback;
    private final InputManager inputManager;
    private String system;
    private String file;
    /**
     * Set only by started for the current file and cleared by start and failed; sendInput forwards
     * nothing while it is false.
     */
    private boolean ready;
    private boolean scheduled;
    /**
     * Set by suspend and cleared by restore or start; while set, started marks the core ready but
     * leaves the game paused.
     */
    private boolean interrupted;
    /**
     * Thumb-stick clicks are counted per device, so a click from another device restarts the
     * bitmask (1 = left, 2 = right).
     */
    private int stickDevice = -1;
    private int stickButtons;
    /**
     * Parallel arrays indexed by port; devices holds -1 and descriptors holds an empty string for
     * an unbound port.
     */
    private final TvController[] players = new TvController[4];
    private final int[] devices = {-1, -1, -1, -1};
    private final String[] descriptors = {"", "", "", ""};
    /**
     * Port whose profile ControllerSetup is editing, chosen in the controllers list.
     */
    private int editing;
    private TvGameMenu menu;
    private int menuRevision;

    GameSession(Activity activity, Playback playback) {
        this.activity = activity;
        this.playback = playback;
        inputManager = activity.getSystemService(InputManager.class);
        // Registered on the main looper so device callbacks run on the same thread as the event
        // handlers that share these arrays.
        inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
    }

    /**
     * Player 1 always gets a default profile with an empty descriptor, because input that has no
     * device of its own falls back to port 0. A null system leaves the session inactive.
     */
    void start(String system, String file) {
        ready = false;
        interrupted = false;
        dismissMenu();
        stickButtons = 0;
        this.system = system;
        this.file = file;
        Arrays.fill(players, null);
        Arrays.fill(devices, -1);
        Arrays.fill(descriptors, "");
        if (system != null) players[0] = controller("");
    }

    /**
     * Clearing ready makes showPause build the reduced menu that offers only leaving or settings.
     */
    void failed() {
        ready = false;
        showPause();
    }

    boolean active() { return system != null; }

    void started(String started) {
        // Ignores notifications for any file other than the one passed to start, such as a late
        // callback from an earlier game.
        if (!active() || file == null || !file.equals(started)) return;
        ready = true;
        if (interrupted) return;
        // If the menu is open, it is rebuilt so the full pause menu replaces the not-ready one.
        if (menu != null && menu.isShowing()) showPause();
        else {
            playback.view().requestFocus();
            sendInput();
        }
    }

    private TvController controller(String descriptor) {
        return TvController.savedProfile(activity, system, descriptor);
    }

    /**
     * Resolution order: negative ids, and virtual or unknown devices, share port 0. An already
     * bound id returns its port. Otherwise the method returns -1 when assign is false or no port
     * is free. Example: a new pad's first button down (assign true) gets a port from
     * ControllerPorts.next, but its key up alone returns -1.
     */
    private int port(int deviceId, boolean assign) {
        if (deviceId < 0) return 0;
        for (int index = 0; index < players.length; index++) {
            if (devices[index] == deviceId) return index;
        }
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null || device.isVirtual()) return 0;
        if (!assign) return -1;
        String descriptor = TvController.deviceKey(device);
        int port = ControllerPorts.next(devices, descriptors, descriptor);
        if (port < 0) return -1;
        // A port that already holds a controller, such as the default profile on port 0, is reset
        // and flushed first, so buttons held on it are released before it is replaced.
        if (players[port] != null) {
            players[port].reset();
            sendInput();
        }
        devices[port] = deviceId;
        descriptors[port] = descriptor;
        players[port] = controller(descriptor);
        Log.i("FenlaTraInput", "Player " + (port + 1) + " assigned to " + device.getName());
        return port;
    }

    boolean keyEvent(KeyEvent event) {
        if (!active()) return false;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // System and menu keys are consumed on both up and down, but only the first down opens the
        // pause menu, so auto-repeat does not reopen it.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU
                || code == KeyEvent.KEYCODE_BUTTON_MODE
                || code == KeyEvent.KEYCODE_ESCAPE) {
            if (down && event.getRepeatCount() == 0) showPause();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_THUMBL || code == KeyEvent.KEYCODE_BUTTON_THUMBR) {
            if (stickDevice != event.getDeviceId()) {
                stickDevice = event.getDeviceId();
                stickButtons = 0;
            }
            int bit = code == KeyEvent.KEYCODE_BUTTON_THUMBL ? 1 : 2;
            stickButtons = down ? stickButtons | bit : stickButtons & ~bit;
            // Pressing both sticks opens the pause menu. Example: left down gives 1, then right
            // down gives 3. A single click falls through and is handled as an ordinary button.
            if (stickButtons == 3) {
                showPause();
                return true;
            }
        }
        if (!TvController.isButton(code)) return false;
        InputDevice device = event.getDevice();
        // Only gamepad buttons or pad devices get their own port. Other sources, such as a remote
        // or keyboard, drive port 0. Ports are claimed only on key down.
        int port = KeyEvent.isGamepadButton(code) || TvController.isPad(device)
                ? port(event.getDeviceId(), down) : 0;
        // Events from a pad with no port are still consumed, so they do not move focus in the
        // activity.
        if (port < 0) return true;
        TvController controller = players[port];
        if (controller == null || !controller.keyEvent(event)) return false;
        sendInput();
        return true;
    }

    boolean motionEvent(MotionEvent event) {
        if (!active() || !TvController.isJoystick(event)) return false;
        // Only intentional motion may claim a port, so a resting stick's drift does not take one.
        int port = port(event.getDeviceId(), TvController.intentionalMotion(event));
        if (port < 0) return true;
        TvController controller = players[port];
        if (controller == null || !controller.motionEvent(event)) return false;
        // Coalesces bursts of joystick events into one sendInput per animation frame. The
        // scheduled flag stops a second callback from being posted while one is pending.
        if (!scheduled && ready) {
            scheduled = true;
            playback.view().postOnAnimation(() -> {
                scheduled = false;
                sendInput();
            });
        }
        return true;
    }

    /**
     * Each port's snapshot is sent only when it changed, and it is sent under that port's index.
     */
    private void sendInput() {
        if (!ready) return;
        for (int index = 0; index < players.length; index++) {
            TvController controller = players[index];
            if (controller == null) continue;
            int[] values = controller.snapshotIfChanged();
            if (values != null) playback.input(index, values);
        }
    }

    /**
     * Resets every controller and pushes the neutral state, so no button stays held in the core
     * while it is paused or left.
     */
    void releaseInput() {
        stickButtons = 0;
        for (TvController controller : players) if (controller != null) controller.reset();
        sendInput();
    }

    void suspend() {
        if (!active()) return;
        interrupted = true;
        releaseInput();
        playback.pause();
    }

    /**
     * The pause menu opens only if none is already showing, so the game never resumes without the
     * player choosing to.
     */
    void restore() {
        if (!interrupted) return;
        interrupted = false;
        if (menu == null) showPause();
    }

    void showPause() {
        if (!active()) return;
        releaseInput();
        playback.pause();
        // Before the core is ready only two entries are offered. Back resumes, and Emulator
        // settings leads to the same settings screen as the full menu.
        if (!ready) {
            panel(ui("قائمة اللعب", "Game menu"), Arrays.asList(
                    ui("العودة إلى المكتبة", "Return to library"),
                    ui("إعدادات المحاكي", "Emulator settings")), 0,
                    ui("المحاكي غير جاهز", "Emulator not ready"), item -> {
                        if (item == 0) leave();
                        else showSettings(0);
                    }, this::resume, null);
            return;
        }
        panel(ui("قائمة اللعب", "Game menu"), Arrays.asList(
                ui("متابعة اللعب", "Continue playing"),
                ui("حفظ الحالة", "Save state"),
                ui("استعادة الحالة", "Load state"),
                ui("وضع العرض", "Display mode"),
                ui("معالجة الصورة", "Graphics filter"),
                ui("إعدادات يد التحكم", "Controller settings"),
                ui("إعادة تشغيل اللعبة", "Restart game"),
                ui("العودة إلى المكتبة", "Return to library"),
                ui("إعدادات المحاكي", "Emulator settings"),
                ui("التقاط معاينة الآن", "Capture preview now")), 0,
                ui("الأسهم للتنقل · OK أو A للاختيار", "D-pad to move · OK or A to select"),
                item -> {
            // Cases follow the label order above: index 0 is Continue playing and index 9 is
            // Capture preview now.
            switch (item) {
                case 0 -> resume();
                case 1 -> slots(true);
                case 2 -> slots(false);
                case 3 -> optionById("display");
                case 4 -> optionById("graphics");
                case 5 -> controllers();
                case 6 -> panel(ui("إعادة تشغيل اللعبة", "Restart game"), Arrays.asList(
                        ui("إلغاء", "Cancel"), ui("إعادة التشغيل", "Restart")), 0,
                        ui("يفقد التقدم الذي لم يُحفظ", "Unsaved progress will be lost."), choice -> {
                            // Restart needs confirmation on the second entry; Cancel and back both
                            // return to the pause menu.
                            if (choice == 1) {
                                playback.restart();
                                resume();
                            } else showPause();
                        }, this::showPause, null);
                case 7 -> leave();
                case 8 -> showSettings(0);
                case 9 -> playback.capturePreview();
                default -> {
                }
            }
        }, this::resume, null);
    }

    /**
     * Lists five slots with their occupancy, where row 0 is slot 1. Loading acts at once. Saving
     * into an empty slot acts at once, but an occupied slot asks before overwriting. After a
     * confirm or a cancel the list is rebuilt, so the labels show the new state.
     */
    private void slots(boolean save) {
        List<String> labels = new ArrayList<>();
        for (int slot = 1; slot <= 5; slot++) {
            labels.add(ui("الخانة ", "Slot ") + slot
                    + (playback.occupied(slot) ? ui(" · محفوظة", " · Saved")
                    : ui(" · فارغة", " · Empty")));
        }
        panel(save ? ui("حفظ الحالة", "Save state") : ui("استعادة الحالة", "Load state"),
                labels, 0,
                ui("خمس خانات يدوية مستقلة عن الحفظ التلقائي", "Five manual slots, separate from autosave."),
                selected -> {
            int slot = selected + 1;
            if (!save) {
                playback.load(slot);
                return;
            }
            if (!playback.occupied(slot)) {
                playback.save(slot);
                return;
            }
            panel(ui("استبدال الخانة ", "Replace slot ") + slot, Arrays.asList(
                    ui("إلغاء", "Cancel"), ui("استبدال", "Replace")), 0,
                    ui("سيُستبدل الحفظ في هذه الخانة", "This will overwrite the selected save."),
                    choice -> {
                        if (choice == 1) playback.save(slot);
                        slots(true);
                    }, () -> slots(true), null);
        }, this::showPause, null);
    }

    /**
     * Fetches the options asynchronously and opens the one whose id matches, with returnTo -1 so
     * leaving goes back to the pause menu. If nothing matches, no screen opens.
     */
    private void optionById(String id) {
        playback.options(settings -> {
            for (int setting = 0; setting < settings.length(); setting++) {
                JSONObject option = settings.optJSONObject(setting);
                if (option != null && id.equals(option.optString("id"))) {
                    showValues(option, -1);
                    return;
                }
            }
        });
    }

    /**
     * Rows 0 to 3 edit a port, and row 4 swaps players 1 and 2.
     */
    private void controllers() {
        List<String> labels = new ArrayList<>();
        for (int port = 0; port < 4; port++) {
            InputDevice device = InputDevice.getDevice(devices[port]);
            labels.add(ui("اللاعب ", "Player ") + (port + 1)
                    + (device == null ? ui(" · بلا يد", " · No controller") : " · " + device.getName()));
        }
        labels.add(ui("تبديل اللاعب الأول والثاني", "Swap players 1 and 2"));
        panel(ui("أيدي التحكم", "Controllers"), labels, 0,
                ui("تُستخدم المنافذ الأربعة حسب دعم اللعبة",
                        "Up to four ports, depending on the game."), item -> {
            if (item < players.length) {
                editing = item;
                if (players[item] == null) players[item] = controller("");
                showControls(0);
                return;
            }
            // Input is released first so neither player keeps a held button. All three parallel
            // arrays are swapped together to stay aligned. Port 0 is refilled if it ends up empty,
            // for the same fallback reason as in start.
            releaseInput();
            int deviceId = devices[0];
            devices[0] = devices[1];
            devices[1] = deviceId;
            String descriptor = descriptors[0];
            descriptors[0] = descriptors[1];
            descriptors[1] = descriptor;
            TvController controller = players[0];
            players[0] = players[1];
            players[1] = controller;
            if (players[0] == null) players[0] = controller("");
            controllers();
        }, this::showPause, null);
    }

    /**
     * Leaving the setup screen returns to the controllers list.
     */
    private void showControls(int focus) {
        new ControllerSetup(activity, players[editing], system,
                this::controllers, this::panel).show(focus);
    }

    private void showSettings(int focus) {
        // The revision captured here is compared when the async options arrive. Any panel or
        // dismiss in between increments menuRevision, so the stale result is discarded.
        int revision = ++menuRevision;
        playback.options(settings -> {
            if (revision != menuRevision || menu == null || !menu.isShowing()) return;
            List<String> labels = new ArrayList<>();
            labels.add(ui("الرجوع إلى قائمة اللعب", "Back to game menu"));
            for (int option = 0; option < settings.length(); option++) {
                JSONObject item = settings.optJSONObject(option);
                labels.add(item.optString("label") + "  ·  "
                        + EmulatorSettings.describe(activity, item.optString("current")));
            }
            panel(ui("إعدادات المحاكي", "Emulator settings"), labels, focus,
                    ui("خيارات العرض والأداء والنواة", "Display, performance and core options"),
                    item -> {
                // Row 0 goes back. Row n edits settings entry n-1 and passes n as returnTo, so
                // returning focuses the same row.
                if (item == 0) showPause();
                else showValues(settings.optJSONObject(item - 1), item);
            }, this::showPause, null);
        });
    }

    private void showValues(JSONObject option, int returnTo) {
        JSONArray values = option.optJSONArray("values");
        List<String> labels = new ArrayList<>();
        int current = 0;
        for (int value = 0; value < values.length(); value++) {
            String raw = values.optString(value);
            // An inherited option marks the console-default entry as selected instead of comparing
            // with the current value. The last match becomes the initial focus.
            boolean selected = option.optBoolean("inherited")
                    ? "@console-default".equals(raw)
                    : raw.equals(option.optString("current"));
            if (selected) current = value;
            labels.add(EmulatorSettings.describe(activity, raw) + (selected ? "  ✓" : ""));
        }
        String hint = option.optBoolean("restart")
                ? ui("يُطبّق عند فتح اللعبة مجددًا", "Applies the next time you open the game.")
                : ui("اختَر قيمة ثم اضغط OK", "Choose a value and press OK.");
        // Per-option hints replace the generic restart or choose hint.
        if ("psx-controller-mode".equals(option.optString("id"))) {
            hint = ui("العصا كأزرار اتجاه للألعاب الرقمية. اختر DualShock للألعاب التي تدعمه؛ بعض الألعاب تحتاج إعادة التشغيل.",
                    "Use the stick as D-pad for digital games. Select DualShock for supported games; some require a restart.");
        }
        if ("display".equals(option.optString("id"))) {
            hint = ui("العرض العريض الحقيقي غير متاح دون ملف توافق للعبة",
                    "True widescreen requires a compatible game profile.");
        }
        // Picking a value stores it and returns to where the screen was opened from: the pause
        // menu when returnTo is negative, otherwise the settings list focused on that row.
        panel(option.optString("label"), labels, current, hint, item -> {
            playback.setOption(option.optString("id"), values.optString(item));
            if (returnTo < 0) showPause();
            else showSettings(returnTo);
        }, () -> {
            if (returnTo < 0) showPause();
            else showSettings(returnTo);
        }, null);
    }

    private void panel(String title, List<String> items, int selected, String hint,
                       IntConsumer onSelect, Runnable onBack, IntConsumer onDismiss) {
        // The increment invalidates any pending showSettings callback. The one menu instance is
        // created lazily and reused for every screen.
        menuRevision++;
        if (menu == null) menu = new TvGameMenu(activity);
        menu.showPanel(title, items, selected, hint, onSelect, onBack, onDismiss);
    }

    private void resume() {
        dismissMenu();
        playback.view().requestFocus();
        playback.resume();
    }

    private void leave() {
        dismissMenu();
        releaseInput();
        playback.leave();
    }

    /**
     * The revision is bumped even when no menu exists, so settings callbacks already in flight are
     * still discarded.
     */
    private void dismissMenu() {
        menuRevision++;
        if (menu == null) return;
        menu.dismiss();
        menu = null;
    }

    /**
     * Logs only while a game is active and only keys of at most 240 characters.
     */
    void diagnostic(String key) {
        if (active() && key.length() <= 240) {
            Log.i("FenlaTraPerf", system + " " + key);
        }
    }

    void toast(String text) {
        if (active() && text.length() <= 180) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases held input before dismissing the menu and unregistering the device listener.
     */
    void close() {
        releaseInput();
        dismissMenu();
        inputManager.unregisterInputDeviceListener(this);
    }

    @Override public void onInputDeviceAdded(int device) { }

    /**
     * Unbinds every port held by the removed device and flushes its reset state. The controller
     * and descriptor stay in place.
     */
    @Override public void onInputDeviceRemoved(int device) {
        for (int port = 0; port < players.length; port++) {
            if (devices[port] != device) continue;
            devices[port] = -1;
            players[port].reset();
            sendInput();
        }
    }

    @Override public void onInputDeviceChanged(int device) { }

    /**
     * Picks the Arabic text when UiLocale reports an Arabic locale, otherwise the English one.
     */
    private String ui(String arabic, String english) {
        return UiLocale.arabic(activity) ? arabic : english;
    }
}
