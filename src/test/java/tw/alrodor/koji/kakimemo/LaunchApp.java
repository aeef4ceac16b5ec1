/*
 * Runs as one Robolectric test, so the launch uses the emulated package manager rather than a
 * device. The intent is resolved against the app's own package, and the resolved class name is
 * then set on that same intent, so the activity sees the launch intent a launcher would send. The
 * activity is built, taken through setup and its decor view drawn into an ARGB bitmap. That bitmap
 * is then compressed to PNG at quality 100.
 */
package tw.alrodor.koji.kakimemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would: resolves the manifest's launcher activity, starts it, and
 * writes a PNG of its window to target/launch.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo;
        main.setClassName(info.packageName, info.name);
        // Class.forName loads the resolved name in the test's class loader, and asSubclass fails
        // at once if the manifest's launcher entry is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
        View window = activity.getWindow().getDecorView();
        // The decor view has been measured and laid out by setup, so its size gives the bitmap's
        // size; a zero width or height would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target directory must already exist, or FileOutputStream throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.name + ", window written to target/launch.png");
    }
}
