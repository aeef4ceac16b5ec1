/*
 * Manager is a single shared instance that holds screen size, display density and the user's
 * chosen image format, and it reads and writes note files under a root folder on external storage.
 * init creates the instance, and getInstance throws until it has run; later init calls only
 * refresh the screen size and image format. save writes a versioned "data" stream of images, then
 * draws the first non-blank line into a transparent strip saved as the "title" PNG. restore reads
 * the version and entry count, and readImageData turns each entry back into a blank, picture or
 * words image. takeSnapshot and processImage shrink bitmaps before they are stored or used.
 */
package tw.alrodor.koji.kakimemo.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import tw.alrodor.koji.kakimemo.library.util.Scaler;

public class Manager {
	/**
	 * save writes this number first; readImageData reads the extra isGraphic flag only when the
	 * stored version is above 1.
	 */
	protected static int VERSION = 2;
	public static float BASE_DENSITY = 160f;
	protected static int IMAGE_QUALITY = 75;
	private static final int MAX_IMAGE_WIDTH = 300;
	private static final int MAX_IMAGE_HEIGHT = 320;

	/**
	 * A blank entry wins over a graphic one, and the bitmap is ignored when isBlank is true.
	 */
	public static AbstractImage restoreImage(Bitmap image, boolean isBlank,
			boolean isGraphic) {
		return isBlank ? NewLineImage.create()
				: (isGraphic ? PictureImage.create(image)
						: new WordsImage(image));

	}

	/**
	 * The read order must match the writer exactly: int byte count, that many encoded image bytes,
	 * int line, int index, int sentence id, boolean blank, and from version 2 a boolean graphic.
	 */
	public AbstractImage readImageData(int version, ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		int image_size;
		int line, index, sentence_id;
		boolean isBlank;

		image_size = ois.readInt(); // image size

		// The bytes are read even for blank entries, so the next field starts at the right place
		// in the stream.
		byte[] ba = readBytes(ois, image_size);

		line = ois.readInt(); // line
		index = ois.readInt(); // index
		sentence_id = ois.readInt(); // sentence id
		isBlank = ois.readBoolean(); // isBlank

		boolean isGraphic = false;
		if (version > 1) {
			isGraphic = ois.readBoolean();
		}

		Bitmap image = null;
		if (!isBlank) {
			image = BitmapFactory.decodeByteArray(ba, 0, ba.length);
			// Marking the bitmap as 160 dpi makes its stored pixel size the baseline size.
			image.setDensity((int) Manager.BASE_DENSITY);
		}
		return (isBlank ? NewLineImage.create()
				: (isGraphic ? PictureImage.create(image) : new WordsImage(
						image)));
	}

