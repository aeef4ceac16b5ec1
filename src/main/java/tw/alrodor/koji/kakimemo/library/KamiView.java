/*
 * Implements a handwriting pad. Touch strokes are smoothed into paths and drawn over two
 * guide-line images. Each finished stroke is committed to an offscreen bitmap that is wider than
 * the screen and scrolled horizontally by mOffset. Each stroke is also kept with its color in
 * paths, so undo, redo, rotation and export can replay or move strokes; undo parks strokes on a
 * stack that the next new stroke empties. After each stroke, touch_up works out how far the page
 * may advance, and moveLeft and moveRight step through a history of those offsets in the chosen
 * writing direction. Touch input is ignored unless kamimode is set.
 */
package tw.alrodor.koji.kakimemo.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import tw.alrodor.koji.kakimemo.library.example.android.ColorPickerDialog;

public class KamiView extends View implements ColorPickerDialog.OnColorChangedListener{
	/**
	 * Offscreen canvas, MAX_LENGTH wide and screen-height tall, holding every committed stroke in
	 * bitmap coordinates.
	 */
	protected Bitmap mBitmap;
	protected Canvas mCanvas;
	protected Path mPath;
	protected final Paint mBitmapPaint;
	protected Paint mPaint;
	/**
	 * Bitmap x shown at the screen's left edge; onDraw draws the bitmap shifted by minus this
	 * value.
	 */
	protected int mOffset = 0;
	protected int firstOffset = -1;
	/**
	 * Offset the next page step may move to, widened by each stroke in touch_up and reset to
	 * firstOffset after a step.
	 */
	protected int nextOffset = -1;
	/**
	 * Number of steps taken from firstOffset; while below historyOffset.size(), stepping forward
	 * replays recorded offsets instead of adding new ones.
	 */
	protected int cursorIndex = 0;
	protected int MAX_LENGTH = 1000;
	protected final int prefix;
	/**
	 * Offsets reached by stepping forward, growing in the writing direction: increasing for left
	 * to right, decreasing for right to left.
	 */
	protected final ArrayList<Integer> historyOffset = new ArrayList<Integer>();
	protected int strokeWidth = 8;
	/**
	 * Updated on each touch, step, undo and redo to record the time of the latest interaction.
	 */
	protected volatile AtomicLong finalTouchTime = new AtomicLong();
	/**
	 * Set by any touch in kamimode and cleared only by resetKami.
	 */
	protected volatile AtomicBoolean dirty = new AtomicBoolean(false);
	private static final float TOUCH_TOLERANCE = 2;
	/**
	 * Committed strokes in drawing order, already shifted into bitmap coordinates; undo pops from
	 * the end.
	 */
	protected ArrayList<PathWithColor> paths = new ArrayList<PathWithColor>();
	/**
	 * Redo stack; touch_start empties it, so a new stroke discards any undone strokes.
	 */
	protected Stack<PathWithColor> bufferPaths = new Stack<PathWithColor>();
	/**
	 * 罫線のベースライン画像
	 */
	protected Bitmap mBaseLine;
	/**
	 * 罫線の上限画像(ガイドライン)
	 */
	protected Bitmap mBoundLine;
	/**
	 * Extra margin added around regions that are invalidated while drawing.
	 */
	protected int mInvalidateExtraBorder;
	/**
	 * Relative top position of text to top row line.
	 */
	protected int wordUpperHeight = 215;
	/**
	 * Relative bottom position of text to bottom row line.
	 */
	protected int wordDownHeight = 105;
	/**
	 * 罫線の位置について、アスペクト比で偏りたい時の倍率
	 */
	protected float lineHeightRate = 2.0F / 3.0F;
	private float mUpperLineHeight;
	private float mX, mY;
	protected float mCurveEndX;
	protected float mCurveEndY;
	
	private boolean leftToRight = true;
	private static final String KAMI_MODE = "KAMI_MODE";
	protected boolean kamimode = false;
	
