/*
 * Holds one bitmap element of a note with its layout position, a top-left point and a line number.
 * The position must be set through the full constructor or updatePosition before the getters or
 * hit test are used. isOnImage builds a box from the prefix point and the ending point, and the
 * ending point's height comes from Manager's column height. myWriteObject writes the bitmap as
 * PNG, then the scaled coordinates, line and flags.
 */
package tw.alrodor.koji.kakimemo.library;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

import tw.alrodor.koji.kakimemo.library.util.Scaler;

/**
 * @category char and image element proto class
 * 
 */

public abstract class AbstractImage {
	public Bitmap mBitmap;
	protected PointF mPoint;
	protected int mLine;
	public boolean mBlank = false;
	public boolean mGraphic = false;
	/**
	 * Each instance gets a fresh random id; myWriteObject does not write it.
	 */
	public String uuid = UUID.randomUUID().toString();

	public AbstractImage(Bitmap bm, boolean blank, boolean graphic) {
		// Leaves the position unset with a null point and Integer.MIN_VALUE, so the position
		// getters throw until updatePosition runs.
		this(bm, null, Integer.MIN_VALUE, blank, graphic);
	}

	public AbstractImage(Bitmap bm, PointF point, int line, boolean blank,
			boolean graphic) {
		mBitmap = bm;
		mPoint = point;
		mLine = line;
		mBlank = blank;
		mGraphic = graphic;
	}

	public void disposeImg() {
		mBitmap.recycle();
		mBitmap = null;
	}

	/**
	 * For example, x 10, a scaled width of 20 and zoom 1.5 give a right edge of 10 + 20 * 1.5 =
	 * 40.
	 */
	public PointF getEndingPoint(int currentDensity, float zoomScaleFactor) {
		if (mPoint == null || mLine == Integer.MIN_VALUE) {
			throw new RuntimeException("must update position first");
		}
		return new PointF(mPoint.x + mBitmap.getScaledWidth(currentDensity)
				* zoomScaleFactor, mPoint.y
				+ Manager.getInstance().getColumnHeight(zoomScaleFactor));
	}

	public int getLine() {
		if (mPoint == null || mLine == Integer.MIN_VALUE) {
			throw new RuntimeException("must update position first");
		}
		return mLine;
	}

	public PointF getPrefixPoint() {
		if (mPoint == null || mLine == Integer.MIN_VALUE) {
			throw new RuntimeException("must update position first");
		}
		return mPoint;
	}

	public boolean isOnImage(PointF point, int currentDensity,
			float zoomScaleFactor) {
		PointF p0 = getPrefixPoint();
		PointF p1 = getEndingPoint(currentDensity, zoomScaleFactor);

		// Blank elements have no right bound, so any tap at or right of the start that lies within
		// the row height counts.
		if (mBlank) { // more large area for easy click
			if (point.x >= p0.x && point.y >= p0.y && point.y <= p1.y) {
				return true;
			}
		} else {
			if (point.x >= p0.x && point.x <= p1.x && point.y >= p0.y
					&& point.y <= p1.y) {
				return true;
			}
		}
		return false;
	}

	public void myWriteObject(ObjectOutputStream out, int currentDensity)
			throws IOException {
		// bitmap
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		int len = byteArray.length;
		// The length goes before the PNG bytes so a reader knows how many bytes to take.
		out.writeInt(len);
		out.write(byteArray);

		// point and line
		float scale = 160f / currentDensity;

		out.writeInt(Scaler.getAppropriatePixels(mPoint.x, scale));
		out.writeInt(Scaler.getAppropriatePixels(mPoint.y, scale));
		out.writeInt(mLine);

		out.writeBoolean(mBlank);
		out.writeBoolean(mGraphic);

		out.flush();
	}

	@Override
	public String toString() {
		return "WordsImage [mBitmap=" + mBitmap + ", mBlank=" + mBlank
				+ ", mLine=" + mLine + ", mPoint=" + mPoint + ", uuid=" + uuid
				+ "]";
	}

	/**
	 * Supplies the position that the getters and myWriteObject need.
	 */
	public void updatePosition(float x, float y, int line) {
		mPoint = new PointF(x, y);
		mLine = line;
	}
}
