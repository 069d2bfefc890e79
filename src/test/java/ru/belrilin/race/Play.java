/*
 * Runs the activity for about three seconds of wall time, idling the main looper every 15 ms so
 * the game plays unattended, then draws the whole window into a bitmap. Native graphics mode makes
 * that drawing produce real pixels, saved as a PNG; the score and whether the race ended are
 * printed, and the timer is cancelled so it stops with the test.
 */
package ru.belrilin.race;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: runs MainActivity on a phone-sized screen for a few seconds and saves what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(15)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity.Game game = activity.game;
        // An avr of 1 is the crashed state that GameTest checks for.
        System.out.println("Score: " + game.count + (game.avr == 1 ? ", GameOver" : ", racing"));
        game.timer.cancel();
    }
}
