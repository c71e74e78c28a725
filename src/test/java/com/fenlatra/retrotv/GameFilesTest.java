package com.fenlatra.retrotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class GameFilesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private File folder;
    private Library library;

    @Before public void folder() throws Exception {
        folder = temporary.newFolder("Games");
        library = new Library(RuntimeEnvironment.getApplication());
        library.addFolder(Uri.fromFile(folder), "Games");
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tv.until(() -> status(activity).startsWith("Scan complete"), "the startup scan");
        return activity;
    }

    private static String status(Activity activity) {
        return Tv.texts(activity.getWindow().getDecorView()).stream().filter(text -> text.startsWith("Scan complete"))
            .findFirst().orElse("");
    }

    private Library.Game game(String title) {
        return library.listings().stream().filter(game -> game.title.equals(title)).findFirst().orElse(null);
    }

    @Test public void scanListsLooseRomsSegaBinCueSheetsAndZippedGamesWithTheirCover() throws Exception {
        Tv.write(new File(folder, "Super Game (USA).sfc"), Tv.bytes(4096, 1));
        Tv.write(new File(folder, "Sonic.bin"), Tv.segaRom(2));
        Tv.write(new File(folder, "Other.bin"), Tv.bytes(4096, 3));
        Tv.write(new File(folder, "Sega CD/Disc.cue"), "FILE \"Disc (Track 1).bin\" BINARY\r\n  TRACK 01 MODE2/2352\r\nFILE \"Disc (Track 2).bin\" BINARY\r\n".getBytes(StandardCharsets.UTF_8));
        Tv.write(new File(folder, "Sega CD/Disc (Track 1).bin"), Tv.bytes(4096, 4));
        Tv.write(new File(folder, "Sega CD/Disc (Track 2).bin"), Tv.bytes(4096, 5));
        Tv.zip(new File(folder, "handheld.zip"), "gb/Tetris.gb", Tv.bytes(2048, 6), "gb/Tetris.png", Tv.jpeg(0xFF3366CC),
            "gbc/Quest.gbc", Tv.bytes(2048, 7), "__MACOSX/gb/._Tetris.gb", Tv.bytes(64, 8), "readme.txt", Tv.bytes(10, 9));
        Tv.zip(new File(folder, "empty.zip"), "readme.txt", Tv.bytes(10, 9));
        MainActivity activity = start();

        assertEquals("Scan complete · 5 games", status(activity));
        assertEquals("snes", game("Super Game").system);
        assertEquals("segaMD", game("Sonic").system);
        assertEquals("psx", game("Disc").system);
        assertEquals("gb", game("Quest").system);
        Library.Game tetris = game("Tetris");
        assertEquals("gb/Tetris.gb", tetris.entry);
        assertTrue(new Covers(activity).image(tetris).isFile());
        assertNull(game("Other"));
        assertTrue(library.emptyArchive(Uri.fromFile(new File(folder, "empty.zip")).toString(),
            new File(folder, "empty.zip").length() + ":" + new File(folder, "empty.zip").lastModified()));
        assertTrue(Tv.texts(activity.getWindow().getDecorView()).contains("2 games"));
    }

    @Test public void theSameSegaRomInTwoLayoutsIsListedOnce() throws Exception {
        byte[] rom = Tv.segaRom(11);
        byte[] headered = new byte[512 + rom.length];
        System.arraycopy(rom, 0, headered, 512, rom.length);
        Tv.write(new File(folder, "a/Sonic.md"), rom);
        Tv.write(new File(folder, "b/Sonic (copy).smd"), headered);
        start();
        List<Library.Game> listed = library.listings();
        assertEquals(1, listed.size());
        assertEquals(2, listed.get(0).sources.size());
    }

    @Test public void aSaveMadeOnOneCopyContinuesOnAnotherCopyOfTheSameGame() throws Exception {
        byte[] rom = Tv.segaRom(17);
        byte[] headered = new byte[512 + rom.length];
        System.arraycopy(rom, 0, headered, 512, rom.length);
        Tv.write(new File(folder, "a/Sonic.md"), rom);
        File copy = Tv.write(new File(folder, "b/Sonic (copy).smd"), headered);
        MainActivity activity = start();
        Library.Game listed = library.listings().get(0);
        Library.Game a = listed.sources.stream().filter(game -> game.uri.endsWith("Sonic.md")).findFirst().orElseThrow();
        Library.Game b = listed.sources.stream().filter(game -> game.uri.endsWith(".smd")).findFirst().orElseThrow();
        String signature = NativeCore.SEGA.stateVersion() + ":" + Library.key(b.id + ":" + GameFiles.identity(copy));
        new NativeSaveFiles(activity.getFilesDir(), "segaMD", b.id).writeState(0, signature, new byte[]{4, 2});
        new NativeSaveFiles(activity.getFilesDir(), "segaMD", a.id).write("battery.srm", new byte[]{1});
        assertTrue(copy.delete());
        Tv.click(activity, "scan");
        Tv.until(() -> Tv.showing("Scanning games"), "the rescan");
        Tv.back();
        Tv.click(activity, "console-segaMD");
        Tv.click(activity, "play");
        Tv.until(() -> Tv.showing("Choose saved progress"), "the choice of saves");
        Tv.choose("Scanned folder save · " + copy.getPath());
        Tv.until(() -> Tv.showing("Continue from autosave"), "the continue prompt");
        Tv.choose("Continue from autosave");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(b.id, started.getStringExtra("native.rom"));
        assertEquals(signature, started.getStringExtra("native.signature"));
        File prepared = new File(started.getStringExtra("native.path"));
        assertEquals("Sonic (copy).smd", prepared.getName());
        assertTrue(java.util.Arrays.equals(rom, java.nio.file.Files.readAllBytes(prepared.toPath())));
    }

    @Test public void aRemovedFileTurnsUnavailableOnRescan() throws Exception {
        File rom = Tv.write(new File(folder, "Kart.z64"), Tv.bytes(8192, 12));
        MainActivity activity = start();
        assertTrue(game("Kart").available);
        assertTrue(rom.delete());
        Tv.click(activity, "scan");
        Tv.until(() -> Tv.showing("Scanning games"), "the scan result");
        assertTrue(Tv.panel().contains("Scan complete · 1 games"));
        assertFalse(game("Kart").available);
    }

    @Test public void playPreparesTheRomAndKeepsItsAutosaveIdentityUntilTheRomChanges() throws Exception {
        File rom = Tv.write(new File(folder, "Mario.sfc"), Tv.bytes(8192, 13));
        MainActivity activity = start();
        Intent first = play(activity, "snes");
        String path = first.getStringExtra("native.path");
        assertTrue(path, path.startsWith(new File(activity.getCacheDir(), "game-files-v1").getCanonicalPath()));
        assertTrue(java.util.Arrays.equals(Tv.bytes(8192, 13), java.nio.file.Files.readAllBytes(new File(path).toPath())));
        String signature = first.getStringExtra("native.signature");
        Library.Game mario = game("Mario");
        new NativeSaveFiles(activity.getFilesDir(), "snes", mario.id).writeState(0, signature, new byte[]{1, 2, 3});
        finish(activity, first);

        Tv.click(activity, "play");
        Tv.until(() -> Tv.showing("Continue from autosave"), "the continue prompt");
        Tv.choose("Continue from autosave");
        Intent second = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(signature, second.getStringExtra("native.signature"));
        assertTrue(second.getBooleanExtra("native.continue", false));
        finish(activity, second);

        Tv.write(rom, Tv.bytes(8192, 14));
        assertTrue(rom.setLastModified(rom.lastModified() + 5000));
        Tv.click(activity, "scan");
        Tv.until(() -> Tv.showing("Scanning games"), "the rescan");
        Tv.back();
        Intent changed = play(activity, "snes");
        assertNotEquals(signature, changed.getStringExtra("native.signature"));
    }

    private static Intent play(MainActivity activity, String system) {
        if (activity.getWindow().getDecorView().findViewWithTag("play") == null) Tv.click(activity, "console-" + system);
        Tv.click(activity, "play");
        Tv.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "the game to start");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NativeGameActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static void finish(MainActivity activity, Intent game) {
        shadowOf(activity).receiveResult(game, Activity.RESULT_OK, null);
        Tv.until(() -> true, "the return");
    }

    @Test public void libraryZipImportCataloguesGamesAndArtworkOnce() throws Exception {
        File pack = Tv.zip(temporary.newFile("pack.zip"), "snes/Zelda.sfc", Tv.bytes(4096, 21), "snes/covers/Zelda.jpg", Tv.jpeg(0xFF00AA00),
            "snes/covers/Zelda.txt", "Zelda box · CC0".getBytes(StandardCharsets.UTF_8),
            "psx/Racer.iso", Tv.bytes(4096, 22), "psx/previews/Racer.jpg", Tv.bytes(100, 1));
        MainActivity activity = start();
        for (int round : new int[]{0, 1}) {
            Tv.click(activity, "settings");
            Tv.choose("Library ZIP transfer");
            Tv.choose("Select ZIP with Android picker");
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
            Tv.choose("Import");
            Tv.until(() -> Tv.showing(round == 0 ? "Games in ZIP 2 · Images added 1 · Unreadable images 1"
                : "Games in ZIP 2 · Images added 0 · Unreadable images 1"), "the import counts");
            Tv.back();
        }
        assertEquals(2, library.listings().size());
        Library.Game zelda = game("Zelda");
        assertTrue(zelda.importedArchive());
        assertTrue(new Covers(activity).image(zelda).isFile());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new Covers(activity).license(zelda).toPath()), StandardCharsets.UTF_8).contains("CC0"));
    }

    @Test public void deleteRemovesALooseRomAndRefusesAZipSharedWithOtherGames() throws Exception {
        File rom = Tv.write(new File(folder, "Pilot.n64"), Tv.bytes(4096, 31));
        Tv.zip(new File(folder, "pair.zip"), "psx/One.iso", Tv.bytes(4096, 32), "psx/Two.iso", Tv.bytes(4096, 33));
        MainActivity activity = start();
        Tv.click(activity, "console-n64");
        Tv.click(activity, "remove");
        Tv.choose("Delete from storage");
        Tv.until(() -> Tv.showing("Permanently delete from storage?"), "the targets");
        assertTrue(Tv.panel().toString(), Tv.panel().contains("Pilot\n" + rom.getPath()));
        Tv.choose("Delete listed files");
        Tv.until(() -> !rom.exists() && Tv.texts(activity.getWindow().getDecorView()).contains("Game files deleted"), "the deletion");
        assertNull(game("Pilot"));
        assertFalse(library.listings(true).get(0).available);

        Tv.click(activity, "home");
        Tv.click(activity, "console-psx");
        Tv.click(activity, "remove");
        Tv.choose("Delete from storage");
        Tv.until(() -> Tv.showing("Delete game files"), "the refusal");
        assertTrue(Tv.panel().contains("This game shares a ZIP with other games or uses separate CUE tracks. Choose Remove from library."));
        assertTrue(new File(folder, "pair.zip").isFile());
    }

    @Test public void archiveGamesLeavesOutCueTracksMetadataAndUnsafePaths() throws Exception {
        File file = Tv.zip(temporary.newFile("mixed.zip"), "Sega/Disc.cue", "FILE \"Disc.bin\" BINARY\n".getBytes(StandardCharsets.UTF_8),
            "Sega/Disc.bin", Tv.bytes(1024, 1), "Sega/Loose.bin", Tv.bytes(1024, 2), "plain.bin", Tv.bytes(1024, 3),
            "raw.bin", Tv.segaRom(4), "__MACOSX/Sega/._Loose.bin", Tv.bytes(10, 5), "../evil.sfc", Tv.bytes(10, 6), "Top/A.SFC", Tv.bytes(10, 7));
        try (ZipFile zip = new ZipFile(file)) {
            Map<String, String> games = GameFiles.archiveGames(zip);
            assertEquals(Map.of("Sega/Disc.cue", "psx", "Sega/Loose.bin", "segaMD", "raw.bin", "segaMD", "Top/A.SFC", "snes"), games);
            assertTrue(GameFiles.entries(zip).containsKey("top/a.sfc"));
        }
        assertTrue(GameFiles.archiveMetadata("x/__MACOSX/a.sfc"));
        assertTrue(GameFiles.archiveMetadata("snes/._a.sfc"));
        assertFalse(GameFiles.archiveMetadata(""));
        assertFalse(GameFiles.archiveMetadata("snes/a.sfc"));
    }

    @Test public void identityFollowsSegaCartridgeDataAndOtherwiseTheBytes() throws Exception {
        byte[] rom = Tv.segaRom(41);
        byte[] swapped = rom.clone();
        for (int i = 0; i < swapped.length; i += 2) { swapped[i] = rom[i + 1]; swapped[i + 1] = rom[i]; }
        assertEquals(GameFiles.identity(Tv.write(temporary.newFile("a.md"), rom)), GameFiles.identity(Tv.write(temporary.newFile("b.md"), swapped)));
        assertNotEquals(GameFiles.identity(Tv.write(temporary.newFile("c.sfc"), Tv.bytes(100, 1))), GameFiles.identity(Tv.write(temporary.newFile("d.sfc"), Tv.bytes(100, 2))));
    }
}
