package com.fenlatra.retrotv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.fenlatra.retrotv.commons.CommonsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Game artwork from Wikimedia Commons, against its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class CoversTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private File images;
    private CommonsServer commons;
    private MainActivity activity;

    @Before public void commons() throws Exception {
        images = temporary.newFolder("commons");
        image("Hedgehog_Run_box.png", Tv.jpeg(0xFF2255CC), "title=File:Hedgehog Run box.png\nlicense=CC BY-SA 4.0\nartist=<a href=\"https://example.org\">Pat Painter</a>\ndescription=Box art of the video game\n");
        image("Hedgehog_Run_logo.png", Tv.jpeg(0xFFCC3311), "title=File:Hedgehog Run logo.png\nlicense=All rights reserved\n");
        image("Hedgehog_Run_mirror.png", Tv.jpeg(0xFF11AA33), "title=File:Hedgehog Run mirror.png\nlicense=CC0\nthumburl=https://mirror.example.org/Hedgehog_Run_mirror.png\n");
        image("Star_Racer_poster.png", new byte[6 * 1024 * 1024], "title=File:Star Racer poster.png\nlicense=Public domain\n");
        commons = new CommonsServer(images, new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12"));
        File folder = temporary.newFolder("Games");
        Tv.write(new File(folder, "Hedgehog Run.md"), Tv.bytes(4096, 1));
        Tv.write(new File(folder, "Star Racer.sfc"), Tv.bytes(4096, 2));
        Tv.write(new File(folder, "Unknown Quest.gb"), Tv.bytes(4096, 3));
        new Library(RuntimeEnvironment.getApplication()).addFolder(Uri.fromFile(folder), "Games");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tv.until(() -> Tv.texts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Scan complete")), "the startup scan");
    }

    @After public void stop() { commons.close(); }

    private void image(String name, byte[] data, String about) throws Exception {
        Tv.write(new File(images, name), data);
        Tv.write(new File(images, name.replaceFirst("\\.png$", ".properties")), about.getBytes(StandardCharsets.UTF_8));
    }

    private void search(String system) {
        Tv.click(activity, "top-home");
        Tv.click(activity, "console-" + system);
        Tv.click(activity, "cover");
        Tv.choose("Search Wikimedia Commons");
    }

    private Library.Game game(String title) {
        return new Library(activity).listings().stream().filter(game -> game.title.equals(title)).findFirst().orElseThrow();
    }

    @Test public void searchListsLicensedMatchesAndStoresTheChosenCoverWithItsCredit() throws Exception {
        search("segaMD");
        Tv.until(() -> Tv.showing("Choose game artwork"), "the matches");
        List<String> panel = Tv.panel();
        assertTrue(panel.toString(), panel.contains("Hedgehog Run box.png · CC BY-SA 4.0 · Pat Painter"));
        assertFalse(panel.toString(), panel.stream().anyMatch(row -> row.contains("logo") || row.contains("mirror")));
        Tv.choose("Hedgehog Run box.png");
        Tv.until(() -> Tv.onScreen(activity, "Artwork saved locally"), "the stored cover");
        Covers covers = new Covers(activity);
        assertTrue(covers.image(game("Hedgehog Run")).isFile());
        assertTrue(new String(Files.readAllBytes(covers.license(game("Hedgehog Run")).toPath()), StandardCharsets.UTF_8)
            .startsWith("Hedgehog Run box.png\nCC BY-SA 4.0 · Pat Painter\nhttps://commons.wikimedia.org/wiki/File"));
        Tv.click(activity, "cover");
        Tv.choose("Artwork source");
        assertTrue(Tv.panel().stream().anyMatch(text -> text.contains("CC BY-SA 4.0 · Pat Painter")));
        Tv.back();
        Tv.choose("Remove custom cover");
        assertFalse(covers.image(game("Hedgehog Run")).isFile());
    }

    @Test public void noMatchAnOversizedImageAndAStoppedServiceAreReported() {
        search("gb");
        Tv.until(() -> Tv.onScreen(activity, "No matching licensed artwork. Choose a local image or use a gameplay preview."), "no match");
        search("snes");
        Tv.until(() -> Tv.showing("Choose game artwork"), "the poster");
        Tv.choose("Star Racer poster.png");
        Tv.until(() -> Tv.onScreen(activity, "Artwork download failed"), "the size limit");
        assertFalse(new Covers(activity).image(game("Star Racer")).isFile());
        commons.close();
        search("segaMD");
        Tv.until(() -> Tv.onScreen(activity, "Artwork service unavailable. Local covers still work."), "the stopped service");
    }
}
