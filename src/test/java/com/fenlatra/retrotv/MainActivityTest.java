/*
 * Starts MainActivity under Robolectric with no game folder added and checks the dashboard. It
 * looks for the app name, a label for every Platform value, the folder prompt, the Recently played
 * and Favorites sections, and a bitmap logo.
 */
package com.fenlatra.retrotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MainActivityTest {
    @Test
    public void startShowsTheDashboardWithItsConsolesAndResources() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tv.until(() -> true, "start");
        List<String> texts = Tv.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Nova Retro TV"));
        // The loop covers every Platform value, so a platform without a dashboard label fails
        // here.
        for (Platform platform : Platform.values()) assertTrue(platform.label, texts.contains(platform.label));
        // The prompt appears because this test adds no game folder.
        assertTrue(texts.contains("Choose a game folder"));
        assertTrue(texts.contains("Recently played") && texts.contains("Favorites"));
        assertEquals("Nova Retro TV", activity.getString(R.string.app_name));
        // The logo check takes the ImageView that Tv.find returns from the decor view.
        ImageView logo = Tv.find(activity.getWindow().getDecorView(), ImageView.class);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
    }
}
