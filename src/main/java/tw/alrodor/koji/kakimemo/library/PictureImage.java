/*
 * Picture entries for the note; the private constructors make callers go through create, and both
 * pass false then true as the AbstractImage flags.
 */
package tw.alrodor.koji.kakimemo.library;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class PictureImage extends AbstractImage {

	public static PictureImage create(Bitmap bitmap) {
		return new PictureImage(bitmap);
	}

	public static PictureImage create(Bitmap bitmap,
			PointF point, int lineNumber) {
		return new PictureImage(bitmap, point, lineNumber);
	}

	private PictureImage(Bitmap bitmap) {
		super(bitmap, false, true);
	}
	
	private PictureImage(Bitmap bitmap,
			PointF point, int lineNumber) {
		super(bitmap, point, lineNumber, false, true);
	}
}