	public KamiView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Lengths are scaled through Manager so that they keep their size relative to the screen.
		MAX_LENGTH = Manager.getInstance().scale(MAX_LENGTH);
		prefix = Manager.getInstance().scale(100);
		strokeWidth = Manager.getInstance().scale(strokeWidth);
		wordUpperHeight = Manager.getInstance().scale(wordUpperHeight);
		wordDownHeight = Manager.getInstance().scale(wordDownHeight);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("write_direction", "LR");
		leftToRight = "LR".equals(value);
		if(leftToRight){
			/**
			 * 常に0
			 */
			firstOffset = 0;
		}else{
			// Right-to-left writing starts at the right end of the bitmap, e.g. 1000 - 720 = 280
			// for a bitmap 1000 px wide on a screen 720 px wide.
			firstOffset = MAX_LENGTH - Manager.getInstance().getScreenWidthPixels();
		}
		mOffset = firstOffset;
		nextOffset = firstOffset;
		mPath = new Path();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(strokeWidth);
		// Padding for invalidated rectangles is at least 1 px, so thin strokes still repaint their
		// edges.
		mInvalidateExtraBorder = Math.max(1, strokeWidth - 1);

		mPaint.setPathEffect(new CornerPathEffect(10));

		mBitmap = Bitmap.createBitmap(MAX_LENGTH,
				Manager.getInstance().getScreenHeightPixels(), Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(mBitmap);
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mBaseLine = BitmapFactory.decodeResource(getResources(),
				R.drawable.baseline);
		mBoundLine = BitmapFactory.decodeResource(getResources(),
				R.drawable.boundline);
		
		mUpperLineHeight = Manager.getInstance().getColumnHeight(1.0f) / 0.3f;
	}

	/**
	 * 画面のピクセル数と罫線の置かれる高さによって
	 * 文字の上下方向の何処に補正をかけるのか計算する
	 */
	private int calculateYOffset(){
		// Bitmap y that becomes the top of an exported image: the baseline sits at lineHeightRate
		// of the screen height, and text may rise wordUpperHeight above it, e.g. 1200 * 2/3 - 215
		// = 585.
		return (int)(Manager.getInstance().getScreenHeightPixels() * lineHeightRate) - wordUpperHeight;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The baseline image is stretched to the screen width and placed at two thirds of the
		// screen height; the bound line is drawn mUpperLineHeight above it.
		Matrix base=new Matrix();
		base.setScale(
				Manager.getInstance().getScreenWidthPixels()/(float)mBaseLine.getScaledWidth(canvas),
				1.0f);
		base.postTranslate(0,
				Manager.getInstance().getScreenHeightPixels() * 2 / 3);
		canvas.drawBitmap(mBaseLine, base, mBitmapPaint);
		
		Matrix upperBase = new Matrix();
		upperBase.setScale(Manager.getInstance().getScreenWidthPixels()/(float)mBoundLine.getScaledWidth(canvas), 1.0f);
		upperBase.postTranslate(0, Manager.getInstance().getScreenHeightPixels() * 2 / 3 - mUpperLineHeight);
		canvas.drawBitmap(mBoundLine, upperBase, mBitmapPaint);
		
		// Committed strokes are drawn after the guide lines, so they appear on top; the stroke in
		// progress is still in screen coordinates and is drawn without the offset.
		canvas.drawBitmap(mBitmap, -mOffset, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		// Records the touch point as the first quadratic control point, with the curve ending at
		// the same point.
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		mCurveEndX = x;
		mCurveEndY = y;
		bufferPaths.clear();

		// to draw single dot, we need to move a pixel
		touch_move(x + TOUCH_TOLERANCE, y + TOUCH_TOLERANCE);
	}

	private Rect touch_move(float x, float y) {
		Rect invalidRect = null;
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// Movements under 2 px on both axes add nothing and return null, so the caller skips
		// invalidation.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			invalidRect = new Rect();

			// First add the last drawn segment
			invalidRect.set((int) mCurveEndX - mInvalidateExtraBorder, (int) mCurveEndY
					- mInvalidateExtraBorder, (int) mCurveEndX + mInvalidateExtraBorder,
					(int) mCurveEndY + mInvalidateExtraBorder);

			// The new control point is the old point (mX,mY)
			mCurveEndX = (mX + x) / 2;
			mCurveEndY = (mY + y) / 2;

			// Add the control point
			invalidRect.union((int) mX - mInvalidateExtraBorder, (int) mY - mInvalidateExtraBorder,
					(int) mX + mInvalidateExtraBorder, (int) mY + mInvalidateExtraBorder);

			// Add the new segment
			invalidRect.union((int) mCurveEndX - mInvalidateExtraBorder, (int) mCurveEndY
					- mInvalidateExtraBorder, (int) mCurveEndX + mInvalidateExtraBorder,
					(int) mCurveEndY + mInvalidateExtraBorder);

			// The previous touch point becomes the control point and the midpoint becomes the
			// curve end, which joins successive quads smoothly.
			mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
			mX = x;
			mY = y;
		}
		return invalidRect;
	}