	/**
	 * Reads exactly length bytes in 8 KB chunks, so 20000 bytes arrive as 8192, 8192 and 3616;
	 * readFully throws if the stream ends early. The starting buffer is capped at 8192 so a large
	 * declared size does not allocate everything up front.
	 */
	private static byte[] readBytes(ObjectInputStream in, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("invalid image size: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length,
				8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private static Manager instance = null;

	public static Manager getInstance() {
		if (instance == null) {
			throw new RuntimeException("you should call init first");
		}
		return instance;
	}

	/**
	 * Only the first call builds the instance, so the final fields such as density and column
	 * height keep their first values; later calls refresh screen size and image format from the
	 * new context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new Manager(context);
		} else {
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			instance.resetByOrientationChange(metrics);
			instance.resetByConfigChange(context);
		}
	}

	protected String rootDirectory;
	private int heightPixels;
	private int widthPixels;
	private final float mScale;
	private final int densityDpi;
	private int maxHeight;
	private final int exportImgHeight;
	private final int columnHeight;
	private final int cursorHeight;
	protected Bitmap.CompressFormat saveFileFormat;
	protected String fileSuffix;

	private Manager(Context context) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		rootDirectory = res.getString(R.string.new_root_path);

		mScale = metrics.density;
		densityDpi = metrics.densityDpi;
		// This is a raw pixel height and is not scaled by density; it sets the height of the title
		// strip.
		exportImgHeight = 66; // downsizing title

		columnHeight = scale(55); // height of column
		cursorHeight = scale(65); // height of cursor

		// mScale must already be set before scale() runs above; these calls then fill the
		// non-final fields that the reset methods own.
		resetByOrientationChange(metrics);
		resetByConfigChange(context);
	}

	public float getColumnHeight(float scaling) {
		return columnHeight * scaling;
	}

	public float getCursorHeight(float scaling) {
		return cursorHeight * scaling;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	/**
	 * Scaling is applied once, as to word positions: with maxHeight 8000 and scaling 0.5 this
	 * returns 4000.
	 */
	public int getNoteMaxHeight(float scaling) {
		return (int) (maxHeight * scaling);
	}

	public CompressFormat getSaveFileFormat() {
		return saveFileFormat;
	}

	public int getScreenHeightPixels() {
		return heightPixels;
	}

	/**
	 * Any value other than exactly "JPEG", including a missing key, falls back to PNG;
	 * takeSnapshot names its output file with the suffix chosen here.
	 */
	public void resetByConfigChange(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String fileFormat = settings.getString("image_format", "PNG");
		if ("JPEG".equals(fileFormat)) {
			saveFileFormat = CompressFormat.JPEG;
			fileSuffix = ".jpeg";
		} else {
			saveFileFormat = CompressFormat.PNG;
			fileSuffix = ".png";
		}
	}

	/**
	 * The maximum note height is ten screen heights, so 800 px gives 8000; it is recomputed
	 * whenever the height changes.
	 */
	public void resetByOrientationChange(DisplayMetrics metrics) {
		heightPixels = metrics.heightPixels;
		widthPixels = metrics.widthPixels;
		maxHeight = heightPixels * 10;
	}

	public List<AbstractImage> restore(String address) throws IOException,
			ClassNotFoundException {
		// mkdirs creates the note folder even when reading; if no data file exists, the
		// FileInputStream throws FileNotFoundException.
		File sdcard = new File(Environment.getExternalStorageDirectory(),
				rootDirectory + File.separator + address);
		sdcard.mkdirs();
		File file = new File(sdcard, "data");
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
		try {
			int version = ois.readInt();
			int size = ois.readInt(); // words size

			List<AbstractImage> words = new ArrayList<AbstractImage>();
			for (int i = 0; i < size; i++) {
				words.add(readImageData(version, ois));
			}
			return words;
		} finally {
			ois.close();
		}
	}

	public void save(String address, List<AbstractImage> words,
			boolean leftToRight) throws IOException {
		File sdcard = new File(Environment.getExternalStorageDirectory(),
				rootDirectory + File.separator + address);
		sdcard.mkdirs();
		int size = words.size();
		File file = new File(sdcard, "data");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
				file));

		try {
			// Each entry writes itself and is given densityDpi; readImageData has to read fields
			// in that same order.
			oos.writeInt(Manager.VERSION);
			oos.writeInt(size);
			for (int i = 0; i < size; i++) {
				AbstractImage w = words.get(i);
				w.myWriteObject(oos, densityDpi);
			}
		} finally {
			oos.close();
		}

		// The title strip spans the screen width, is 66 px tall, and is drawn on a transparent
		// ARGB_4444 bitmap.
		Bitmap image = Bitmap.createBitmap(this.widthPixels, exportImgHeight,
				Config.ARGB_4444);
		image.setDensity((int) Manager.BASE_DENSITY);
		Canvas c = new Canvas(image);
		c.drawColor(Color.TRANSPARENT);
		// Left-to-right notes lay out from x = 10; right-to-left ones from the screen's right edge.
		int xOffset = (leftToRight) ? 10 : getScreenWidthPixels();
		// -1 means no non-blank word has been seen yet; the first non-blank word's line becomes
		// the only line that is drawn.
		int startLine = -1;

		Paint b = new Paint();
		b.setAntiAlias(true);

		for (int i = 0; i < words.size(); i++) {
			AbstractImage w = words.get(i);
			if (!w.mBlank && startLine == -1) {
				startLine = w.getLine();
			}
			// Words on that line are drawn 11 px above the top edge and placed next to each other;
			// left-to-right words 40 and 30 px wide land at x=10 and x=50.
			if (w.getLine() == startLine) {
				if (leftToRight) {
					c.drawBitmap(w.mBitmap, xOffset, -11, b);
					xOffset += w.mBitmap.getScaledWidth(c);
				} else {
					c.drawBitmap(w.mBitmap, xOffset - w.mBitmap.getScaledWidth(c), -11,
							b);
					xOffset -= w.mBitmap.getScaledWidth(c);
				}
			}
			// The loop stops at the first word past the chosen line; when that line is 0 or -1 it
			// runs through the whole list instead.
			if (w.getLine() > startLine && startLine >= 1) {
				break;
			}
		}
		// If the title write fails, the error is logged and not thrown, since the data file is
		// already written; the strip bitmap is recycled either way.
		try {
			file = new File(sdcard, "title");
			FileOutputStream pngOut = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
			pngOut.flush();
			pngOut.close();
		} catch (Exception e) {
			Log.e("kakimemo", e.toString());
		} finally {
			image.recycle();
		}
	}

