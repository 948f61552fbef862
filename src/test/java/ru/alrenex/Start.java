/*
 * The start, run apart from the tests (see README): launches the real MainActivity under
 * Robolectric through Host, lets the main looper run for -Dseconds (default 20), prints the
 * texts that the screen shows whenever they change, and saves the window as target/screen.png.
 */
package ru.alrenex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h440dp-land-mdpi")
public class Start {
    @Test public void start() throws Exception {
        Host host = new Host(); String shown = "";
        for (long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000; System.currentTimeMillis() < end; host.pass(250)) {
            String now = host.texts(); if (!now.equals(shown)) System.out.println("=== Экран ===\n" + (shown = now)); }
        View window = host.activity().getWindow().getDecorView(); Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888); window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); } System.out.println("Снимок окна: target/screen.png");
    }
}
