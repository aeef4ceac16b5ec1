/*
 * Wraps a bitmap as an AbstractImage, passing false for both boolean flags; the longer constructor
 * forwards only the point and min values.
 */
package tw.alrodor.koji.kakimemo.library;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class WordsImage extends AbstractImage {

    public WordsImage(final Bitmap b) {
        super(b, false, false);
    }

    public WordsImage(final Bitmap b, final PointF point, final int min,
            final boolean start, final boolean after) {
        super(b, point, min, false, false);
    }
}