	private void touch_up() {
		RectF pathBounds = new RectF();
		mPath.computeBounds(pathBounds, false);
		int tmpNextOffset;
		if(leftToRight){
			// Left to right: the step may reach the stroke's right edge minus prefix, in bitmap x.
			// E.g. right 500, prefix 100, mOffset 0 gives 400, capped at MAX_LENGTH - width (1000
			// - 720 = 280).
			tmpNextOffset = ((int)pathBounds.right - prefix) + mOffset;
			if (tmpNextOffset > nextOffset) {
				nextOffset = tmpNextOffset;
				if(nextOffset > MAX_LENGTH - getWidth()){
					nextOffset = MAX_LENGTH - getWidth();
				}
			}
		}else{
			// Right to left: the step moves so that the stroke's left edge plus prefix sits at the
			// screen's right edge. E.g. mOffset 280, left 300, prefix 100, width 720 gives -40,
			// clamped to 0.
			tmpNextOffset = mOffset + (((int)pathBounds.left + prefix) - getWidth());
			if (tmpNextOffset < nextOffset) {
				nextOffset = tmpNextOffset;
				if(nextOffset < 0){
					nextOffset = 0;
				}				
			}			
		}
		
		mPath.lineTo(mX, mY);
		// Shifts the path from screen to bitmap x before committing it; the stored copy stays in
		// bitmap coordinates.
		mPath.offset(mOffset, 0);
		mCanvas.drawPath(mPath, mPaint);
		paths.add(new PathWithColor(new Path(mPath), mPaint.getColor()));
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (kamimode) {
			dirty.set(true);
			finalTouchTime.set(System.currentTimeMillis());
			float x = event.getX();
			float y = event.getY();

			RectF bounds = new RectF();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);

				mPath.computeBounds(bounds, false);
				invalidate((int) bounds.left - mInvalidateExtraBorder, (int) bounds.top
						- mInvalidateExtraBorder, (int) bounds.right + mInvalidateExtraBorder,
						(int) bounds.bottom + mInvalidateExtraBorder);
				break;
			case MotionEvent.ACTION_UP:
				// The bounds are taken before touch_up resets the path, and reach the last point
				// that touch_up draws to.
				mPath.computeBounds(bounds, false);
				bounds.union(mX, mY);
				touch_up();

				invalidate((int) bounds.left - mInvalidateExtraBorder, (int) bounds.top
						- mInvalidateExtraBorder, (int) bounds.right + mInvalidateExtraBorder,
						(int) bounds.bottom + mInvalidateExtraBorder);
				break;
			case MotionEvent.ACTION_MOVE:
				Rect rect = touch_move(x, y);

				mPath.computeBounds(bounds, false);

				if (rect != null) {
					invalidate(rect);
				}
				break;
			}

