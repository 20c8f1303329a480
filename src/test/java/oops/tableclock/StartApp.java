/*
 * Launches whichever activity the manifest names as the launcher, under Robolectric with native
 * graphics so drawing produces real pixels. It then lets the app run for half a second, draws the
 * window into a bitmap and saves it as a PNG. The sleep gives work on other threads time to post
 * to the main looper, and the idle then runs what was posted, so the saved frame includes those
 * updates.
 */
package oops.tableclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as the phone does, lets the clock run a moment and writes its screen
 * to target/clock.png. Not a test; run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible; being visible
        // gives the decor view its real size, and createBitmap below throws on a width or height
        // of zero.
        ActivityController<? extends Activity> clock = Robolectric.buildActivity(main, launch).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = clock.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project folder under Maven;
        // FileOutputStream does not create a missing target folder.
        File png = new File("target/clock.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Clock screen written to " + png);
        clock.pause().stop().destroy();
    }
}
