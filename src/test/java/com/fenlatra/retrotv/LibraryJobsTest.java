/*
 * Works through the library's jobs under Robolectric the way a remote user would, with one job per
 * test. The jobs are favorites, recently played, artwork, removing and restoring games, emulator
 * and controller settings, save, artwork and library ZIP backups, game folders, preferences, the
 * older JSON list import and focus movement. Each test first gets two ROM files registered by
 * games(). It then calls start(), which builds MainActivity and waits for the startup scan. Steps
 * go through the Tv helper by view tag or row text. Checks read screen text, files on disk and
 * this class's own Library, whose listings the tests expect to reflect changes made in the
 * activity.
 */
package com.fenlatra.retrotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlatra.retrotv.tv.HostDocuments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The library's jobs from the start, as a user works them with the remote. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LibraryJobsTest {
    /**
     * Each test gets a fresh directory, so ROMs, covers, exports and picked files never carry over
     * from one test to another.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * storage is the root handed to Tv.storage and the parent of the Download folder that the
     * export tests inspect; folder is its Games subfolder holding the two ROMs.
     */
    private File folder, storage;
    /**
     * Opened on the application context before any activity exists; game(title) reads its
     * listings.
     */
    private Library library;
    private MainActivity activity;
    /**
     * Kept so the right-to-left test can recreate the same activity after changing the locale.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * Leaves touch mode before anything is built, so views take focus as they would under a
     * remote; the focus assertions depend on it. The folder is added before the activity starts,
     * so the startup scan already sees both games.
     */
    @Before public void games() throws Exception {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        storage = temporary.newFolder("storage");
        folder = new File(storage, "Games");
        // The .sfc game is the one the tests reach through console-snes, and the .md game the one
        // reached through console-segaMD; the two have different sizes and fill values.
        Tv.write(new File(folder, "Star Racer.sfc"), Tv.bytes(4096, 1));
        Tv.write(new File(folder, "Hedgehog.md"), Tv.bytes(8192, 2));
        library = new Library(RuntimeEnvironment.getApplication());
        library.addFolder(Uri.fromFile(folder), "Games");
    }

    /**
     * setup() runs the activity through create, start and resume. The wait then lasts until some
     * text begins with "Scan complete", so no test acts on a library that is only partly scanned.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Tv.until(() -> Tv.texts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Scan complete")), "the startup scan");
        return activity;
    }

    /**
     * Reads listings() anew on every call, so fields such as favorite show the current state. It
     * returns null when no title matches exactly, which the removal test relies on.
     */
    private Library.Game game(String title) {
        return library.listings().stream().filter(game -> game.title.equals(title)).findFirst().orElse(null);
    }

    /**
     * Goes home and then clicks the console tile tagged "console-" plus the system; later clicks
     * on play, favorite, cover and remove act on that console's only game.
     */
    private void openGame(String system) {
        Tv.click(activity, "top-home");
        Tv.click(activity, "console-" + system);
    }

    /**
     * Opens the settings panel and picks the row with the given text; rows that show a value, such
     * as "Automatic gameplay previews · On", must be passed whole.
     */
    private void settings(String row) {
        Tv.click(activity, "settings");
        Tv.choose(row);
    }

    @Test public void favoritesFromTheDetailsPanelAndGameOptions() {
        start();
        openGame("snes");
        Tv.click(activity, "favorite");
        assertTrue(Tv.onScreen(activity, "Added to favorites"));
        Tv.click(activity, "home");
        assertTrue(Tv.onScreen(activity, "Star Racer"));
        Tv.click(activity, "favorites");
        assertTrue(Tv.onScreen(activity, "Star Racer"));
        // Game tiles are tagged with their listingKey, so the tile is found without relying on its
        // position.
        View tile = activity.getWindow().getDecorView().findViewWithTag(game("Star Racer").listingKey());
        tile.performLongClick();
        Tv.choose("Remove favorite");
        assertTrue(Tv.onScreen(activity, "Removed from favorites"));
        // The flag is read through the test's own Library, so the removal has to reach the stored
        // listing and not just the screen.
        assertFalse(game("Star Racer").favorite);
        assertTrue(Tv.onScreen(activity, "No games in this section"));
    }

    @Test public void playedGamesShowInTheHeroCardAndRecentlyPlayed() {
        start();
        openGame("segaMD");
        Tv.click(activity, "play");
        // Play starts an activity for a result; the wait lasts until one is queued, and the answer
        // then returns RESULT_OK with no data.
        Tv.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "the launch");
        Tv.answer(activity, Activity.RESULT_OK, null);
        Tv.click(activity, "home");
        List<String> home = Tv.texts(activity.getWindow().getDecorView());
        // The list's toString is the failure message, so a failing run shows every text on the
        // home screen.
        assertTrue(home.toString(), home.containsAll(List.of("Continue playing", "Hedgehog", "Open game")));
        Tv.click(activity, "recent");
        assertTrue(Tv.onScreen(activity, "Recently played") && Tv.onScreen(activity, "Hedgehog"));
    }

    @Test public void localArtworkIsStoredShownAndRemoved() throws Exception {
        start();
        openGame("snes");
        Tv.click(activity, "cover");
        Tv.choose("Choose local image");
        File image = Tv.write(temporary.newFile("box.jpg"), Tv.jpeg(0xFFCC2222));
        // answer returns the intent that was started, so the type checked is the one the image
        // picker was opened with.
        Intent picker = Tv.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals("image/*", picker.getType());
        Tv.until(() -> Tv.onScreen(activity, "Cover saved"), "the cover");
        Covers covers = new Covers(activity);
        assertTrue(covers.image(game("Star Racer")).isFile());
        Tv.click(activity, "cover");
        Tv.choose("Artwork source");
        assertTrue(Tv.panel().contains("Local artwork, gameplay preview, or console photo"));
        // Back leaves the artwork source panel and returns to the cover menu, where the removal
        // row is chosen.
        Tv.back();
        Tv.choose("Remove custom cover");
        assertFalse(covers.image(game("Star Racer")).isFile());
        // The preview is written straight to the path GamePreview gives for the game's id, so
        // clearing it is checked on that exact file.
        File preview = Tv.write(GamePreview.file(activity, game("Star Racer").id), Tv.jpeg(0xFF2222CC));
        Tv.click(activity, "cover");
        Tv.choose("Clear gameplay preview");
        assertFalse(preview.exists());
    }

    @Test public void aRemovedGameComesBackFromRemovedGames() {
        start();
        openGame("snes");
        Tv.click(activity, "remove");
        Tv.choose("Remove from library only");
        assertTrue(Tv.onScreen(activity, "Removed from library"));
        assertEquals(null, game("Star Racer"));
        settings("Removed games");
        Tv.choose("Star Racer");
        assertNotNull(game("Star Racer"));
        // After a restore the panel stays on the Removed games list, and the restored title is
        // gone from it.
        assertTrue(Tv.panel().contains("Removed games") && !Tv.panel().contains("Star Racer"));
    }

    @Test public void emulatorSettingsChangeRestoreAndRefuseUnknownFirmware() throws Exception {
        start();
        settings("Emulator settings");
        Tv.choose("Super Nintendo");
        Tv.choose("Display mode · Original aspect");
        Tv.choose("Zoom to fill");
        assertTrue(Tv.panel().contains("Display mode · Zoom to fill"));
        // The label is chosen twice; only after the second choice does the display mode read
        // Original aspect again.
        Tv.choose("Restore defaults");
        Tv.choose("Restore defaults");
        assertTrue(Tv.panel().contains("Display mode · Original aspect"));
        Tv.back();
        Tv.choose("PlayStation");
        Tv.choose("PlayStation firmware");
        Tv.choose("Import original BIOS");
        // The file has a plausible size of 512 KiB but is filled with one repeated byte, so the
        // import has to refuse it and write nothing into psx-system.
        File bios = Tv.write(temporary.newFile("bios.bin"), Tv.bytes(512 * 1024, 9));
        Tv.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bios)));
        Tv.until(() -> Tv.onScreen(activity, "Import failed. Choose original SCPH-5500, 5501, or 5502 firmware."), "the refusal");
        assertFalse(new File(activity.getFilesDir(), "psx-system/scph5501.bin").exists());
    }

    /**
     * Tv.storage(storage, true) comes before start here, as in the other tests that read or write
     * Downloads.
     */
    @Test public void saveBackupsExportAndRestoreThroughDownloadsAndThePicker() throws Exception {
        Tv.storage(storage, true);
        start();
        // The save sits in the per-console, per-game directory that the export is expected to pick
        // up; it is 64 bytes.
        File save = Tv.write(new File(activity.getFilesDir(), "native-saves-v1/snes/" + game("Star Racer").id + "/battery.srm"), Tv.bytes(64, 4));
        settings("Save backups");
        // The restore is tried first while Downloads is still empty, so the empty-case message is
        // checked before any export exists.
        Tv.choose("Restore a backup from Downloads");
        assertTrue(Tv.panel().contains("No matching backups were found in Downloads."));
        Tv.choose("Export saves to Downloads");
        File downloads = new File(storage, "Download");
        // The wait lasts until exactly one file exists in Download and the message names its
        // absolute path.
        Tv.until(() -> downloads.listFiles().length == 1 && Tv.onScreen(activity, "ZIP exported · " + downloads.listFiles()[0].getAbsolutePath()), "the export");
        assertTrue(downloads.listFiles()[0].getName().startsWith("RetroTvExample-Retro-TV-Saves-"));
        assertTrue(save.delete());
        settings("Save backups");
        Tv.choose("Restore a backup from Downloads");
        // The backup row is picked by the fixed name prefix checked above; the rest of the file
        // name varies.
        Tv.choose("RetroTvExample-Retro-TV-Saves-");
        Tv.choose("Import");
        // One file is restored because battery.srm was the only save written.
        Tv.until(() -> Tv.showing("Files restored · 1"), "the restore");
        assertTrue(save.isFile());
        Tv.back();
        // picked.zip does not exist yet; the picker's answer hands its file URI to the app as the
        // destination, and its length then shows that data was written.
        File picked = new File(storage, "picked.zip");
        settings("Save backups");
        Tv.choose("Export to a location I choose");
        Tv.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Tv.until(() -> Tv.onScreen(activity, "ZIP exported") && picked.length() > 0, "the picked export");
        assertTrue(save.delete());
        settings("Save backups");
        Tv.choose("Import a backup file");
        Tv.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Tv.choose("Import");
        Tv.until(() -> Tv.showing("Files restored · 1"), "the picked restore");
        assertTrue(save.isFile());
    }

    @Test public void artworkBackupsBringBackACover() throws Exception {
        Tv.storage(storage, true);
        start();
        Covers covers = new Covers(activity);
        // The cover is written straight to the path Covers gives for the game, so the restore is
        // checked on that exact file.
        File cover = Tv.write(covers.image(game("Star Racer")), Tv.jpeg(0xFF11AA11));
        settings("Artwork backups");
        Tv.choose("Export artwork to Downloads");
        File downloads = new File(storage, "Download");
        Tv.until(() -> downloads.listFiles().length == 1 && Tv.onScreen(activity, "ZIP exported · " + downloads.listFiles()[0].getAbsolutePath()), "the export");
        assertTrue(cover.delete());
        settings("Artwork backups");
        Tv.choose("Restore artwork from Downloads");
        Tv.choose("RetroTvExample-Retro-TV-Artwork-");
        Tv.choose("Import");
        Tv.until(() -> Tv.showing("Files restored · 1"), "the restore");
        assertTrue(cover.isFile());
    }

    @Test public void libraryZipExportsToDownloadsAndImportsFromTheZipBrowser() throws Exception {
        Tv.storage(storage, true);
        start();
        Tv.write(new Covers(activity).image(game("Star Racer")), Tv.jpeg(0xFF11AA11));
        settings("Library ZIP transfer");
        Tv.choose("Export library to Downloads");
        File downloads = new File(storage, "Download");
        Tv.until(() -> downloads.listFiles().length == 1 && Tv.onScreen(activity, "ZIP exported · " + downloads.listFiles()[0].getAbsolutePath()), "the export");
        File exported = downloads.listFiles()[0];
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(exported)) {
            // The archive keeps one directory per console and game id, holding the ROM under its
            // title and the artwork under covers.
            assertNotNull(zip.getEntry("snes/" + game("Star Racer").id + "/Star Racer.sfc"));
            assertNotNull(zip.getEntry("snes/" + game("Star Racer").id + "/covers/Star Racer.jpg"));
        }
        settings("Library ZIP transfer");
        Tv.choose("Import ZIP from storage or USB");
        Tv.choose(downloads.getCanonicalPath());
        Tv.choose(exported.getName());
        Tv.choose("Import");
        // The counts are two games from the ZIP and one added image, the single cover written
        // above.
        Tv.until(() -> Tv.showing("Games in ZIP 2 · Images added 1"), "the import counts");
        // Both games in the archive end up marked as coming from it, the two of them together.
        assertEquals(2, library.listings().stream().filter(Library.Game::importedArchive).count());
    }

    @Test public void gameFoldersAreListedRemovedAndAddedWithBothBrowsers() throws Exception {
        Tv.storage(storage, false);
        // The HostDocuments provider is registered under its authority so the tree URI answered
        // below can be resolved.
        Robolectric.buildContentProvider(HostDocuments.class).create(HostDocuments.AUTHORITY);
        start();
        settings("Manage game folders");
        assertTrue(Tv.panel().contains(folder.getPath()));
        Tv.choose(folder.getPath());
        Tv.choose("Remove folder");
        // Removing the folder keeps the game listed but marks it unavailable.
        assertFalse(game("Star Racer").available);
        settings("Manage game folders");
        Tv.choose("Add game folder");
        assertTrue(Tv.panel().contains("Open permission · All files access"));
        Tv.choose("Choose one folder with Android");
        // The tree URI uses the folder path as its document id and carries the read and
        // persistable grants that a document-tree answer would give.
        Intent tree = Tv.answer(activity, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(HostDocuments.AUTHORITY, folder.getPath()))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        Tv.until(() -> Tv.showing("Scan complete · 4 games"), "the content scan");
        // The proof is that Star Racer now has an available listing whose URI uses the content
        // scheme.
        assertTrue(library.listings().stream().anyMatch(game -> game.available && game.uri.startsWith("content://") && game.title.equals("Star Racer")));
        Tv.back();
        // Storage is switched to true before the in-app browser is used; that browser then moves
        // from the storage root into Games.
        Tv.storage(storage, true);
        settings("Manage game folders");
        Tv.choose("Add game folder");
        Tv.choose(storage.getCanonicalPath());
        Tv.choose("Games");
        Tv.choose("Use this folder");
        Tv.until(() -> Tv.showing("Scan complete · 4 games"), "the file scan");
        // One folder came from the document tree and one from the in-app browser.
        assertEquals(2, library.folders().length);
    }


    @Test public void controllerSettingsApplyAPresetAndRemapAButton() {
        // A gamepad with id 3 is registered before start so the controller panel can name it. The
        // key and motion events below carry that same device id.
        shadowOf(activityInput()).addInputDevice(InputDeviceBuilder.newBuilder().setId(3).setName("Test pad").setDescriptor("pad-3")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        start();
        settings("Controller settings");
        Tv.choose("Super Nintendo");
        assertTrue(Tv.panel().contains("Super Nintendo · Test pad"));
        Tv.choose("Apply console preset");
        assertTrue(Tv.panel().contains("The preset applies to every game on this console."));
        Tv.choose("Done");
        Tv.choose("Customize and test buttons");
        // The button rows are labelled with the button, two spaces, a dot and two spaces, followed
        // by the current mapping.
        Tv.choose("B  ·  ");
        Tv.dialog().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD));
        Tv.until(() -> true, "the remap");
        assertTrue(Tv.panel().toString(), Tv.panel().contains("B  ·  " + TvController.physicalName(KeyEvent.KEYCODE_BUTTON_X)));
        // A hat held through two remaps is captured by the first one only.
        Tv.choose("A  ·  ");
        stick(Tv.dialog(), MotionEvent.AXIS_HAT_X, 1f);
        Tv.choose("Y  ·  ");
        stick(Tv.dialog(), MotionEvent.AXIS_HAT_X, 1f);
        // After the second hat event the dialog still reads "Remap Y", so the held value did not
        // assign Y.
        assertTrue(Tv.panel().toString(), Tv.showing("Remap Y"));
        Tv.back();
        Tv.choose("Test buttons");
        Tv.dialog().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD));
        Tv.until(() -> true, "the test");
        assertTrue(Tv.panel().toString(), Tv.panel().contains(TvController.physicalName(KeyEvent.KEYCODE_BUTTON_Y)));
    }

    /**
     * The application's InputManager is the one whose shadow receives the test device.
     */
    private static android.hardware.input.InputManager activityInput() {
        return RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class);
    }

    @Test public void previewsThemeLanguageAndAbout() {
        start();
        settings("Automatic gameplay previews · On");
        Tv.choose("Off");
        assertTrue(Tv.panel().contains("Automatic gameplay previews · Off"));
        // The choice is checked in the stored preference as well as on screen.
        assertFalse(UiPreferences.capture(activity));
        Tv.back();
        Tv.click(activity, "theme");
        Tv.choose("Light purple");
        assertTrue(Tv.onScreen(activity, "Light purple"));
        Tv.click(activity, "language");
        Tv.choose("العربية");
        assertTrue(Tv.onScreen(activity, "الإعدادات"));
        // The direction is read from the parent of the settings-tagged view, so the layout holding
        // the controls is mirrored.
        assertEquals(View.LAYOUT_DIRECTION_RTL, ((View) activity.getWindow().getDecorView().findViewWithTag("settings").getParent()).getLayoutDirection());
        Tv.click(activity, "language");
        Tv.choose("English");
        settings("About");
        assertTrue(Tv.panel().toString(), Tv.panel().contains(activity.getString(R.string.app_name)));
        // With checking on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves. The test then requires the website row to leave the address on the
        // panel.
        shadowOf(activity.getApplication()).checkActivities(true);
        Tv.choose("Official website");
        assertTrue(Tv.panel().contains("https://retrotvexample.example"));
    }

    @Test public void theOlderJsonGameListIsImportedOnce() throws Exception {
        String id = "0123456789abcdef0123456789abcdef0123.sfc";
        // The ROM already sits under roms/ by the file name that the old JSON entry names.
        Tv.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "roms/" + id), Tv.bytes(1024, 5));
        // The second entry has a parent-directory path and no title. The total of three listings
        // (the two folder games plus Old Favourite) shows that it adds nothing.
        JSONArray games = new JSONArray().put(new JSONObject().put("file", id).put("system", "snes").put("title", "Old Favourite"))
            .put(new JSONObject().put("file", "../escape.sfc").put("system", "snes"));
        // This activity is only built, not set up, so its getPreferences store can hold the old
        // list before start() runs the import.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).get();
        first.getPreferences(Activity.MODE_PRIVATE).edit().putString("games", games.toString()).commit();
        start();
        assertNotNull(game("Old Favourite"));
        // The flag stored after the import is what keeps it to a single run.
        assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("indexed-imports-v1", false));
        assertEquals(3, library.listings().size());
    }

    @Test public void theRemoteOpensAConsoleAndMovesThroughAGameMirroredInArabic() {
        start();
        Tv.remote(activity);
        // segaMD is the first console to take focus, and two steps to the right reach snes.
        Tv.until(() -> "console-segaMD".equals(Tv.focused(activity)), "the first console");
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("console-snes", Tv.focused(activity));
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        String tile = game("Star Racer").listingKey();
        assertEquals(tile, Tv.focused(activity));
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // A stick push to the right and back to center moves focus from the tile's details to
        // play, just as the D-pad would.
        stick(activity, MotionEvent.AXIS_X, 1f);
        stick(activity, MotionEvent.AXIS_X, 0f);
        assertEquals("play", Tv.focused(activity));
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("favorite", Tv.focused(activity));
        Tv.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(tile, Tv.focused(activity));
        // After switching to right-to-left and recreating, LEFT reaches play and RIGHT returns to
        // the tile, the reverse of the left-to-right layout.
        UiLocale.set(activity, true);
        activity = controller.recreate().get();
        Tv.remote(activity);
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("play", Tv.focused(activity));
        Tv.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(tile, Tv.focused(activity));
    }

    /**
     * The target can be the activity or a dialog, since both are window callbacks. It idles the
     * main looper 300 ms first so that successive stick events are spaced apart in time. It then
     * sends a one-pointer ACTION_MOVE from joystick device 3 with only the given axis set.
     */
    private void stick(android.view.Window.Callback target, int axis, float value) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(axis, value);
        long now = android.os.SystemClock.uptimeMillis();
        target.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 3, 0, InputDevice.SOURCE_JOYSTICK, 0));
        Tv.until(() -> true, "the stick");
    }

    @Test public void backLeavesDetailsThenTheSectionThenTheApp() {
        start();
        openGame("snes");
        // Focus is placed on favorite first, so the first back is seen to leave the details and
        // put focus on the game's tile.
        activity.getWindow().getDecorView().findViewWithTag("favorite").requestFocus();
        activity.onBackPressed();
        assertTrue(activity.getWindow().getDecorView().findViewWithTag(game("Star Racer").listingKey()).isFocused());
        activity.onBackPressed();
        assertTrue(Tv.onScreen(activity, "Consoles"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
