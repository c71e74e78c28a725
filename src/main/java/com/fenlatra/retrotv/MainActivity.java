/*
 * The activity is the TV library's single screen. It rebuilds a RetroDashboard from Library
 * listings on each render and sends the dashboard's callbacks into menus drawn by one reusable
 * TvGameMenu panel. It starts NativeGameActivity to play a game. Folder scans, ROM preparation,
 * firmware import, ZIP export and import, and file deletion run on a single-thread storage
 * executor, while cover search and store run on a second executor. Both post results back through
 * runOnUiThread, which first checks that the activity is still alive. The flags scanning,
 * preparing, playing and backupBusy are set and cleared on the UI thread, and each long job checks
 * some of them before it starts. Permission screens report back through onActivityResult or
 * onRequestPermissionsResult into storageResult, which reopens the menu that asked.
 */
package com.fenlatra.retrotv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes shared by startActivityForResult and the storage permission requests;
     * onActivityResult and storageResult branch on them, so every value must stay distinct from
     * the others.
     */
    private static final int FOLDER = 10;
    private static final int COVER = 11;
    private static final int FILE_ACCESS = 14;
    private static final int PLAY = 13;
    private static final int BACKUP_PERMISSION = 15;
    private static final int BACKUP_EXPORT = 16;
    private static final int BACKUP_IMPORT = 17;
    private static final int PS_FIRMWARE = 18;
    private static final int PACK_ACCESS = 19;

    /**
     * Index-aligned with the region labels in firmwareOptions and with the digest cases in
     * installFirmware, so reordering this array changes which region each file is listed under.
     */
    private static final String[] PSX_FIRMWARE_NAMES = {
            "scph5500.bin",
            "scph5501.bin",
            "scph5502.bin"
    };

    /**
     * Kind of ZIP the backup menus work on. The ordinal is saved in instance state and settings()
     * maps its items 4, 5 and 6 to SAVES, ARTWORK and LIBRARY through index - 4, so the constant
     * order must not change. The prefix begins each exported file name and filters the Downloads
     * restore list, so renaming a prefix hides files exported under the earlier one.
     */
    private enum Transfer {
        SAVES("RetroTvExample-Retro-TV-Saves-"),
        ARTWORK("RetroTvExample-Retro-TV-Artwork-"),
        LIBRARY("RetroTvExample-Retro-TV-Library-");

        final String prefix;

        Transfer(String prefix) {
            this.prefix = prefix;
        }
    }

    private Library database;
    private GameFiles files;
    private Covers covers;
    private TvStorage televisionStorage;
    private Typeface cairo;
    private Typeface inter;
    /**
     * Tasks on storage run one at a time in submission order, so scans, imports, exports and
     * deletions never touch the disk concurrently; cover search and store use the second executor
     * and do not wait behind a long scan.
     */
    private final ExecutorService storage = Executors.newSingleThreadExecutor();
    private final ExecutorService artwork = Executors.newSingleThreadExecutor();

    /**
     * Replaced by refresh from database.listings() before every render and also read for the game
     * count in the scan result.
     */
    private List<Library.Game> games = new ArrayList<>();
    private Platform platform = Platform.SEGA;
    /**
     * section, page and detailId describe what the dashboard shows; they go into
     * onSaveInstanceState with platform so a recreated activity reopens the same view.
     */
    private String section = "home";
    private int page;
    private String detailId;
    private String feedback = "";
    private boolean scanning;
    /**
     * Set when scan is requested while one is running; the finishing scan clears it and starts one
     * more pass instead of dropping the request.
     */
    private boolean scanAgain;
    private boolean preparing;
    private boolean playing;
    private Library.Game coverTarget;
    private TvGameMenu menu;
    private RetroDashboard dashboard;
    /**
     * True when the pending BACKUP_PERMISSION request was for a Downloads export (write) and false
     * for a restore (read), so storageResult checks the matching permission and resumes the same
     * action; it is kept in instance state so the answer still finds it after recreation.
     */
    private boolean exportAfterPermission;
    private Transfer transfer = Transfer.SAVES;
    private boolean backupBusy;
    /**
     * At most one progress dialog exists: beginProgress dismisses any earlier one, and endProgress
     * nulls the field so late progress updates see null and do nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Elapsed-realtime value of the last progress update that passed the throttle; 0 means no
     * update yet in this dialog.
     */
    private long lastProgress;
    /**
     * Tag of the view focused before the last render, used to refocus the same-tagged view in the
     * rebuilt tree; focusForgotten makes the next render ignore whatever currently holds focus.
     */
    private String preferredFocus;
    private boolean focusForgotten;

    /**
     * Shared by dispatchKeyEvent, which reports real direction presses to it, and
     * dispatchGenericMotionEvent, which asks it to turn stick motion into a key code.
     */
    private final LibraryDpad libraryDpad = new LibraryDpad();

    @Override
    protected void onCreate(Bundle state) {
        // database is built before files because GameFiles takes it, and all helpers exist before
        // refresh because render and listings use them.
        super.onCreate(state);
        immersive();
        database = new Library(this);
        files = new GameFiles(this, database);
        covers = new Covers(this);
        televisionStorage = new TvStorage(this);
        cairo = font("Cairo.ttf", Typeface.DEFAULT);
        inter = font("Inter.ttf", Typeface.DEFAULT);
        // State exists only on recreation; platform is looked up again from its saved id, and
        // transfer comes back from the ordinal written in onSaveInstanceState.
        if (state != null) {
            platform = Platform.find(state.getString("platform"));
            section = state.getString("section", "home");
            page = state.getInt("page");
            detailId = state.getString("detailId");
            exportAfterPermission = state.getBoolean("exportAfterPermission");
            transfer = Transfer.values()[state.getInt("transfer")];
        }
        // The first render shows whatever the database holds now; startupScan refreshes again once
        // its background work has finished.
        refresh();
        startupScan();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("section", section);
        out.putString("platform", platform.id);
        out.putInt("page", page);
        out.putString("detailId", detailId);
        out.putBoolean("exportAfterPermission", exportAfterPermission);
        out.putInt("transfer", transfer.ordinal());
    }

    /**
     * One-time indexing on the storage executor. It reads the JSON array kept under "games" in
     * activity preferences and adds a Library row for each entry whose file is still in
     * filesDir/roms, then sets "indexed-imports-v1" so the loop is skipped from then on. Entries
     * that are not objects, whose id fails NativeSaveFiles.safeId, whose system has no NativeCore
     * or whose file is gone are skipped. Afterwards it refreshes on the UI thread and starts a
     * silent scan when any folder is registered.
     */
    private void startupScan() {
        storage.execute(() -> {
            try {
                boolean indexed = getPreferences(MODE_PRIVATE)
                        .getBoolean("indexed-imports-v1", false);
                if (!indexed) {
                    JSONArray previous = new JSONArray(getPreferences(MODE_PRIVATE)
                            .getString("games", "[]"));
                    for (int index = 0; index < previous.length(); index++) {
                        JSONObject value = previous.optJSONObject(index);
                        if (value == null) continue;
                        String id = value.optString("file");
                        String system = value.optString("system");
                        // safeId is checked before the id is used as a file name inside the roms
                        // directory below.
                        if (!NativeSaveFiles.safeId(id) || NativeCore.find(system) == null) continue;
                        File file = new File(new File(getFilesDir(), "roms"), id);
                        if (!file.isFile()) continue;
                        // The last argument uses the length:lastModified form that prepareGame
                        // uses for games with an empty folder, for example a 2048-byte file
                        // modified at 1000 gives "2048:1000".
                        database.put(id, system,
                                value.optString("title", id), file.getAbsolutePath(),
                                "", "", "",
                                file.length() + ":" + file.lastModified());
                    }
                    // Written only after the loop ends without an exception, so a failure leaves
                    // the flag unset and the indexing runs again on the next start.
                    getPreferences(MODE_PRIVATE).edit()
                            .putBoolean("indexed-imports-v1", true).apply();
                }
            } catch (Exception error) {
                // Failures are only logged; the UI step below still refreshes and may scan.
                Log.w("RetroLibrary", "Existing imported games indexing", error);
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                refresh();
                // A silent scan: passing false updates the status line but skips the result panel.
                if (database.folders().length > 0) scan(false);
            });
        });
    }

    /**
     * Rereads listings on the calling thread and rebuilds the whole view; callers are on the UI
     * thread.
     */
    private void refresh() {
        games = database.listings();
        render();
    }

    private void scan() {
        scan(true);
    }

    /**
     * A request made while a scan runs is queued through scanAgain, and a request made while
     * preparing, playing or backing up is dropped. Otherwise the scan runs on the storage executor
     * with a progress dialog fed by files.scan. A return of 0 counts as full success; any other
     * value or an exception gives the "some folders are unavailable" message. On completion the
     * queued pass, if any, starts in place of the result panel.
     */
    private void scan(boolean reportResult) {
        if (scanning) {
            scanAgain = true;
            return;
        }
        if (preparing || playing || backupBusy) return;
        scanning = true;
        beginProgress(ui("فحص الألعاب", "Scanning games"));
        report(ui("جارٍ فحص المجلدات المصرّح بها…", "Scanning game folders…"));
        storage.execute(() -> {
            int result;
            try {
                result = files.scan(covers,
                        (name, current, total) -> progress(name, current, total));
            } catch (Exception ignored) {
                result = 1;
            }
            int ended = result;
            runOnUiThread(() -> {
                // When the activity is finishing, scanning stays true and no further scan starts;
                // the executor is shut down in onDestroy anyway.
                if (isFinishing() || isDestroyed()) return;
                scanning = false;
                endProgress();
                refresh();
                String message = ended == 0
                        ? (ui("اكتمل الفحص · ", "Scan complete · ") + games.size()
                        + ui(" لعبة", " games"))
                        : ui("اكتمل الفحص · بعض المجلدات غير متاحة",
                        "Scan complete · Some folders are unavailable");
                report(message);
                // The queued pass calls scan(), which reports, so the panel appears once, after
                // the last pass, even when the first pass was silent.
                if (scanAgain) {
                    scanAgain = false;
                    scan();
                } else if (reportResult) {
                    transferResult(ui("فحص الألعاب", "Scanning games"), message);
                }
            });
        });
    }

    /**
     * Rebuilds the entire content view from the current fields. Before replacing it, it records
     * the tag of the focused view so the new tree can focus the view with the same tag;
     * RetroDashboard.restoreFocus receives that view, or null, and returns the view to focus.
     */
    private void render() {
        if (isFinishing() || isDestroyed()) return;
        // After forgetFocus, focus sits on whichever view took it when the old one was cleared, so
        // it is ignored for one render and the flag is reset.
        View previous = focusForgotten ? null : getCurrentFocus();
        focusForgotten = false;
        if (previous != null && previous.getTag() instanceof String) {
            preferredFocus = (String) previous.getTag();
        }
        // Bridges dashboard events to this activity; most callbacks open a menu or re-render,
        // while details only stores the id, which the next render passes on and
        // onSaveInstanceState keeps.
        RetroDashboard.Actions actions = new RetroDashboard.Actions() {
            @Override
            public void section(String value, Platform target) {
                platform = target;
                go(value);
            }

            @Override
            public void page(int value) {
                // A page change drops focus memory before re-rendering, so a tag from the old page
                // does not pull focus into the new one.
                page = value;
                forgetFocus();
                render();
            }

            @Override
            public void scan() {
                scanOrChoose();
            }

            @Override
            public void chooseFolder() {
                MainActivity.this.chooseFolder();
            }

            @Override
            public void settings() {
                MainActivity.this.settings();
            }

            @Override
            public void language() {
                chooseLanguage();
            }

            @Override
            public void theme() {
                chooseTheme();
            }

            @Override
            public void launch(Library.Game game) {
                MainActivity.this.launch(game);
            }

            @Override
            public void favorite(Library.Game game) {
                toggleFavorite(game);
            }

            @Override
            public void art(Library.Game game) {
                coverOptions(game);
            }

            @Override
            public void details(String id) {
                detailId = id;
            }

            @Override
            public void manage(Library.Game game) {
                gameOptions(game);
            }

            @Override
            public void remove(Library.Game game) {
                removeMenu(game);
            }
        };
        // A new dashboard is built on every render; the field keeps the latest one for report,
        // recoverNavigationFocus and onBackPressed.
        dashboard = new RetroDashboard(this, games, covers, platform, section, page,
                detailId, cairo, inter, actions);
        View driven = dashboard.build();
        setContentView(driven);
        // The new dashboard starts without a status, so the last reported text kept in feedback is
        // applied again.
        dashboard.status(feedback);
        // findViewWithTag gives null when the remembered tag is not in the new tree, and
        // restoreFocus then decides which view, if any, gets focus.
        View restored = dashboard.restoreFocus(preferredFocus == null
                ? null : driven.findViewWithTag(preferredFocus));
        if (restored != null) restored.requestFocus();
    }

    /**
     * Used when the section or page changes, so an old tag does not pull focus into the new
     * content. Clearing focus hands it to the first focusable view, so the next render skips that
     * view's tag too.
     */
    private void forgetFocus() {
        preferredFocus = null;
        focusForgotten = true;
        View focused = getCurrentFocus();
        if (focused != null) focused.clearFocus();
    }

    private void go(String value) {
        // A section change always resets page and detail and drops focus memory before rendering.
        section = value;
        page = 0;
        detailId = null;
        forgetFocus();
        render();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the view tree so the new configuration's resources are used by the fresh
        // dashboard.
        render();
    }

    /**
     * Picks which file to run and which save to continue when a listing merges several versions in
     * requested.sources, which must hold at least one game. With one source it is launched
     * directly. Otherwise the sources with saved progress are counted: with none the first source
     * is used, with one that source's save is used, and with two or more the player chooses. For
     * example, with three sources where only the second has progress, preferred becomes the
     * second, and availableSource supplies a playable file for it.
     */
    private void launch(Library.Game requested) {
        if (!requested.available) {
            report(ui("اللعبة غير متاحة. أعد توصيل وحدتها ثم افحص المكتبة.",
                    "Game unavailable. Reconnect storage and scan again."));
            return;
        }
        // Silently ignored while another long job or a game session is active.
        if (preparing || playing || backupBusy) return;
        Library.Game preferred = requested.sources.get(0);
        if (requested.sources.size() == 1) {
            prepareGame(preferred, preferred);
            return;
        }

        List<Library.Game> saves = new ArrayList<>();
        for (Library.Game version : requested.sources) {
            // NativeSaveFiles is keyed by system and game id, so each version's progress is found
            // separately.
            if (new NativeSaveFiles(getFilesDir(), version.system, version.id).hasProgress()) {
                saves.add(version);
            }
        }
        if (saves.size() < 2) {
            if (!saves.isEmpty()) preferred = saves.get(0);
            prepareGame(availableSource(requested, preferred), preferred);
            return;
        }
        List<String> labels = new ArrayList<>();
        for (Library.Game version : saves) {
            // Imported-archive saves get a fixed label; scanned ones show the path of their URI so
            // two folder copies can be told apart.
            labels.add(version.importedArchive()
                    ? ui("حفظ المكتبة المستوردة", "Imported library save")
                    : ui("حفظ المجلد المفحوص · ", "Scanned folder save · ")
                    + Uri.parse(version.uri).getPath());
        }
        choices(ui("اختر تقدم اللعب", "Choose saved progress"),
                labels, ui("حُفظ تقدم مستقل لكل مصدر قبل دمج النسخ. اختر الحفظ الذي ترغب في متابعته.",
                        "The sources have separate progress. Choose which save to use."), index -> {
            Library.Game savedSource = saves.get(index);
            prepareGame(availableSource(requested, savedSource), savedSource);
        });
    }

    /**
     * Returns the save's own source when it is available. Otherwise it returns an available
     * version with an equal entry, and failing that the first source even when unavailable. When
     * the result differs from the save's source, prepareGame takes the alternate path.
     */
    private Library.Game availableSource(Library.Game requested, Library.Game saveSource) {
        if (saveSource.available) return saveSource;
        for (Library.Game version : requested.sources) {
            if (version.available && version.entry.equals(saveSource.entry)) return version;
        }
        return requested.sources.get(0);
    }

    /**
     * On the storage executor, it prepares the ROM file, using prepareAlternate when the file to
     * run is not the save's own source. It then builds the signature that ties autosaves to this
     * ROM and asks NativeSaveFiles whether slot 0 holds a compatible state. The signature is
     * core.stateVersion() + ":" + Library.key(id + ":" + romSignature). For a game "a" with no
     * folder whose file has 2048 bytes and lastModified 1000, the key is taken over "a:2048:1000",
     * so a new core state version or a changed file makes the old autosave incompatible.
     */
    private void prepareGame(Library.Game launched, Library.Game savedSource) {
        preparing = true;
        report(ui("جارٍ تجهيز ", "Preparing ") + savedSource.title);
        storage.execute(() -> {
            try {
                File rom = launched.id.equals(savedSource.id)
                        ? files.prepare(launched) : files.prepareAlternate(launched, savedSource);
                NativeCore core = NativeCore.find(savedSource.system);
                // A system without a NativeCore fails here and is reported through the catch
                // below.
                if (core == null) throw new IOException("Unsupported system");
                // Three cases: an alternate file uses alternateSaveIdentity, a game with no folder
                // uses length:lastModified, and any other game uses GameFiles.identity of the
                // prepared file.
                String romSignature = !launched.id.equals(savedSource.id)
                        ? GameFiles.alternateSaveIdentity(savedSource, rom)
                        : savedSource.folder.isEmpty()
                        ? rom.length() + ":" + rom.lastModified()
                        : GameFiles.identity(rom);
                String autosaveSignature = core.stateVersion() + ":"
                        + Library.key(savedSource.id + ":" + romSignature);
                boolean hasCompatibleAutosave = new NativeSaveFiles(
                        getFilesDir(), savedSource.system, savedSource.id)
                        .compatible(0, autosaveSignature);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    preparing = false;
                    report("");
                    // Continue or New session is offered only when a compatible autosave exists;
                    // choice 0 continues, and without one a new session starts directly.
                    if (hasCompatibleAutosave) {
                        choices(savedSource.title, Arrays.asList(
                                        ui("متابعة الحفظ التلقائي", "Continue from autosave"),
                                        ui("جلسة جديدة", "New session")),
                                ui("بدء جلسة جديدة يحافظ على الحفظ التلقائي حتى تحفظ جلسة أخرى",
                                        "A new session keeps the current autosave until you save again."),
                                selected -> open(savedSource, rom, autosaveSignature, selected == 0));
                    } else {
                        open(savedSource, rom, autosaveSignature, false);
                    }
                });
            } catch (Exception error) {
                Log.w("RetroLaunch", "Game preparation failed", error);
                runOnUiThread(() -> {
                    // preparing must be cleared on failure too, or launch, scan and the backups
                    // would keep refusing to start.
                    preparing = false;
                    report(ui("تعذّر تجهيز اللعبة: ", "Could not prepare game: ")
                            + error.getMessage());
                });
            }
        });
    }

    /**
     * The play is recorded before the game starts. playing stays true until onActivityResult
     * receives PLAY, so scans, launches and backups are refused during the session. The system,
     * id, file path, signature and continue flag travel as native.* extras.
     */
    private void open(Library.Game game, File rom, String romSignature, boolean continuePrevious) {
        database.played(game);
        playing = true;
        startActivityForResult(new Intent(this, NativeGameActivity.class)
                .putExtra("native.system", game.system)
                .putExtra("native.rom", game.id)
                .putExtra("native.path", rom.getAbsolutePath())
                .putExtra("native.signature", romSignature)
                .putExtra("native.continue", continuePrevious), PLAY);
    }

    private void scanOrChoose() {
        // With no registered folder a scan has nothing to read, so the folder chooser opens
        // instead.
        if (database.folders().length == 0) chooseFolder();
        else scan();
    }

    private void chooseLanguage() {
        choices(ui("اللغة", "Language"),
                Arrays.asList("العربية", "English"), "", index -> {
            // Index 0 is Arabic; feedback is cleared because it holds text in the previous
            // language.
            UiLocale.set(this, index == 0);
            feedback = "";
            render();
        });
    }

    private void chooseTheme() {
        chooseTheme(() -> { });
    }

    /**
     * The four themes are encoded as two bits: value 2 means purple and value 1 means light, so
     * purple and dark is 2 and light non-purple is 1. The current one gets a check mark, and the
     * choice is decoded the same way with choice % 2 and choice >= 2. onCancel lets the settings
     * entry return to settings while the dashboard entry does nothing.
     */
    private void chooseTheme(Runnable onCancel) {
        boolean arabic = UiLocale.arabic(this);
        int selected = (UiPreferences.purple(this) ? 2 : 0)
                + (UiPreferences.light(this) ? 1 : 0);
        List<String> labels = new ArrayList<>(4);
        for (int index = 0; index < 4; index++) {
            labels.add(StudioTheme.label(index % 2 == 1, index >= 2, arabic)
                    + (index == selected ? "  ✓" : ""));
        }
        choices(ui("المظهر", "Theme"), labels, selected, "", choice -> {
            UiPreferences.setTheme(this, choice % 2 == 1, choice >= 2);
            render();
        }, onCancel);
    }

    /**
     * Menu positions are fixed and the handler below dispatches by index, so inserting an item
     * means updating every comparison, including the index - 4 mapping of the three backup items
     * to Transfer.
     */
    private void settings() {
        String[] items = {
                ui("إعدادات المحاكيات", "Emulator settings"),
                ui("إدارة مجلدات الألعاب", "Manage game folders"),
                ui("فحص الآن", "Scan now"),
                ui("التقاط معاينات تلقائيًا", "Automatic gameplay previews")
                        + " · " + ui(UiPreferences.capture(this) ? "مفعّل" : "متوقف",
                        UiPreferences.capture(this) ? "On" : "Off"),
                ui("نسخ الحفظ احتياطيًا", "Save backups"),
                ui("نسخ الأغلفة والمعاينات", "Artwork backups"),
                ui("استيراد وتصدير المكتبة", "Library ZIP transfer"),
                ui("الألعاب المزالة", "Removed games"),
                ui("إعدادات يد التحكم", "Controller settings"),
                ui("المظهر", "Theme"),
                ui("حول التطبيق", "About")
        };
        choices(ui("الإعدادات", "Settings"), Arrays.asList(items), "", index -> {
            if (index == 0) consolePicker();
            else if (index == 1) folders();
            else if (index == 2) scanOrChoose();
            else if (index == 3) previewSettings();
            else if (index < 7) {
                // Items 4, 5 and 6 become SAVES, ARTWORK and LIBRARY, and backupMenu then shows
                // that type.
                transfer = Transfer.values()[index - 4];
                backupMenu();
            } else if (index == 7) removedGames();
            else if (index == 8) controllerSystems();
            else if (index == 9) chooseTheme(this::settings);
            else about();
        });
    }

    /**
     * Mappings are stored per console, so a console is chosen first; cancel returns to settings.
     */
    private void controllerSystems() {
        Platform[] systems = Platform.values();
        List<String> labels = new ArrayList<>();
        for (Platform target : systems) labels.add(target.label);
        choices(ui("إعدادات يد التحكم", "Controller settings"), labels,
                ui("اختَر الجهاز. الإعداد ينطبق على كل ألعابه.",
                        "Choose a console. The mapping applies to all its games."),
                index -> controllerDevices(systems[index]), this::settings);
    }

    /**
     * Only physical gamepads are listed. With none, a retry panel reopens this method; with
     * exactly one, its profile opens directly; with several, the player picks one. Cancel goes
     * back to the console list.
     */
    private void controllerDevices(Platform target) {
        List<InputDevice> pads = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (TvController.isPad(device) && !device.isVirtual()) {
                pads.add(device);
                labels.add(device.getName());
            }
        }
        if (pads.isEmpty()) {
            choices(target.label, Collections.singletonList(
                    ui("إعادة التحقق", "Check again")),
                    ui("اربط يد التحكم من إعدادات Bluetooth في أندرويد ثم أعد التحقق.",
                            "Pair the controller in Android Bluetooth settings, then check again."),
                    index -> controllerDevices(target), this::controllerSystems);
        } else if (pads.size() == 1) {
            controllerProfile(target, pads.get(0));
        } else {
            choices(target.label, labels, ui("اختر يد التحكم",
                            "Choose a connected controller"),
                    index -> controllerProfile(target, pads.get(index)),
                    this::controllerSystems);
        }
    }

    /**
     * Loads the profile saved for this console and this device's key. Option 0 restores the preset
     * and confirms, and option 1 opens ControllerSetup, which draws its panels through the menu
     * field. Every inner panel returns to this profile menu through back.
     */
    private void controllerProfile(Platform target, InputDevice pad) {
        TvController controller = TvController.savedProfile(this, target.id,
                TvController.deviceKey(pad));
        Runnable back = () -> controllerProfile(target, pad);
        choices(target.label + " · " + pad.getName(), Arrays.asList(
                ui("تطبيق التعيين الافتراضي", "Apply console preset"),
                ui("تخصيص الأزرار واختبارها", "Customize and test buttons")),
                ui("التعيين الافتراضي يضبط أزرار هذه اليد لهذا الجهاز. تبقى تعيينات الأجهزة الأخرى محفوظة.",
                        "The preset replaces this controller's mapping for this console."),
                choice -> {
                    if (choice == 0) {
                        controller.restoreDefaults();
                        choices(target.label, Collections.singletonList(ui("تم", "Done")),
                                ui("طُبّق التعيين الافتراضي على كل ألعاب هذا الجهاز.",
                                        "The preset applies to every game on this console."),
                                ok -> back.run(), back);
                    } else {
                        new ControllerSetup(this, controller, target.id, back,
                                (title, labels, selected, message, onChoose, onCancel, onAllow) -> {
                            // choices sets menu to null after each selection, so a setup panel may
                            // need a fresh menu here.
                            if (menu == null) menu = new TvGameMenu(this);
                            menu.showPanel(title, labels, selected, message, onChoose,
                                    onCancel, onAllow);
                            // While capturing a button, only listen to the controller being configured.
                            if (onAllow != null) menu.restrictCaptureTo(pad.getId());
                        }).show(0);
                    }
                }, this::controllerSystems);
    }

    private void about() {
        // Stays empty when the package lookup fails, so the body then shows the label without a
        // number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String body = ui("الإصدار ", "Version ") + version + "\n"
                + ui("مكتبة ألعاب كلاسيكية لـ Android TV، بمحاكيات Libretro أصلية.",
                "A classic game library for Android TV with native Libretro emulation.")
                + "\nMega Drive · Nintendo 64 · Super Nintendo · Game Boy / Color · PlayStation";
        String website = ui("الموقع الرسمي · retrotvexample.example", "Official website · retrotvexample.example");
        String x = ui("تابعنا على X (تويتر) · @RetroTvExample",
                "Follow us on X (Twitter) · @RetroTvExample");
        // Index 0 and 1 open the two links and index 2 returns to settings, as cancel also does.
        choices(getString(R.string.app_name),
                Arrays.asList(website, x, ui("رجوع", "Back")), body, index -> {
                    if (index == 0) openAboutLink(website, "https://retrotvexample.example");
                    else if (index == 1) openAboutLink(x, "https://x.com/RetroTvExample");
                    else settings();
                }, this::settings);
    }

    /**
     * When no app can open the link, the address is shown as the panel text so it can still be
     * read.
     */
    private void openAboutLink(String label, String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            choices(label, Collections.singletonList(ui("رجوع", "Back")),
                    url, index -> about(), this::about);
        }
    }

    /**
     * The check mark follows the stored value, and either choice saves it and returns to settings.
     */
    private void previewSettings() {
        boolean enabled = UiPreferences.capture(this);
        choices(ui("التقاط معاينات تلقائيًا", "Automatic gameplay previews"),
                Arrays.asList(ui("تفعيل", "On") + (enabled ? "  ✓" : ""),
                        ui("إيقاف", "Off") + (enabled ? "" : "  ✓")),
                ui("تُلتقط معاينة بعد بدء التفاعل مع اللعبة. إيقاف الالتقاط يُبقي المعاينات المحفوظة.",
                        "Captures a preview after you interact with a game. Turning this off keeps existing previews."),
                index -> {
                    UiPreferences.setCapture(this, index == 0);
                    settings();
                }, this::settings);
    }

    /**
     * Settings are kept per console; cancel returns to settings.
     */
    private void consolePicker() {
        Platform[] systems = Platform.values();
        List<String> labels = new ArrayList<>();
        for (Platform target : systems) labels.add(target.label);
        choices(ui("إعدادات المحاكيات", "Emulator settings"), labels,
                ui("إعدادات كل جهاز تسري على ألعابه ما لم تخصّص خيارًا داخل اللعبة.",
                        "These settings apply to games on the console unless a game overrides an option."),
                index -> consoleDefaults(systems[index]), this::settings);
    }

    /**
     * Builds one label per option showing its current value, then Restore defaults at index
     * listed.size(), and for PSX a firmware entry at listed.size() + 1. With four options, for
     * example, 0–3 edit options, 4 restores and 5 opens firmware. After every change or cancel the
     * panel reopens through this method so the labels show the new values.
     */
    private void consoleDefaults(Platform target) {
        EmulatorSettings settings = new EmulatorSettings(this,
                NativeCore.find(target.id), null);
        List<EmulatorSettings.Option> listed = settings.options();
        List<String> labels = new ArrayList<>();
        for (EmulatorSettings.Option option : listed) {
            labels.add(option.label(this) + " · "
                    + EmulatorSettings.describe(this, settings.value(option.id)));
        }
        labels.add(ui("استعادة الإعدادات الافتراضية", "Restore defaults"));
        if (target == Platform.PSX) {
            labels.add(ui("برنامج PlayStation الثابت · اختياري",
                    "PlayStation firmware · Optional"));
        }
        choices(target.label, labels,
                ui("تسري التغييرات عند تشغيل اللعبة التالية.",
                        "Changes apply on the next game launch."), index -> {
            // Only the PSX list has an entry past Restore defaults.
            if (index > listed.size()) {
                firmwareOptions();
                return;
            }
            if (index == listed.size()) {
                choices(target.label, Arrays.asList(ui("إلغاء", "Cancel"),
                        ui("استعادة الافتراضيات", "Restore defaults")),
                        ui("تُعاد خيارات المحاكي إلى افتراضياته. تبقى تخصيصات الألعاب محفوظة.",
                                "Resets the console settings and keeps game overrides."),
                        choice -> {
                            if (choice == 1) settings.reset();
                            consoleDefaults(target);
                        }, () -> consoleDefaults(target));
                return;
            }
            EmulatorSettings.Option option = listed.get(index);
            // accepted keeps only values the option accepts, in the same order as the labels, so a
            // chosen index maps straight to the stored value.
            List<String> accepted = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (String value : option.values) {
                if (option.accepts(value)) {
                    accepted.add(value);
                    values.add(EmulatorSettings.describe(this, value)
                            + (value.equals(settings.value(option.id)) ? "  ✓" : ""));
                }
            }
            choices(option.label(this), values, "", choice -> {
                settings.set(option, accepted.get(choice));
                consoleDefaults(target);
            }, () -> consoleDefaults(target));
        }, this::consolePicker);
    }

    /**
     * The first entry imports a file; each following line shows whether that firmware name exists
     * in filesDir/psx-system, and the last entry goes back. Choosing a status line only redraws
     * this panel.
     */
    private void firmwareOptions() {
        File directory = new File(getFilesDir(), "psx-system");
        String[] regions = {
                ui("اليابان", "Japan"),
                ui("أمريكا الشمالية", "North America"),
                ui("أوروبا", "Europe")
        };
        List<String> labels = new ArrayList<>();
        labels.add(ui("استيراد ملف BIOS أصلي", "Import original BIOS"));
        for (int index = 0; index < PSX_FIRMWARE_NAMES.length; index++) {
            boolean installed = new File(directory, PSX_FIRMWARE_NAMES[index]).isFile();
            labels.add(regions[index] + " · " + PSX_FIRMWARE_NAMES[index]
                    + ui(installed ? " · مثبّت" : " · غير مثبّت",
                    installed ? " · Installed" : " · Not installed"));
        }
        labels.add(ui("رجوع", "Back"));
        choices(ui("برنامج PlayStation الثابت", "PlayStation firmware"), labels,
                ui("يمكن إضافة ملف لكل منطقة. في الوضع التلقائي يستخدم المحاكي BIOS المتوافق أو البديل المدمج HLE.",
                        "Import one file per region. Auto uses matching firmware or the built-in HLE fallback."),
                choice -> {
                    if (choice == 0) picker("*/*", PS_FIRMWARE);
                    else if (choice == labels.size() - 1) consoleDefaults(Platform.PSX);
                    else firmwareOptions();
                }, () -> consoleDefaults(Platform.PSX));
    }

    /**
     * Reads exactly 512 KiB (524288 bytes): readFully throws EOFException for a shorter file, and
     * a further read that does not return -1 rejects a longer one. The MD5 digest is written as
     * lowercase hex and must match a known value, which picks the file name. Any failure,
     * including an unknown digest, ends in the same import-failed message.
     */
    private void installFirmware(Uri source) {
        storage.execute(() -> {
            try {
                byte[] image = new byte[512 * 1024];
                try (InputStream input = getContentResolver().openInputStream(source)) {
                    if (input == null) throw new IOException("Firmware unavailable");
                    new DataInputStream(input).readFully(image);
                    if (input.read() != -1) throw new IOException("Unexpected firmware size");
                }
                MessageDigest digest = MessageDigest.getInstance("MD5");
                StringBuilder signature = new StringBuilder(32);
                // Each digest byte becomes two hex digits, high nibble first, so a byte 0x3c adds
                // "3c" and the 16 bytes give 32 characters.
                for (byte value : digest.digest(image)) {
                    signature.append(Character.forDigit((value >>> 4) & 0xf, 16))
                            .append(Character.forDigit(value & 0xf, 16));
                }
                // Only accept known firmware dumps, identified by their MD5.
                String fileName;
                switch (signature.toString()) {
                    case "8dd7d5296a650fac7319bce665a6a53c":
                        fileName = PSX_FIRMWARE_NAMES[0];
                        break;
                    case "490f666e1afb15b7362b406ed1cea246":
                        fileName = PSX_FIRMWARE_NAMES[1];
                        break;
                    case "32736f17079d0b2b7024407c39bd3050":
                        fileName = PSX_FIRMWARE_NAMES[2];
                        break;
                    default:
                        throw new IOException("Unrecognized firmware");
                }
                File directory = new File(getFilesDir(), "psx-system");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Firmware directory unavailable");
                }
                // AtomicFile writes to a new file and replaces the target only in finishWrite;
                // failWrite discards it and leaves any existing firmware as it was.
                AtomicFile output = new AtomicFile(new File(directory, fileName));
                FileOutputStream stream = output.startWrite();
                try {
                    stream.write(image);
                    output.finishWrite(stream);
                } catch (IOException error) {
                    output.failWrite(stream);
                    throw error;
                }
                // done posts the message to the UI thread, so it can be called here on the worker.
                done(ui("حُفظ برنامج PlayStation الثابت", "PlayStation firmware saved")
                        + " · " + fileName);
            } catch (Exception ignored) {
                done(ui("تعذّر الاستيراد. اختر BIOS أصليًا من طراز SCPH-5500 أو 5501 أو 5502.",
                        "Import failed. Choose original SCPH-5500, 5501, or 5502 firmware."));
            }
        });
    }

    /**
     * Index 0 adds a folder, and index i maps to saved[i - 1]. Removing drops the folder from the
     * database and releases its persisted grant. releasePersistableUriPermission throws
     * SecurityException when no grant is held, as for file URIs added through the built-in
     * browser, so that case is ignored. Game files and save data are not touched.
     */
    private void folders() {
        String[] saved = database.folders();
        List<String> labels = new ArrayList<>();
        labels.add(ui("إضافة مجلد ألعاب", "Add game folder"));
        for (String value : saved) {
            Uri uri = Uri.parse(value);
            // Values are either file URIs from browse or tree URIs from the system picker; only
            // the second kind is passed to getTreeDocumentId.
            labels.add("file".equals(uri.getScheme()) ? uri.getPath()
                    : DocumentsContract.getTreeDocumentId(uri));
        }
        choices(ui("مجلدات الألعاب", "Game folders"), labels,
                ui("يُحفظ تصريح الوصول للمجلد، إذا أتاح النظام ذلك",
                        "Folder access is remembered when Android permits it."), index -> {
            if (index == 0) {
                chooseFolder();
                return;
            }
            String value = saved[index - 1];
            choices(ui("إزالة التصريح", "Remove permission"), Arrays.asList(
                            ui("إلغاء", "Cancel"), ui("إزالة المجلد", "Remove folder")),
                    ui("تبقى ملفات الألعاب والبيانات محفوظة",
                            "Game files and saved data are kept."),
                    choice -> {
                        if (choice == 0) return;
                        database.removeFolder(value);
                        try {
                            getContentResolver().releasePersistableUriPermission(
                                    Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException ignored) {
                        }
                        refresh();
                    });
        });
    }

    private void chooseFolder() {
        chooseFolder("");
    }

    /**
     * Labels and actions are parallel lists, so a chosen index runs the matching action. Without
     * shared access the permission request and the system picker come first; with it the picker
     * comes after the volumes. A non-empty message replaces the default hint, which callers use to
     * explain why the chooser came back.
     */
    private void chooseFolder(String message) {
        boolean shared = televisionStorage.sharedAllowed();
        List<Runnable> actions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (!shared) {
            labels.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ui("فتح الإذن · الوصول إلى كل الملفات", "Open permission · All files access")
                    : ui("السماح بقراءة الملفات ووحدات USB", "Allow storage and USB access"));
            actions.add(() -> requestStorage(FILE_ACCESS, false));
            labels.add(ui("اختيار مجلد بمستعرض أندرويد", "Choose one folder with Android"));
            actions.add(this::systemFolderPicker);
        }
        for (File volume : televisionStorage.roots()) {
            labels.add(televisionStorage.privateGameFolder(volume)
                    ? ui("مجلد التطبيق · يُحذف عند إزالة التطبيق",
                    "App folder · Erased on uninstall") : volume.getPath());
            actions.add(() -> browse(volume, volume));
        }
        if (shared) {
            labels.add(ui("اختيار مجلد بمستعرض أندرويد", "Choose one folder with Android"));
            actions.add(this::systemFolderPicker);
        }
        String hint = shared
                ? ui("احفظ ألعابك في مجلد مشترك أو على USB لتبقى بعد إزالة التطبيق.",
                "Keep ROMs in shared storage or on USB so they survive uninstall.")
                : ui("يحتاج المستعرض إذن أندرويد لعرض المجلدات المشتركة ووحدات USB.",
                "The built-in browser needs Android permission to show shared folders and USB.");
        choices(ui("اختر مجلد ألعاب", "Choose a game folder"), labels,
                message.isEmpty() ? hint : message,
                index -> actions.get(index).run());
    }

    /**
     * On a TV without the permission screen the request throws, and the menu that asked reopens
     * with an explanation: FILE_ACCESS returns to the folder chooser and every other code to the
     * backup menu.
     */
    private void requestStorage(int requestCode, boolean writable) {
        try {
            televisionStorage.request(requestCode, writable);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            String body = ui("إعداد الإذن غير متاح على هذا التلفزيون. جرّب مستعرض أندرويد أو استخدم مجلدًا مشتركًا بإذن سابق.",
                    "This TV did not expose the permission screen. Try the Android picker or an already authorized location.");
            if (requestCode == FILE_ACCESS) chooseFolder(body);
            else backupMenu(body);
        }
    }

    /**
     * Index 0 registers this directory as a file URI and scans, index 1 goes up, and later indexes
     * open folders.get(index - 2). Going up from the volume root, by choice or by cancel, returns
     * to the folder chooser. A read failure also returns there with a message.
     */
    private void browse(File root, File directory) {
        try {
            List<File> folders = TvStorage.folders(root, directory);
            List<String> labels = new ArrayList<>();
            labels.add(ui("اختيار هذا المجلد", "Use this folder"));
            labels.add(ui("المجلد الأعلى", "Parent folder"));
            for (File folder : folders) labels.add(folder.getName());
            String message = directory.getPath();
            if (televisionStorage.privateGameFolder(root)) {
                message += "\n" + ui("يحذف أندرويد الألعاب في هذا المجلد عند إزالة التطبيق.",
                        "Android erases ROMs in this folder on uninstall.");
            }
            choices(directory.getName(), labels, message, index -> {
                if (index == 0) {
                    database.addFolder(Uri.fromFile(directory), directory.getName());
                    scan();
                } else if (index == 1) {
                    if (directory.equals(root)) chooseFolder();
                    else browse(root, directory.getParentFile());
                } else {
                    browse(root, folders.get(index - 2));
                }
            }, () -> {
                if (directory.equals(root)) chooseFolder();
                else browse(root, directory.getParentFile());
            });
        } catch (IOException | SecurityException error) {
            chooseFolder(ui("تعذّرت قراءة هذا المجلد. تحقق من إذن التخزين.",
                    "Cannot read this folder. Check storage permissions."));
        }
    }

    /**
     * Asks for a persistable, prefix-wide grant; onActivityResult takes the persistable permission
     * once a tree comes back.
     */
    private void systemFolderPicker() {
        Intent access = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        access.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(access, FOLDER);
        } catch (ActivityNotFoundException error) {
            chooseFolder(ui("مستعرض أندرويد غير متاح على هذا التلفزيون. استخدم المستعرض المدمج بعد منح الإذن.",
                    "Android’s picker is unavailable on this TV. Grant storage access to use the built-in browser."));
        }
    }

    /**
     * Opens the system document picker for one openable file of the given type; the result comes
     * back under code.
     */
    private void picker(String type, int code) {
        Intent access = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(access, code);
        } catch (ActivityNotFoundException error) {
            report(ui("مستعرض الملفات غير متاح", "Android’s file picker is unavailable."));
        }
    }

    private void backupMenu() {
        backupMenu("");
    }

    /**
     * All three types use the same four positions: 0 exports to Downloads, 1 restores from
     * Downloads (for LIBRARY it browses storage for a ZIP instead), 2 exports to a chosen
     * document, and 3 imports a chosen document. The busy flags are checked again at selection
     * time because a job may have started while the panel was open.
     */
    private void backupMenu(String message) {
        String title;
        String hint;
        List<String> actions;
        switch (transfer) {
            case SAVES:
                title = ui("نسخ الحفظ احتياطيًا", "Save backups");
                hint = ui("إزالة التطبيق تمسح الحفظ المحلي. احتفظ بنسخة خارجه.",
                        "Uninstalling erases local saves. Keep a backup outside the app.");
                actions = Arrays.asList(ui("تصدير الحفظ إلى Downloads",
                        "Export saves to Downloads"), ui("استعادة نسخة من Downloads",
                        "Restore a backup from Downloads"), ui("تصدير إلى موقع أختاره",
                        "Export to a location I choose"), ui("استيراد ملف نسخة احتياطية",
                        "Import a backup file"));
                break;
            case ARTWORK:
                title = ui("نسخ الأغلفة والمعاينات", "Artwork backups");
                hint = ui("يحفظ الأغلفة ومعاينات اللعب في ZIP مستقل. أفحص الألعاب من نفس المصدر بعد إعادة التثبيت.",
                        "Backs up covers and gameplay previews separately. Rescan the same game sources after reinstalling.");
                actions = Arrays.asList(ui("تصدير الصور إلى Downloads",
                        "Export artwork to Downloads"), ui("استعادة صور من Downloads",
                        "Restore artwork from Downloads"), ui("تصدير إلى موقع أختاره",
                        "Export to a location I choose"), ui("استيراد ملف نسخة الصور",
                        "Import an artwork backup"));
                break;
            default:
                title = ui("استيراد وتصدير المكتبة", "Library ZIP transfer");
                hint = ui("ضع الألعاب في مجلدات بحسب الجهاز. سمِّ صورة الغلاف باسم اللعبة نفسه. احتفظ بأصل ZIP خارج التطبيق.",
                        "Use console folders and matching game/image names. Keep your original ZIP outside the app.");
                actions = Arrays.asList(ui("تصدير المكتبة إلى Downloads",
                        "Export library to Downloads"), ui("استيراد ZIP من التخزين أو USB",
                        "Import ZIP from storage or USB"), ui("تصدير إلى موقع أختاره",
                        "Export to a location I choose"), ui("اختيار ZIP من مستعرض Android",
                        "Select ZIP with Android picker"));
        }
        choices(title, actions, message.isEmpty() ? hint : message, index -> {
            if (backupBusy || playing || preparing) return;
            boolean pack = transfer == Transfer.LIBRARY;
            if (index == 1 && pack) archiveRoots();
            else if (index < 2) downloadsBackup(index == 0);
            else backupPicker(index == 2);
        }, this::settings);
    }

    /**
     * The built-in browser needs shared read access; without it a PACK_ACCESS request is made, and
     * storageResult calls this method again once access is granted.
     */
    private void archiveRoots() {
        if (!televisionStorage.sharedAllowed()) {
            requestStorage(PACK_ACCESS, false);
            return;
        }
        List<File> volumes = televisionStorage.roots();
        List<String> labels = new ArrayList<>();
        for (File volume : volumes) labels.add(volume.getPath());
        if (labels.isEmpty()) {
            backupMenu(ui("لا توجد وحدات تخزين متاحة.", "No readable storage volumes."));
            return;
        }
        choices(ui("اختر موقع ZIP", "Choose a ZIP location"), labels, "",
                index -> browseArchive(volumes.get(index), volumes.get(index)), this::backupMenu);
    }

    /**
     * Lists Parent folder first, then subfolders with a trailing slash, then ZIP files sorted
     * without regard to case, each with an action at the same index. A null from listFiles becomes
     * an IOException, so unreadable folders return to the backup menu. Parent folder and cancel
     * both go up, or back to the volume list at the root.
     */
    private void browseArchive(File root, File directory) {
        try {
            List<File> folders = TvStorage.folders(root, directory);
            File[] files = directory.listFiles(file -> file.isFile()
                    && "zip".equals(RomFormats.extension(file.getName())));
            if (files == null) throw new IOException("Unavailable");
            Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            List<Runnable> actions = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            Runnable up = () -> {
                if (root.equals(directory)) archiveRoots();
                else browseArchive(root, directory.getParentFile());
            };
            labels.add(ui("المجلد الأعلى", "Parent folder"));
            actions.add(up);
            for (File folder : folders) {
                labels.add(folder.getName() + "/");
                actions.add(() -> browseArchive(root, folder));
            }
            for (File file : files) {
                // Skip symbolic links.
                if (!file.getAbsoluteFile().equals(file.getCanonicalFile())) continue;
                labels.add(file.getName());
                actions.add(() -> confirmRestore(null, file));
            }
            choices(ui("اختر ملف ZIP", "Choose a ZIP file"), labels, directory.getPath(),
                    index -> actions.get(index).run(), up);
        } catch (IOException | SecurityException error) {
            backupMenu(ui("تعذّرت قراءة المجلد.", "Could not read this folder."));
        }
    }

    /**
     * Export needs write access and restore needs read access. When it is missing, the mode is
     * stored in exportAfterPermission and requested, and storageResult resumes here. Export writes
     * a new timestamped file. Restore lists files with the current prefix and a .zip suffix in
     * reverse name order; the timestamp digits are fixed-width, so text order is time order and
     * the newest appears first.
     */
    private void downloadsBackup(boolean create) {
        if (create ? !televisionStorage.writeAllowed() : !televisionStorage.sharedAllowed()) {
            exportAfterPermission = create;
            requestStorage(BACKUP_PERMISSION, create);
            return;
        }
        File downloads = televisionStorage.downloads();
        if (create) {
            exportBackup(null, new File(downloads, backupName()));
            return;
        }
        File[] backups = downloads.listFiles(file -> file.isFile()
                && file.getName().startsWith(transfer.prefix)
                && file.getName().endsWith(".zip"));
        if (backups == null || backups.length == 0) {
            backupMenu(ui("لا توجد نسخ من هذا النوع في Downloads.",
                    "No matching backups were found in Downloads."));
            return;
        }
        Arrays.sort(backups, Comparator.comparing(File::getName).reversed());
        List<String> labels = new ArrayList<>();
        for (File backup : backups) labels.add(backup.getName());
        choices(ui("اختر نسخة احتياطية", "Choose a backup"), labels, "",
                index -> confirmRestore(null, backups[index]), this::backupMenu);
    }

    /**
     * Export creates a document with a suggested name and a ZIP type; import accepts any file
     * type. A device without the picker returns to the backup menu with an explanation.
     */
    private void backupPicker(boolean create) {
        Intent access = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(create ? "application/zip" : "*/*");
        if (create) access.putExtra(Intent.EXTRA_TITLE, backupName());
        int code = create ? BACKUP_EXPORT : BACKUP_IMPORT;
        try {
            startActivityForResult(access, code);
        } catch (ActivityNotFoundException error) {
            backupMenu(ui("مستعرض أندرويد غير متاح. استخدم خيار Downloads مع إذن التخزين.",
                    "Android’s picker is unavailable. Use the Downloads option with storage permission."));
        }
    }

    /**
     * The milliseconds make repeated exports within one second get different names; Locale.ROOT
     * keeps the digits ASCII whatever the UI language.
     */
    private String backupName() {
        return transfer.prefix + new SimpleDateFormat(
                "yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date()) + ".zip";
    }

    private File saveDirectory() {
        return new File(getFilesDir(), "native-saves-v1");
    }

    /**
     * Exactly one of destination and directFile is non-null. For a direct file the ZIP is written
     * to a .partial temporary file in the same folder and moved into place only when something was
     * exported, so a failed or empty export leaves nothing under the final name. A picked document
     * is written in place and deleted when empty or failed. transfer is copied into selected
     * before queuing, so the running job keeps its type if the menus change it.
     */
    private void exportBackup(Uri destination, File directFile) {
        if (backupBusy || playing || preparing) return;
        backupBusy = true;
        Transfer selected = transfer;
        report(ui("جارٍ تجهيز ملف ZIP…", "Preparing ZIP…"));
        storage.execute(() -> {
            File temporary = null;
            String result;
            try {
                if (directFile != null) {
                    File parent = directFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Downloads unavailable");
                    }
                    // Created in the target folder so the later move stays within one directory.
                    temporary = File.createTempFile("retro-saves-", ".partial", parent);
                }
                int exported;
                try (OutputStream output = temporary != null
                        ? new FileOutputStream(temporary)
                        : getContentResolver().openOutputStream(destination, "w")) {
                    if (output == null) throw new IOException("Backup destination unavailable");
                    if (selected == Transfer.ARTWORK) {
                        exported = SaveBackup.exportArtwork(getFilesDir(), output);
                    } else if (selected == Transfer.LIBRARY) {
                        exported = LibraryPack.export(output, database.listings(),
                                files::prepare, covers);
                    } else {
                        exported = SaveBackup.exportTo(saveDirectory(), output);
                    }
                }
                // Files.move fails if the target already exists; the millisecond timestamp in the
                // name keeps that unlikely, and a failure lands in the catch, which deletes the
                // temporary file.
                if (temporary != null && exported > 0) {
                    Files.move(temporary.toPath(), directFile.toPath());
                }
                result = exported == 0
                        ? ui("لا توجد ملفات لتصديرها.", "There are no matching files to export.")
                        : ui("حُفظ ملف ZIP", "ZIP exported")
                        + (directFile == null ? "" : " · " + directFile.getAbsolutePath());
                if (exported == 0) removeBackupOutput(destination, temporary);
            } catch (Exception error) {
                removeBackupOutput(destination, temporary);
                Log.w("RetroBackup", "Could not export saves", error);
                result = ui("تعذّر التصدير. تحقق من توفر الألعاب والتخزين، أو راجع سجل التطبيق.",
                        "Export failed. Check game availability and storage, or review the app log.");
            }
            // backupResult clears backupBusy and the progress dialog on the UI thread after
            // success or failure.
            backupResult(result);
        });
    }

    /**
     * Deletion errors are ignored, so a document that cannot be deleted stays behind.
     */
    private void removeBackupOutput(Uri destination, File temporary) {
        if (temporary != null) {
            temporary.delete();
        } else if (destination != null) {
            try {
                DocumentsContract.deleteDocument(getContentResolver(), destination);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called with either a document URI or a direct file, the other null. The text explains the
     * current type, Import sits at index 1, and Cancel or back returns to the backup menu.
     */
    private void confirmRestore(Uri uri, File file) {
        String detail;
        switch (transfer) {
            case ARTWORK:
                detail = ui("يستعيد الأغلفة والمعاينات المفقودة. أضف الألعاب من مصادرها الأصلية لمطابقتها.",
                        "Restores missing covers and previews. Re-add games from their original sources to match them.");
                break;
            case LIBRARY:
                detail = ui("ينسخ التطبيق الأرشيف إلى تخزينه ويضيف الألعاب. قد يستغرق الملف الكبير عدة دقائق.",
                        "Copies the archive into the app and adds its games. Large ZIPs can take a few minutes.");
                break;
            default:
                detail = ui("يضيف الاستيراد ملفات الحفظ المفقودة. افحص الألعاب من موقعها الأصلي بعد إعادة التثبيت.",
                        "Adds missing saves. After reinstalling, rescan the games from their original location.");
        }
        choices(ui("استيراد ملف ZIP", "Import ZIP"), Arrays.asList(ui("إلغاء", "Cancel"),
                        ui("استيراد", "Import")), detail,
                index -> {
                    if (index == 1) restoreBackup(uri, file);
                    else backupMenu();
                }, this::backupMenu);
    }

    /**
     * Also refuses while a scan runs. transfer is captured as in exportBackup. For LIBRARY the
     * pack importer reports stages: "artwork" and "catalog" show counts, and any other stage is
     * archive copying. When the size is known the copy is shown in KiB: a 10485760-byte ZIP gives
     * a maximum of 10240, and 5242880 bytes copied shows 5120, or 50%. When the size is unknown
     * the maximum is -1, so the dialog is indeterminate and shows MB from the raw byte count.
     */
    private void restoreBackup(Uri uri, File file) {
        if (backupBusy || playing || preparing || scanning) return;
        backupBusy = true;
        Transfer selected = transfer;
        beginProgress(ui("استيراد ملف ZIP", "Importing ZIP"));
        storage.execute(() -> {
            String result;
            try {
                InputStream input = file != null ? new FileInputStream(file)
                        : getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException("ZIP unavailable");
                if (selected == Transfer.LIBRARY) {
                    long total = importSize(uri, file);
                    GameFiles.PackResult imported = files.importPack(input, covers,
                            (stage, current, all) -> {
                                switch (stage) {
                                    case "artwork":
                                        progress(ui("مطابقة الصور", "Matching artwork"), current, all);
                                        break;
                                    case "catalog":
                                        progress(ui("فهرسة الألعاب", "Indexing games"), current, all);
                                        break;
                                    default:
                                        // Copy progress is shown in KiB when the archive size is known.
                                        progress(ui("نسخ الأرشيف", "Copying archive"),
                                                total > 0 ? current / 1024 : current,
                                                total > 0 ? Math.max(1, total / 1024) : -1);
                                        break;
                                }
                            });
                    // skippedImages is added only when positive, so a clean import shows just the
                    // game and image counts.
                    result = ui("ألعاب في الحزمة ", "Games in ZIP ") + imported.games
                            + ui(" · صور أضيفت ", " · Images added ") + imported.images
                            + (imported.skippedImages > 0 ? ui(" · صور غير صالحة ",
                            " · Unreadable images ") + imported.skippedImages : "");
                } else if (selected == Transfer.ARTWORK) {
                    int restored = SaveBackup.restoreArtwork(getFilesDir(), input,
                            Covers::verifyBackupImage);
                    result = restored == 0
                            ? ui("الملفات الموجودة مكتملة.", "No missing files in this backup.")
                            : ui("ملفات مستعادة · ", "Files restored · ") + restored;
                } else {
                    int restored = SaveBackup.restoreFrom(getFilesDir(), saveDirectory(), input);
                    result = restored == 0
                            ? ui("الملفات الموجودة مكتملة.", "No missing files in this backup.")
                            : ui("ملفات مستعادة · ", "Files restored · ") + restored;
                }
            } catch (Exception error) {
                Log.w("RetroBackup", "Could not import ZIP", error);
                result = selected == Transfer.LIBRARY
                        ? ui("تعذّر استيراد المكتبة. تحقق من محتوى ZIP والمساحة المتاحة.",
                        "Library import failed. Check the ZIP contents and available space.")
                        : ui("تعذّرت الاستعادة. اختر ملف ZIP من نوع النسخة المحدد.",
                        "Restore failed. Choose a ZIP for this backup type.");
            }
            String finalResult = result;
            runOnUiThread(() -> {
                // The busy flag and dialog are cleared before the lifecycle check, so they reset
                // even when the activity is finishing.
                backupBusy = false;
                endProgress();
                if (isFinishing() || isDestroyed()) return;
                refresh();
                report(finalResult);
                transferResult(ui("استيراد ملف ZIP", "Importing ZIP"), finalResult);
            });
        });
    }

    /**
     * Returns the file length for a direct file, otherwise the provider's SIZE column; -1 when the
     * cursor is missing, empty or null, or the query throws.
     */
    private long importSize(Uri uri, File file) {
        if (file != null) return file.length();
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
                    ? cursor.getLong(0) : -1;
        } catch (RuntimeException error) {
            return -1;
        }
    }

    /**
     * Can be called from a worker thread; the flag and dialog are cleared before the lifecycle
     * check, and refresh and report run only while the activity is alive.
     */
    private void backupResult(String result) {
        runOnUiThread(() -> {
            backupBusy = false;
            endProgress();
            if (!isFinishing() && !isDestroyed()) {
                refresh();
                report(result);
            }
        });
    }

    /**
     * Writes the flipped value through the database and reloads the listings; the message is
     * chosen from game.favorite as read after the call.
     */
    private void toggleFavorite(Library.Game game) {
        database.setFavorite(game, !game.favorite);
        refresh();
        report(game.favorite
                ? ui("أُزيلت من المفضلة", "Removed from favorites")
                : ui("أضيفت إلى المفضلة", "Added to favorites"));
    }

    /**
     * A per-game menu whose four entries reuse the same actions as the dashboard callbacks.
     */
    private void gameOptions(Library.Game game) {
        choices(ui("خيارات اللعبة", "Game options"), Arrays.asList(
                ui("تشغيل", "Play"), ui(game.favorite ? "إزالة من المفضلة" : "إضافة للمفضلة",
                        game.favorite ? "Remove favorite" : "Add favorite"),
                ui("صورة اللعبة", "Game artwork"), ui("إزالة اللعبة", "Remove game")), game.title,
                index -> {
                    if (index == 0) launch(game);
                    else if (index == 1) toggleFavorite(game);
                    else if (index == 2) coverOptions(game);
                    else if (index == 3) removeMenu(game);
                });
    }

    /**
     * Index 0 calls remove(game, true), which removedGames lists and reverses with remove(...,
     * false), so it hides the game without touching files. Index 1 starts the checked deletion,
     * and Cancel does nothing.
     */
    private void removeMenu(Library.Game game) {
        choices(ui("إزالة اللعبة", "Remove game"), Arrays.asList(ui("إزالة من المكتبة فقط",
                        "Remove from library only"), ui("حذف الملف من التخزين",
                        "Delete from storage"), ui("إلغاء", "Cancel")), game.title,
                index -> {
                    if (index == 0) {
                        database.remove(game, true);
                        refresh();
                        report(ui("أُزيلت اللعبة من المكتبة", "Removed from library"));
                    } else if (index == 1) {
                        confirmStorageDeletion(game);
                    }
                });
    }

    /**
     * Lists only available games from the removed listing, with Back last at index
     * temporary.size(). Choosing a game restores it and reopens this menu so the list shrinks.
     */
    private void removedGames() {
        List<String> labels = new ArrayList<>();
        List<Library.Game> temporary = new ArrayList<>();
        for (Library.Game game : database.listings(true)) {
            if (!game.available) continue;
            labels.add(game.title);
            temporary.add(game);
        }
        labels.add(ui("رجوع", "Back"));
        choices(ui("الألعاب المزالة", "Removed games"), labels,
                ui("اختر لعبة لاستعادتها إلى المكتبة.",
                        "Select a game to restore it to the library."), index -> {
            if (index == temporary.size()) {
                settings();
                return;
            }
            database.remove(temporary.get(index), false);
            refresh();
            removedGames();
        }, this::settings);
    }

    /**
     * Deletion takes two steps. The files to delete are worked out on the storage executor, then
     * shown for confirmation, and deleteGameFiles runs only after the second choice. backupBusy
     * doubles as the busy flag during the check, so other long jobs wait. It is cleared before the
     * confirmation panel, and deleteGameFiles checks the flags again. A SharedGameFile error gets
     * its own message, and either error panel goes back to the remove menu.
     */
    private void confirmStorageDeletion(Library.Game game) {
        if (scanning || backupBusy || preparing || playing) return;
        backupBusy = true;
        beginProgress(ui("التحقق من ملفات اللعبة", "Checking game files"));
        storage.execute(() -> {
            try {
                List<GameFiles.DeleteTarget> targets = files.deletionTargets(game);
                StringBuilder detail = new StringBuilder(game.title);
                for (GameFiles.DeleteTarget target : targets) detail.append('\n').append(target.name);
                runOnUiThread(() -> {
                    backupBusy = false;
                    endProgress();
                    if (isFinishing() || isDestroyed()) return;
                    choices(ui("حذف نهائي من التخزين؟", "Permanently delete from storage?"),
                            Arrays.asList(ui("إلغاء", "Cancel"),
                                    ui("حذف الملفات الموضّحة", "Delete listed files")),
                            detail.toString(), choice -> {
                                if (choice == 1) deleteGameFiles(game, targets);
                            });
                });
            } catch (Exception error) {
                String message = error instanceof GameFiles.SharedGameFile
                        ? ui("ملف اللعبة جزء من ZIP فيه ألعاب أخرى أو من قرص CUE بمسارات منفصلة. اختر إزالة من المكتبة.",
                        "This game shares a ZIP with other games or uses separate CUE tracks. Choose Remove from library.")
                        : ui("تعذّر الوصول للملف أو إذن الحذف.",
                        "The file is unavailable or storage denied deletion.");
                runOnUiThread(() -> {
                    backupBusy = false;
                    endProgress();
                    if (isFinishing() || isDestroyed()) return;
                    choices(ui("حذف ملفات اللعبة", "Delete game files"),
                            Collections.singletonList(ui("رجوع", "Back")), message,
                            index -> removeMenu(game));
                });
            }
        });
    }

    /**
     * Each target is attempted even after a failure. The game is removed from the library only
     * when every target was deleted; with 3 targets and 2 deleted it stays listed and the message
     * shows "2/3". Progress reports the count deleted so far before each file.
     */
    private void deleteGameFiles(Library.Game game, List<GameFiles.DeleteTarget> targets) {
        if (scanning || backupBusy || preparing || playing) return;
        backupBusy = true;
        beginProgress(ui("حذف ملفات اللعبة", "Deleting game files"));
        storage.execute(() -> {
            int deleted = 0;
            for (GameFiles.DeleteTarget target : targets) {
                progress(target.name, deleted, targets.size());
                try {
                    files.deleteGameFile(target);
                    deleted++;
                } catch (IOException | RuntimeException error) {
                    Log.w("RetroStorage", "Unable to delete game file", error);
                }
            }
            if (deleted == targets.size()) database.remove(game, true);
            backupResult(deleted == targets.size()
                    ? ui("حُذفت ملفات اللعبة المحددة", "Game files deleted")
                    : ui("تعذّر حذف بعض الملفات · ", "Some files could not be deleted · ")
                    + deleted + "/" + targets.size());
        });
    }

    /**
     * A one-button panel; closing it does nothing further.
     */
    private void transferResult(String title, String message) {
        choices(title, Collections.singletonList(ui("إغلاق", "Close")), message, ignored -> { });
    }

    /**
     * Any earlier dialog is dismissed first and the throttle reset. The dialog is not cancelable
     * and stays indeterminate until a progress call reports a positive total. The built-in number
     * and percent texts are hidden because progress writes counts into the message.
     */
    private void beginProgress(String title) {
        endProgress();
        lastProgress = 0;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ui("جارٍ التجهيز…", "Preparing…"));
        progressDialog.show();
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.getDecorView().setLayoutDirection(UiLocale.direction(this));
        }
    }

    private void progress(String name, long current, long total) {
        long now = SystemClock.elapsedRealtime();
        // Throttle updates to one per 100 ms, except for the first and last step.
        if (lastProgress != 0 && now - lastProgress < 100 && current != 0 && current != total) return;
        // Called from worker threads; the throttle check and this write happen on the caller's
        // thread, and only the dialog update is posted.
        lastProgress = now;
        runOnUiThread(() -> {
            if (progressDialog == null || isFinishing() || isDestroyed()) return;
            // A positive total switches to a percentage capped at 100: 37 of 200 gives 18.
            // Otherwise the message shows MB, so 3145728 bytes reads "3.0 MB".
            boolean known = total > 0;
            progressDialog.setIndeterminate(!known);
            if (known) {
                progressDialog.setMax(100);
                progressDialog.setProgress((int) Math.min(100, current * 100 / total));
            }
            progressDialog.setMessage(
                    (name.isEmpty() ? "" : name + "\n")
                            + (known ? current + " / " + total
                            : ui("تقدّم النقل · ", "Transferred · ")
                            + String.format(Locale.ROOT, "%.1f MB", current / 1_048_576d)));
        });
    }

    /**
     * Safe to call repeatedly; the null check skips an already-dismissed dialog.
     */
    private void endProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Entries 0 to 3 are always present, and Clear gameplay preview is added at index 4 only when
     * a preview file exists, so the final else handles it. Removing a custom cover acts on
     * covers.coverSource(game), deleting its image and license note and clearing the stored cover
     * name. Artwork source shows the license note's text, or a default line when no note exists.
     */
    private void coverOptions(Library.Game game) {
        boolean replaceable = covers.preview(game).isFile();
        List<String> options = new ArrayList<>(Arrays.asList(
                ui("اختيار صورة محلية", "Choose local image"),
                ui("بحث في Wikimedia Commons", "Search Wikimedia Commons"),
                ui("إزالة الغلاف المخصص", "Remove custom cover"),
                ui("مصدر الصورة", "Artwork source")));
        if (replaceable) options.add(ui("حذف معاينة اللعب", "Clear gameplay preview"));
        choices(ui("صورة اللعبة", "Game artwork"), options,
                ui("تظهر معاينة اللعب تلقائيًا عند غياب غلاف مخصص.",
                        "A gameplay preview appears when there is no custom cover."), index -> {
                    if (index == 0) {
                        // The target is kept until onActivityResult receives COVER, which reads
                        // and clears it.
                        coverTarget = game;
                        picker("image/*", COVER);
                    } else if (index == 1) {
                        online(game);
                    } else if (index == 2) {
                        Library.Game source = covers.coverSource(game);
                        covers.image(source).delete();
                        covers.license(source).delete();
                        database.cover(source, "");
                        refresh();
                    } else if (index == 3) {
                        File note = covers.license(covers.coverSource(game));
                        String source = ui("صورة محلية أو معاينة من اللعب أو صورة الجهاز",
                                "Local artwork, gameplay preview, or console photo");
                        try {
                            if (note.isFile()) {
                                source = new String(Files.readAllBytes(note.toPath()),
                                        StandardCharsets.UTF_8);
                            }
                        } catch (IOException ignored) {
                            source = ui("تعذّر قراءة مصدر الغلاف", "Could not read cover attribution");
                        }
                        choices(ui("مصدر الصورة", "Artwork source"),
                                Collections.singletonList(ui("رجوع", "Back")), source,
                                back -> coverOptions(game), () -> coverOptions(game));
                    } else {
                        covers.preview(game).delete();
                        refresh();
                    }
                });
    }

    /**
     * The search runs on the artwork executor; an empty result only reports. Each candidate is
     * labelled with its name and license, and choosing one stores it on the same executor and
     * records the stored file name in the database. A failed search or store reports through done,
     * which refreshes first.
     */
    private void online(Library.Game game) {
        report(ui("جارٍ البحث عن صورة مرخّصة…", "Searching for licensed artwork…"));
        artwork.execute(() -> {
            try {
                List<Covers.Candidate> found = covers.search(game);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (found.isEmpty()) {
                        report(ui("لم يجد البحث صورة مرخّصة مطابقة. يمكنك اختيار صورة محلية أو استخدام معاينة اللعب.",
                                "No matching licensed artwork. Choose a local image or use a gameplay preview."));
                        return;
                    }
                    List<String> labels = new ArrayList<>();
                    for (Covers.Candidate image : found) labels.add(image.name + " · " + image.license);
                    choices(ui("اختر صورة للعبة", "Choose game artwork"), labels,
                            ui("تحقّق من عنوان الصورة قبل استخدامها.",
                                    "Check the artwork title before using it."), index -> {
                                report(ui("جارٍ حفظ الغلاف…", "Saving artwork…"));
                                artwork.execute(() -> {
                                    try {
                                        covers.store(game, found.get(index));
                                        database.cover(game, covers.image(game).getName());
                                        done(ui("حُفظ الغلاف محليًا", "Artwork saved locally"));
                                    } catch (Exception error) {
                                        done(ui("تعذّر تنزيل الغلاف", "Artwork download failed"));
                                    }
                                });
                            });
                });
            } catch (Exception error) {
                done(ui("تعذّر الوصول إلى خدمة الأغلفة. لا يزال الغلاف المحلي متاحًا.",
                        "Artwork service unavailable. Local covers still work."));
            }
        });
    }

    /**
     * Can be called from worker threads; refresh and report run on the UI thread only while the
     * activity is alive.
     */
    private void done(String result) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                refresh();
                report(result);
            }
        });
    }

    /**
     * The order of checks matters. PLAY clears playing whatever the result, and the permission
     * codes go to storageResult whatever the result. A cancelled folder picker returns to the
     * chooser, and every other code needs RESULT_OK and a URI. For FOLDER the & binds before |, so
     * the persisted flags are read plus write only if write was granted: a read-only grant gives
     * read alone.
     */
    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == PLAY) {
            playing = false;
            refresh();
            return;
        }
        if (code == FILE_ACCESS || code == BACKUP_PERMISSION || code == PACK_ACCESS) {
            storageResult(code);
            return;
        }
        if (code == FOLDER && result != RESULT_OK) {
            chooseFolder();
            return;
        }
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        if (code == FOLDER) {
            try {
                getContentResolver().takePersistableUriPermission(selected,
                        data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                database.addFolder(selected, DocumentsContract.getTreeDocumentId(selected));
                scan();
            } catch (RuntimeException error) {
                report(ui("تعذّر حفظ تصريح الوصول للمجلد. اختر مجلدًا يتيح أندرويد إضافته.",
                        "Could not save folder permission. Choose another folder."));
            }
        } else if (code == COVER && coverTarget != null) {
            // coverTarget is cleared before the background store, so a later result cannot reuse
            // the same game.
            Library.Game target = coverTarget;
            coverTarget = null;
            artwork.execute(() -> {
                try {
                    covers.store(target, selected);
                    database.cover(target, covers.image(target).getName());
                    done(ui("حُفظ الغلاف", "Cover saved"));
                } catch (Exception error) {
                    done(ui("تعذّر استيراد الصورة", "Could not import image"));
                }
            });
        } else if (code == PS_FIRMWARE) {
            installFirmware(selected);
        } else if (code == BACKUP_EXPORT) {
            exportBackup(selected, null);
        } else if (code == BACKUP_IMPORT) confirmRestore(selected, null);
    }

    /**
     * The results array is not read; storageResult checks the actual permission state again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        storageResult(requestCode);
    }

    /**
     * Each code reopens the flow that asked once access is present, or that flow's menu with an
     * explanation. BACKUP_PERMISSION checks write or read according to exportAfterPermission.
     */
    private void storageResult(int requestCode) {
        if (requestCode == FILE_ACCESS) {
            if (televisionStorage.sharedAllowed()) chooseFolder();
            else chooseFolder(ui("لم يُمنح الإذن بعد. فعّل إذن الملفات من الشاشة التي فتحها أندرويد.",
                    "Storage access is still off. Enable it in the Android permission screen."));
        } else if (requestCode == PACK_ACCESS) {
            if (televisionStorage.sharedAllowed()) archiveRoots();
            else backupMenu(ui("يحتاج المستعرض المدمج إلى إذن القراءة.",
                    "The built-in ZIP picker needs storage access."));
        } else if (requestCode == BACKUP_PERMISSION) {
            if (exportAfterPermission ? televisionStorage.writeAllowed()
                    : televisionStorage.sharedAllowed()) {
                downloadsBackup(exportAfterPermission);
            } else {
                backupMenu(ui("يحتاج خيار Downloads إلى إذن التخزين.",
                        "The Downloads option needs storage permission."));
            }
        }
    }

    /**
     * Shorthand with a cancel action that does nothing.
     */
    private void choices(String title, List<String> labels, String message,
                         IntConsumer chosen) {
        choices(title, labels, message, chosen, () -> {
        });
    }

    private void choices(String title, List<String> labels, String message,
                         IntConsumer chosen, Runnable cancelled) {
        choices(title, labels, 0, message, chosen, cancelled);
    }

    /**
     * Every panel goes through one TvGameMenu. On choice or cancel the menu is dismissed and
     * nulled before the callback runs, so a callback that opens another panel gets a fresh menu
     * and is not closed by this cleanup.
     */
    private void choices(String title, List<String> labels, int initialSelection,
                         String message, IntConsumer chosen, Runnable cancelled) {
        if (menu == null) menu = new TvGameMenu(this);
        menu.showPanel(title, labels, initialSelection, message, index -> {
            menu.dismiss();
            menu = null;
            chosen.accept(index);
        }, () -> {
            menu.dismiss();
            menu = null;
            cancelled.run();
        }, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Real direction presses tell libraryDpad their time and restore focus when nothing is
        // focused, so navigation works after a re-render left no focused view.
        if (event.getAction() == KeyEvent.ACTION_DOWN && LibraryDpad.isDirection(event.getKeyCode())) {
            libraryDpad.directKeyDown(event.getEventTime());
            recoverNavigationFocus();
        }
        // Gamepad A confirms like the D-pad center key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
            // The rebuilt event keeps times, repeat count, device and source, so repeats and long
            // presses act as they would for the original key.
            event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                    KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(), event.getMetaState(),
                    event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick events are consumed entirely; a step found by libraryDpad becomes a synthetic
        // down and up pair. These go to super directly, so they bypass this class's
        // dispatchKeyEvent and are not reported to directKeyDown.
        if (!TvController.isJoystick(event)) return super.dispatchGenericMotionEvent(event);
        int direction = libraryDpad.motionStep(event);
        if (direction != KeyEvent.KEYCODE_UNKNOWN) {
            recoverNavigationFocus();
            super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, direction));
            super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, direction));
        }
        return true;
    }

    /**
     * Gives focus to the dashboard's navigation anchor only when nothing is focused, using
     * requestFocusFromTouch so it also works in touch mode.
     */
    private void recoverNavigationFocus() {
        if (dashboard == null || getCurrentFocus() != null) return;
        View anchor = dashboard.navigationAnchor();
        if (anchor != null) anchor.requestFocusFromTouch();
    }

    @Override
    public void onBackPressed() {
        // The dashboard handles Back first, then any section other than home returns to home, and
        // only home leaves the activity.
        if (dashboard != null && dashboard.backToGames()) return;
        if (!"home".equals(section)) {
            go("home");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (menu != null) menu.dismiss();
        endProgress();
        // shutdown lets queued tasks finish; their UI callbacks check isFinishing or isDestroyed
        // before touching views.
        storage.shutdown();
        artwork.shutdown();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The flags are applied again each time the window regains focus, for example after a
        // panel or dialog closes.
        if (focused) immersive();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private Typeface font(String file, Typeface fallback) {
        try {
            // createFromAsset throws when the asset is missing or unreadable, and the fallback is
            // returned then.
            return Typeface.createFromAsset(getAssets(), "fonts/" + file);
        } catch (RuntimeException error) {
            return fallback;
        }
    }

    private void report(String value) {
        // Kept in feedback so the next render can apply it to the new dashboard.
        feedback = value;
        if (dashboard != null) dashboard.status(value);
    }

    private String ui(String arabic, String english) {
        // The language is read on every call, so text built after chooseLanguage uses the new
        // language.
        return UiLocale.arabic(this) ? arabic : english;
    }
}