	public int scale(int base) {
		return Scaler.getAppropriatePixels(base, mScale);
	}

	public int unScale(int base) {
		return Scaler.getRevertAppropriatePixels(base, mScale);
	}

	public File takeSnapshot(String address, Bitmap snapshot) {
		FileOutputStream fos = null;
		Matrix m = new Matrix();
		// On screens above 160 dpi the snapshot is shrunk to baseline size, so 320 dpi gives a
		// factor of 0.5; otherwise the identity matrix keeps the size.
		if (densityDpi > BASE_DENSITY) {
			m.setScale(BASE_DENSITY / densityDpi, BASE_DENSITY / densityDpi);
		}
		Bitmap copy = Bitmap.createBitmap(snapshot, 0, 0, snapshot.getWidth(),
				snapshot.getHeight(), m, true);
		File bitmapFile = null;
		try {
			bitmapFile = new File(Environment.getExternalStorageDirectory(),
					rootDirectory + File.separator + address + this.fileSuffix);
			fos = new FileOutputStream(bitmapFile);
			try {
				copy.compress(saveFileFormat, IMAGE_QUALITY, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e("kakimemo", e.toString());
			// Failures are logged and reported to the caller as a null result.
			return null;
		} finally {
			// createBitmap may return the source bitmap itself, so only a separate copy is
			// recycled and the caller's snapshot is left alone.
			if (copy != snapshot) {
				copy.recycle();
			}
		}
		return bitmapFile;
	}

	public int getScreenWidthPixels() {
		return widthPixels;
	}

	public int getExportImgHeight() {
		return exportImgHeight;
	}

	public Bitmap processImage(String path) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// This first pass reads only the width and height, without decoding any pixels.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, option);

		int width = option.outWidth;
		int height = option.outHeight;

		boolean scaleNeeded = true;
		if (width <= MAX_IMAGE_WIDTH && height <= MAX_IMAGE_HEIGHT) {
			scaleNeeded = false;
		}

		Bitmap image = null;
		if (!scaleNeeded) {
			image = BitmapFactory.decodeFile(path);
		} else {
			float wScale = width / (float) MAX_IMAGE_WIDTH;
			float hScale = height / (float) MAX_IMAGE_HEIGHT;
			// The sample size is the larger ratio rounded up: 1200x640 gives 4 and 2, so 4, which
			// decodes to about 300x160.
			int scale = (int) (Math.ceil(Math.max(wScale, hScale)));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			Bitmap orig = BitmapFactory.decodeFile(path, opts);
			// Each side is capped on its own, to at most 300 wide and 320 tall.
			image = Bitmap.createScaledBitmap(orig,
					Math.min(orig.getWidth(), MAX_IMAGE_WIDTH),
					Math.min(orig.getHeight(), MAX_IMAGE_HEIGHT), true);
			if (orig != image) {
				orig.recycle();
			}
		}
		// decodeFile returns null for an unreadable file, and that null is returned as is.
		if (image != null) {
			image.setDensity((int) BASE_DENSITY);
		}
		return image;
	}
}
