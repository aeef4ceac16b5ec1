package tw.alrodor.koji.kakimemo.library;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves notes on external storage through the app's own Manager, as the editor does.
 */
final class Notes {

    /** A fixed clock time for the notes' save dates. */
    static final long NOW = 1797400000000L;

    static File root() {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.new_root_path));
    }

    /** A note of one word, its data file dated at the given time, with a snapshot when asked. */
    static File save(String id, long modified, boolean snapshot) throws IOException {
        Manager.init(RuntimeEnvironment.getApplication());
        List<AbstractImage> words = new ArrayList<AbstractImage>();
        words.add(new WordsImage(Bitmap.createBitmap(30, 100, Bitmap.Config.ARGB_8888),
                new PointF(10, -11), 0, false, false));
        Manager.getInstance().save(id, words, true);
        if (snapshot) {
            Manager.getInstance().takeSnapshot(id + "/" + id,
                    Bitmap.createBitmap(320, 400, Bitmap.Config.RGB_565));
        }
        File dir = new File(root(), id);
        new File(dir, "data").setLastModified(modified);
        return dir;
    }
}
