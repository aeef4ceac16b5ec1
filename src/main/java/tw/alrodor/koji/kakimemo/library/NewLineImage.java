/*
 * Blank line-break entries: each one wraps a 1x1 ALPHA_8 placeholder bitmap and is passed to
 * AbstractImage as blank and not graphic. The second factory also supplies a center point and a
 * line number.
 */
package tw.alrodor.koji.kakimemo.library;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.PointF;

public class NewLineImage extends AbstractImage {
	public static NewLineImage create() {
		return new NewLineImage(Bitmap.createBitmap(1, 1, Config.ALPHA_8));
	}

	public static NewLineImage create(PointF center, int line) {
		return new NewLineImage(Bitmap.createBitmap(1, 1, Config.ALPHA_8),
				center, line);
	}

	private NewLineImage(Bitmap image) {
		super(image, true, false);
	}

	private NewLineImage(Bitmap image, PointF center, int line) {
		super(image, center, line, true, false);
	}
}