			return true;
		} else {
			return false;
		}
	}

	public void moveLeft() {
		finalTouchTime.set(System.currentTimeMillis());
		if(leftToRight){
			// A replayed step can only happen after usePreviousOffset has lowered cursorIndex
			// below the history size.
			if (historyOffset.size() > cursorIndex) {
				mOffset = historyOffset.get(cursorIndex);
				cursorIndex++;
			} else {
				// A new step is taken only if a stroke moved nextOffset away from firstOffset and
				// past the last recorded offset; resetting nextOffset then requires fresh strokes
				// before the next step.
				if (nextOffset <= MAX_LENGTH - getWidth() && nextOffset != firstOffset
						&& (historyOffset.size() <= 0 || nextOffset > historyOffset.get(historyOffset.size() - 1))) {
					historyOffset.add(nextOffset);
					mOffset = nextOffset;
					nextOffset = firstOffset;
					cursorIndex++;
				}
			}
		}else{
			usePreviousOffset();
		}
		invalidate();
	}

	public void moveRight() {
		finalTouchTime.set(System.currentTimeMillis());
		if(leftToRight){
			usePreviousOffset();
		}else{
			if (historyOffset.size() > cursorIndex) {
				mOffset = historyOffset.get(cursorIndex);
				cursorIndex++;
			} else {
				// Mirror of moveLeft for right-to-left writing, where offsets decrease towards 0.
				if (nextOffset >= 0 && nextOffset != firstOffset
						&& (historyOffset.size() <= 0 || nextOffset < historyOffset.get(historyOffset.size() - 1))) {
					historyOffset.add(nextOffset);
					mOffset = nextOffset;
					nextOffset = firstOffset;
					cursorIndex++;
				}
			}			
		}
		invalidate();
	}

	/**
	 * Goes back one step: the offset shown at cursorIndex k is historyOffset[k-1], so the previous
	 * one is historyOffset[k-2]. E.g. history [280, 500] and cursorIndex 2 give 280 and
	 * cursorIndex 1; from cursorIndex 1 it returns to firstOffset.
	 */
	private void usePreviousOffset() {
		if (cursorIndex > 0) {
			int previousOffset = firstOffset;
			if (cursorIndex != 1) {
				previousOffset = historyOffset.get(cursorIndex - 2);
			}
			cursorIndex--;
			mOffset = previousOffset;
		}
	}

	/**
	 * Empties strokes, redo stack, history and bitmap, and returns to the first page.
	 */
	public void resetKami() {
		dirty.set(false);
		cursorIndex = 0;
		mOffset = firstOffset;
		nextOffset = firstOffset;
		historyOffset.clear();
		paths.clear();
		bufferPaths.clear();
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		invalidate();
	}

	/**
	 * Crops all strokes horizontally with 10 px margins and vertically to the text band, then
	 * scales the result. Returns null when there are no strokes; on success it also clears the
	 * pad.
	 */
	public Bitmap exportBitMap() {
		if (paths.size() == 0) {
			return null;
		} else {
			float mostLeft = Float.MAX_VALUE;
			float mostRight = Float.MIN_VALUE;
			for (PathWithColor pwc : paths) {
				RectF bounds = new RectF();
				pwc.path.computeBounds(bounds, false);
				if (bounds.left < mostLeft) {
					mostLeft = bounds.left;
				}
				if (bounds.right > mostRight) {
					mostRight = bounds.right;
				}
			}
			// E.g. strokes from x 120 to 420 give width 320; the shift by -mostLeft + 10 below
			// puts the leftmost ink at x 10.
			int cutWidth = (int) (mostRight - mostLeft) + 20;
			if(cutWidth <= 0){
				return null;
			}else{
				Bitmap cutBitmap = Bitmap.createBitmap(cutWidth, wordUpperHeight + wordDownHeight + 20,
						Bitmap.Config.ARGB_4444);
				Canvas cutCanvas = new Canvas(cutBitmap);
				Paint paint = new Paint(mPaint);
				for (PathWithColor pwc2 : paths) {
					// Paths are shifted in place; resetKami below clears them before they could be
					// drawn again.
					pwc2.path.offset((-mostLeft + 10), -calculateYOffset());
					paint.setColor(pwc2.color);
					cutCanvas.drawPath(pwc2.path, paint);
				}
				Matrix m = new Matrix();
				// Scales by 48 / densityDpi, e.g. 0.2 at 240 dpi, then tags the result with
				// BASE_DENSITY.
				m.postScale(48.0f / Manager.getInstance().getDensityDpi(), 48.0f / Manager.getInstance().getDensityDpi());
				Bitmap returnBitmap = Bitmap.createBitmap(cutBitmap, 0, 0, cutBitmap.getWidth(),
						cutBitmap.getHeight(), m, true);
				returnBitmap.setDensity((int) Manager.BASE_DENSITY);
				// Bitmap.createBitmap may return its source when no change is needed; only a
				// distinct source is recycled.
				if (cutBitmap != returnBitmap) {
					cutBitmap.recycle();
				}
				resetKami();
				return returnBitmap;
			}
		}
	}

	public void undo() {
		finalTouchTime.set(System.currentTimeMillis());
		if (paths.size() > 0) {
			bufferPaths.push(paths.remove(paths.size() - 1));
			reDrawPath();
		}
	}

	public void redo() {
		finalTouchTime.set(System.currentTimeMillis());
		if (bufferPaths.size() > 0) {
			paths.add(bufferPaths.pop());
			reDrawPath();
		}
	}

	/**
	 * Rebuilds the bitmap from paths alone, in order, each with its own saved color; the other
	 * stroke settings come from mPaint.
	 */
	void reDrawPath() {
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint paint = new Paint(mPaint);
		for (PathWithColor pwc : paths) {
			Path lPath = new Path(pwc.path);
			paint.setColor(pwc.color);
			mCanvas.drawPath(lPath, paint);
		}
		invalidate();
	}

	float gradiateY = 100;
	@Override
	public void colorChanged(int color, float y) {
		// Applies to strokes made from now on; each committed stroke keeps the color it had at
		// touch_up.
		mPaint.setColor(color);
		gradiateY = y;
	}

	static class PathWithColor {
		Path path;
		int color;

		public PathWithColor(Path p, int c) {
			path = p;
			color = c;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases the bitmaps when the view leaves the window.
		mBitmap.recycle();
		mCanvas = null;
		mBaseLine.recycle();
		mBoundLine.recycle();
		mBitmap = null;
		mBaseLine = null;
		mBoundLine = null;
	}
	
	/**
	 * Rebuilds the bitmap at the new screen height, moves stored strokes down by (height - screen
	 * width) * lineHeightRate, redraws them, and returns to the first page.
	 */
	protected void myOnConfigurationChanged(Configuration newConfig){
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
		int height = Manager.getInstance().getScreenHeightPixels();
		int originHeight = Manager.getInstance().getScreenWidthPixels();
		mBitmap = Bitmap.createBitmap(MAX_LENGTH,
				height, Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(mBitmap);
		reOffsetPath((height - originHeight)*lineHeightRate);
		reDrawPath();
		resetOffset();
	}

	/**
	 * Removes recorded offsets beyond the new maximum. For left to right, the maximum itself is
	 * then recorded so the far end stays reachable. History is kept, but cursorIndex returns to 0.
	 */
	private void resetOffset() {
		int maxRight = MAX_LENGTH - Manager.getInstance().getScreenWidthPixels();
		boolean hasRemoving = false;
		for (Iterator<Integer> iterator = historyOffset.iterator(); iterator.hasNext();) {
			int offset = iterator.next();
			if(offset > maxRight){
				iterator.remove();
				hasRemoving = true;
			}
		}
		if(leftToRight){
			firstOffset = 0;
			if(hasRemoving){
				historyOffset.add(maxRight);
			}
		}else{
			firstOffset = MAX_LENGTH - Manager.getInstance().getScreenWidthPixels();			
		}
		cursorIndex = 0;
		nextOffset = firstOffset;
		mOffset = firstOffset;
	}

	private void reOffsetPath(float dy) {
		for (Iterator<PathWithColor> iterator = paths.iterator(); iterator.hasNext();) {
			PathWithColor pwc = iterator.next();
			pwc.path.offset(0, dy);
		}		
	}

	/**
	 * Only kamimode is saved and restored through the Bundle; strokes and offsets are not.
	 */
	public void restoreState(Bundle savedInstanceState){
		kamimode = savedInstanceState.getBoolean(KAMI_MODE);
	}

	public void saveState(Bundle outState){
		outState.putBoolean(KAMI_MODE, kamimode);
	}
}
