/*
 * Starts the app under Robolectric with native graphics and copies the window of the activity
 * App.start returns into a bitmap. It writes the bitmap as a PNG and prints its size and path. The
 * screen qualifiers and the output directory come from the system properties run.qualifiers and
 * run.dir, each with a default.
 */
package org.belremex.notepadpro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.belremex.notepadpro.android.activity.App;
import org.belremex.notepadpro.android.activity.PlatformActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app at LandingActivity under Robolectric, follows it to PlatformActivity
 * and saves a screenshot of the screen. Not part of the test run (mvn -q test -Prun).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("run.qualifiers", "w360dp-h640dp-xhdpi"));
        PlatformActivity activity = App.start().get();

        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // The bitmap takes the decor view's laid-out size, so the copy covers the whole window.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        AtomicInteger result = new AtomicInteger(-1);
        // PixelCopy delivers its result on the main looper; idling the shadow looper runs that
        // callback, and result stays -1 if it never fires.
        PixelCopy.request(window, bmp, result::set, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PixelCopy.SUCCESS, result.get());

        File dir = new File(System.getProperty("run.dir", "target/run"));
        dir.mkdirs();
        File png = new File(dir, "PlatformActivity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RunApp: " + activity.getClass().getName() + " started, screenshot "
                + bmp.getWidth() + "x" + bmp.getHeight() + " -> " + png.getAbsolutePath());
    }
}
