/*
 * A handwriting note canvas. Pasted word bitmaps, picture bitmaps and line breaks are kept in
 * order in mWords, and each is placed at a point taken from a moving cursor and a running row
 * count. pasteWord, pasteImage and changeLine advance the cursor and mLineCount, grow the view
 * height and redraw; deleteWord undoes only the last entry. onDraw paints ruled lines, the visible
 * entries and a blinking cursor. A pinch changes scaleFactor, and when it ends every entry is laid
 * out again by replaying the list through the same add methods, which is also how restoreState
 * rebuilds a note from saved bitmaps and flags.
 */
package tw.alrodor.koji.kakimemo.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import tw.alrodor.koji.kakimemo.library.extra.IScaleGestureDetector;
import tw.alrodor.koji.kakimemo.library.extra.OnScaleGestureListener;
import tw.alrodor.koji.kakimemo.library.extra.ScaleGestureDetectorFactory;

public final class NoteView extends View {

	/**
	 * Set by paste and delete, cleared by resetView, and carried through saveState and
	 * restoreState.
	 */
	protected boolean modified = false;

	/**
	 * Zero-based row of the cursor; each entry records the value current when it was added, and
	 * deleteWord rewinds it to the removed entry's row.
	 */
	protected int mLineCount = 0;

	/**
	 * Current zoom, clamped to 0.5..1.0 by the pinch listener; it drives row height, gap sizes and
	 * bitmap density.
	 */
	float scaleFactor = 1.0f;

	/**
	 * Zoom when the current pinch started; onDraw divides by it to preview the pinch before the
	 * entries are laid out again.
	 */
	float beginScaleFactor = 1.0f;
	
	private boolean leftToRight = true;
	
	/**
	 * True between onScaleBegin and onScaleEnd.
	 */
	private boolean inScaling = false;
	
	private Manager manager = Manager.getInstance();

	/**
	 * Time of the last cursor blink toggle or tap; onDraw toggles the cursor once more than 600 ms
	 * have passed since it.
	 */
	protected long mLastChangeTime;

	protected Paint mBitmapPaint = new Paint();
	
	protected Paint mHighlightPaint;
	
	private int mOrientation;

	protected ArrayList<AbstractImage> mWords;
	
	/**
	 * Gaps in pixels from manager.scale, recomputed and truncated to whole pixels on each pinch
	 * step; scale_10 is both the left margin and the gap between words.
	 */
	private float scale_10;
	private float scale_11;
	private float scale_14;
	private float scale_4;
	private float scale_20;
	/**
	 * X where every row starts: the left margin for left-to-right, or scale_14 short of the right
	 * edge for right-to-left, where words grow leftwards from it.
	 */
	private float first_x;

	/**
	 * Point where the next entry goes; y starts at -scale_11 and moves down one row height per new
	 * row.
	 */
	protected PointF mCursorPoint;
	protected Paint mCursorPaint;
	/**
	 * Three ruled-line bitmaps cycled by row index in portrait; mL_Lines is the landscape set.
	 */
	protected Bitmap[] mLines;
	protected Bitmap[] mL_Lines;

	public NoteView(Context c, AttributeSet attrs) {
		super(c, attrs);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);
		
		mHighlightPaint = new Paint();
		mHighlightPaint.setAntiAlias(true);
		mHighlightPaint.setDither(true);
		mHighlightPaint.setColor(0x6699cc2a);
		
		mOrientation = getResources().getConfiguration().orientation;
		mLines = new Bitmap[3];
		mLines[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.line01);
		mLines[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.line02);
		mLines[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.line03);

		mL_Lines = new Bitmap[3];
		mL_Lines[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.l_line01);
		mL_Lines[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.l_line02);
		mL_Lines[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.l_line03);

		mCursorPaint = new Paint();
		mCursorPaint.setAntiAlias(true);

		mWords = new ArrayList<AbstractImage>();
		
		scale_10 = manager.scale(10);
		scale_11 = manager.scale(11);
		scale_14 = manager.scale(14);
		scale_4 = manager.scale(4);
		scale_20 = manager.scale(20);

		// Direction comes from the shared preference, defaulting to left-to-right when unset; any
		// other value means right-to-left.
		leftToRight = "LR".equals(PreferenceManager
				.getDefaultSharedPreferences(c).getString("write_direction", "LR"));
		if (leftToRight)
			first_x = scale_10;
		else
			first_x = manager.getScreenWidthPixels() - scale_14;

		mCursorPoint = new PointF(first_x, -scale_11);
		
		// A confirmed single tap moves the cursor to the entry on the tapped row, if there is one.
		tapGestureDetector = new GestureDetector (new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed (MotionEvent e) {
				PointF touchPoint = new PointF(e.getX(), e.getY());
				// Row under the tap, e.g. y = 250 with a row height of 100 gives row 2.
				int lineCount = (int) Math.floor(touchPoint.y / manager.getColumnHeight(scaleFactor));
				
				//// 檢查有沒有 touch 到影像區塊
				int bingoIndex = -1;
				for (int i = 0; i < mWords.size(); i++) {
					AbstractImage word = mWords.get(i);
					// Pictures span several rows, so a tap on any row from getLine() to getLine()
					// + heightCount - 1 hits them; a picture at row 3 two rows high covers rows 3
					// and 4. Words must match the row and contain the point.
					if (word.mGraphic) {
						int scaledHeight = (int) (word.mBitmap.getScaledHeight(manager.getDensityDpi()) * scaleFactor);
						int heightCount = (int) Math.ceil(scaledHeight / manager.getColumnHeight(scaleFactor));
						if (word.getLine() <= lineCount && lineCount <= word.getLine() + heightCount - 1) {
							bingoIndex = i;
							break;
						}
					}
					else {
						if (word.getLine() == lineCount && word.isOnImage(touchPoint, manager.getDensityDpi(), scaleFactor)) {
							bingoIndex = i;
							break;
						}
					}
				}
								
				if (bingoIndex != -1) { 
					mLastChangeTime = -1;
					AbstractImage wordsImage = mWords.get(bingoIndex);
					mCursorPoint = getCursorPointAtBeginOf(wordsImage);
					// When the hit is the last entry and a line break, the cursor goes to the row
					// start at that entry's ending point instead.
					if (bingoIndex == mWords.size() - 1) {
						PointF endingPoint = wordsImage.getEndingPoint(manager.getDensityDpi(), scaleFactor);
						if (wordsImage.mBlank) {
							mCursorPoint.x = first_x;
							mCursorPoint.y = endingPoint.y;
						}
					}

					// Shows the cursor solid at once and schedules a redraw after the blink
					// interval so onDraw resumes blinking.
					mCursorPaint.setColor(Color.BLACK);
					mLastChangeTime = System.currentTimeMillis();

					invalidate();
					postInvalidateDelayed(650);
				}

				return true;
			}
		});
		
		scaleGestureDetector = ScaleGestureDetectorFactory.createGestureDetector(c, new OnScaleGestureListener() {
			@Override
			public boolean onScale(IScaleGestureDetector detector) {
				
				// Damps the pinch to one fifth of the span change: a span going from 200 to 250
				// gives (200 + 10) / 200 = 1.05.
				float factor = (detector.getPreviousSpan() + (detector.getCurrentSpan() - detector.getPreviousSpan()) / 5) / detector.getPreviousSpan();
				scaleFactor *= factor;
				scaleFactor = (float) Math.max(Math.min(scaleFactor, 1.0), 0.5);
				
				scale_10 = (int) (manager.scale(10) * scaleFactor);
				scale_11 = (int) (manager.scale(11) * scaleFactor);
				scale_14 = (int) (manager.scale(14) * scaleFactor);
				scale_4 = (int) (manager.scale(4) * scaleFactor);
				scale_20 = (int) (manager.scale(20) * scaleFactor);
								
				invalidate(); // 縮放比例改變，故重畫
				// Returns true only when the zoom sits at one of its clamp limits.
				return scaleFactor >= 1.0f || scaleFactor <= 0.5;
			}

			@Override
			public boolean onScaleBegin(IScaleGestureDetector detector) {
				inScaling = true;
				// Saved so onDraw can scale existing positions by scaleFactor / beginScaleFactor
				// while the pinch runs.
				beginScaleFactor = scaleFactor;
				return true;
			}

			@Override
			public void onScaleEnd(IScaleGestureDetector detector) {
				inScaling = false;
				// Stored positions were computed at the old zoom, so every entry is laid out again
				// at the new one.
				resetWordsAndCursor();
			}
		
		});
	}
	
	private GestureDetector tapGestureDetector;
	
	private IScaleGestureDetector scaleGestureDetector;

	/**
	 * Places a picture at the row start on rows of its own, skipping one row first unless the
	 * cursor is already at a row start, then moves the cursor to the start of the row below. A 300
	 * px picture with rows of 100, not first, takes 3 + 1 = 4 rows.
	 */
	private void addImage(Bitmap imageBitmap) {
		int scaledHeight = (int) (imageBitmap.getScaledHeight(manager.getDensityDpi()) * scaleFactor);
		int addCount = (int) Math.ceil(scaledHeight / manager.getColumnHeight(scaleFactor)) + (isFirstWord() ? 0 : 1);// 算算讓圖片呈現需要幾行
		float possibleNewX = first_x;
		float possibleNewY = mCursorPoint.y + manager.getColumnHeight(scaleFactor) * addCount;
		// The picture top sits scale_10 + scale_11 below its row, the same offset
		// getCursorPointAtBeginOf takes back.
		PointF imgPoint = new PointF(first_x, mCursorPoint.y + scale_10 + scale_11 + (isFirstWord() ? 0 : manager.getColumnHeight(scaleFactor))); // 開始一定要空一行
		// Records the row count before the picture's rows are added.
		mWords.add(PictureImage.create(imageBitmap, imgPoint, mLineCount));
		mLineCount += addCount;
		mCursorPoint = new PointF(possibleNewX, possibleNewY);
		adjustHeightIfNeeded();
		invalidate();
	}

	private void addWord(Bitmap wordsBitmap) {
		if(leftToRight)
			addWordLR(wordsBitmap);
		else
			addWordRL(wordsBitmap);

		adjustHeightIfNeeded();
		invalidate();
	}

	/**
	 * Three cases: the word fits after the cursor; it overflows with the cursor mid-row, so it
	 * starts the next row at the margin; or it overflows at the row start, so it stays on this row
	 * and the cursor moves down. With screen 720, cursor x 650, width 60 and gap 10, 720 is not
	 * above 720, so it fits.
	 */
	private void addWordLR(Bitmap wordsBitmap) {

		int scaledWidth = (int) (wordsBitmap.getScaledWidth(manager.getDensityDpi()) * scaleFactor);
		float possibleNewX = mCursorPoint.x + scaledWidth + scale_10;
		float possibleNewY = mCursorPoint.y;
		
		if (possibleNewX > manager.getScreenWidthPixels() && mCursorPoint.x != scale_10) { /* 塞不下新字 */
	
			mLineCount += 1; // 換行嚕
	
			mWords.add(new WordsImage(wordsBitmap, new PointF(scale_10, mCursorPoint.y + manager.getColumnHeight(scaleFactor)), mLineCount, false, false));
			possibleNewX = scale_20 + scaledWidth;
			possibleNewY = mCursorPoint.y + manager.getColumnHeight(scaleFactor);
		}
		else if (possibleNewX > manager.getScreenWidthPixels() && mCursorPoint.x == scale_10) { /* 塞不下新字，且游標在行首 */
			
			mWords.add(new WordsImage(wordsBitmap, mCursorPoint, mLineCount, false, false));
			mLineCount += 1; // 換行嚕
			possibleNewX = scale_10;
			possibleNewY = mCursorPoint.y + manager.getColumnHeight(scaleFactor);
		}
		else { /* 放的下 */
			mWords.add(new WordsImage(wordsBitmap, mCursorPoint, mLineCount, false, false));
		}
		mCursorPoint = new PointF(possibleNewX, possibleNewY);
	}

	/**
	 * Mirror of addWordLR: entries are anchored at their right edge, which onDraw subtracts the
	 * width from, the cursor moves left, and overflow means going below x = 0.
	 */
	private void addWordRL(Bitmap wordsBitmap) {

		int scaledWidth = (int) (wordsBitmap.getScaledWidth(manager.getDensityDpi()) * scaleFactor);
		float possibleNewX = mCursorPoint.x - scaledWidth - scale_10;
		float possibleNewY = mCursorPoint.y;
		
		if (possibleNewX < 0 && mCursorPoint.x != first_x) { /* 塞不下新字 */
	
			mLineCount += 1; // 換行嚕
	
			mWords.add(new WordsImage(wordsBitmap, new PointF(first_x, mCursorPoint.y + manager.getColumnHeight(scaleFactor)), mLineCount, false, false));
			possibleNewX = first_x - (scale_10 + scaledWidth);
			possibleNewY = mCursorPoint.y + manager.getColumnHeight(scaleFactor);
		}
		else if (possibleNewX < 0 && mCursorPoint.x == first_x) { /* 塞不下新字，且游標在行首 */
			
			mWords.add(new WordsImage(wordsBitmap, mCursorPoint, mLineCount, false, false));
			mLineCount += 1; // 換行嚕
			possibleNewX = first_x;
			possibleNewY = mCursorPoint.y + manager.getColumnHeight(scaleFactor);
		}
		else {
			mWords.add(new WordsImage(wordsBitmap, mCursorPoint, mLineCount, false, false));
		}
		mCursorPoint = new PointF(possibleNewX, possibleNewY);
	}
	
	/**
	 * Height covers every row written plus one screen, capped at the note maximum; 5 rows of 100
	 * on a 1200 px screen gives 1700.
	 */
	private void adjustHeightIfNeeded() {
		//// 如果容不下新字，則向下延伸
		int maxHeight = Math.round(Math.min(manager.getNoteMaxHeight(scaleFactor),
				mLineCount * manager.getColumnHeight(scaleFactor) + manager.getScreenHeightPixels()));
		// The parent must be a LinearLayout.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
		requestLayout();
	}

	/**
	 * Line breaks are stored as entries so deleteWord and the replay in restoreState see them too.
	 */
	public void changeLine() {
		mWords.add(NewLineImage.create(new PointF(mCursorPoint.x, mCursorPoint.y), mLineCount));
		mLineCount += 1;
		mCursorPoint = new PointF(first_x, mCursorPoint.y + manager.getColumnHeight(scaleFactor));
		adjustHeightIfNeeded();
		invalidate();
	}

	protected void clearBitmapData() {
		for (AbstractImage word : mWords) {
			word.disposeImg();
		}
		mWords.clear();
	}

	/**
	 * Removes only the last entry, puts the cursor and row count back where it began and frees its
	 * bitmap; an empty note is left as is and the height is not shrunk.
	 */
	public void deleteWord() {
		int wordSize = mWords.size();
		if (wordSize > 0) {
			modified = true;
			AbstractImage image = mWords.remove(wordSize - 1);
			mCursorPoint = getCursorPointAtBeginOf(image);
			mLineCount = image.getLine();
			// 記憶體回收！
			image.disposeImg();
			invalidate();
		}
	}
	
	/**
	 * Pictures are stored scale_10 + scale_11 below the cursor that placed them, so that offset is
	 * subtracted to get the cursor back.
	 */
	private PointF getCursorPointAtBeginOf(AbstractImage wordsImage) {
		return wordsImage.mGraphic ? 
				new PointF(wordsImage.getPrefixPoint().x, wordsImage.getPrefixPoint().y - (scale_10 + scale_11)) : 
				new PointF(wordsImage.getPrefixPoint().x, wordsImage.getPrefixPoint().y);
	}

	/**
	 * Also true right after a line break or a picture, since both leave the cursor at first_x.
	 */
	private boolean isFirstWord() {
		return mCursorPoint.x == first_x;
	}

	/**
	 * True when fewer than manager.scale(110) pixels remain between the cursor and the note's
	 * maximum height.
	 */
	public boolean isLastLine() {
		return (manager.getNoteMaxHeight(scaleFactor) - mCursorPoint.y < manager.scale(110));
	}

	public boolean isLeftToRight() {
		return leftToRight;
	}

	public boolean isModified() {
		return modified;
	}



	/**
	 * Orientation picks the ruled-line set, and the entries are laid out again because wrapping
	 * depends on the screen width.
	 */
	protected void myOnConfigurationChanged(Configuration newConfig) {
		mOrientation = newConfig.orientation;
		
		resetWordsAndCursor();
		adjustHeightIfNeeded();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mWords.clear();
	}

	/**
	 * Draws ruled lines and entries only within one row above and below the visible scroll window,
	 * then the cursor.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		canvas.drawColor(getResources().getColor(R.color.new_color));

		int height = getHeight();
		
		float usedScaleFactor = 1.0f;
		// During a pinch entries still hold positions from the starting zoom, so they are scaled
		// by the ratio: begin 1.0 and now 0.8 draws x = 100 at 80.
		if (inScaling) {
			usedScaleFactor = scaleFactor / beginScaleFactor;
		}
		
		//// 畫水平線
		int count = Math.round(height / manager.getColumnHeight(scaleFactor));
		// Expects the view to sit in a container whose own parent is the ScrollView.
		ScrollView scroll = (ScrollView) getParent().getParent();
		int scrollY = scroll.getScrollY();
				
		float topPosition = (scrollY - manager.getColumnHeight(scaleFactor));
		float bottomPosition = manager.getScreenHeightPixels() + scrollY + manager.getColumnHeight(scaleFactor);
		
		for (int i = 0; i <= count; i++) {
			if (i * manager.getColumnHeight(scaleFactor) < topPosition || i * manager.getColumnHeight(scaleFactor) > bottomPosition) continue;
			
			Bitmap bitmap;
			// The landscape index also uses mLines.length, which works as both arrays hold three
			// bitmaps.
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
				bitmap = mL_Lines[i % mLines.length];
			else
				bitmap = mLines[i % mLines.length];
			
			Matrix matrix = new Matrix();
			// Stretches the line bitmap across the width less both margins and scales its height
			// by the zoom.
			matrix.setScale(
					(manager.getScreenWidthPixels() - scale_10 - scale_10) / bitmap.getScaledWidth(canvas), 
					scaleFactor); // scale
			matrix.postTranslate(scale_10, manager.getColumnHeight(scaleFactor) * i); // translation
			canvas.drawBitmap(bitmap, matrix, mBitmapPaint);
		}
		
		for(AbstractImage word : mWords){
			
			float left = usedScaleFactor * word.getPrefixPoint().x;
			float top = usedScaleFactor * word.getPrefixPoint().y;
			float imageBottom;
			if (word.mGraphic) {
				imageBottom = usedScaleFactor * (word.getPrefixPoint().y + word.mBitmap.getScaledHeight(manager.getDensityDpi()));
			}
			else {
				// Words take scale_10 + scale_11 below their top as their bottom for the
				// visibility test.
				imageBottom = scale_10 + top + scale_11;
			}
			
			if (imageBottom < topPosition || top > bottomPosition) continue;
			
			// Canvas scales a bitmap by the ratio of densities, so BASE_DENSITY / scaleFactor
			// draws it at the zoom, e.g. twice BASE_DENSITY at 0.5 gives half size; the density is
			// put back after drawing.
			int targetDensity = (int) (Manager.BASE_DENSITY / scaleFactor);
			word.mBitmap.setDensity(targetDensity);
			
			// Right-to-left positions mark the right edge, so the scaled width is subtracted.
			if(leftToRight)
				canvas.drawBitmap(word.mBitmap, left, top, mBitmapPaint);
			else
				canvas.drawBitmap(word.mBitmap, left - word.mBitmap.getScaledWidth(canvas), top, mBitmapPaint);
			
			word.mBitmap.setDensity((int) Manager.BASE_DENSITY);
		}

		int cursorX = (int) (mCursorPoint.x * usedScaleFactor);
		int cursorY = (int) (mCursorPoint.y * usedScaleFactor + scale_20);
		RectF r = new RectF(cursorX, 
				cursorY, 
				cursorX + scale_4, 
				cursorY + manager.getColumnHeight(scaleFactor) - scale_10);
		// Each draw more than 600 ms after the last toggle flips the cursor between black and
		// transparent and schedules another redraw in 650 ms, which keeps the blink going.
		if (System.currentTimeMillis() - mLastChangeTime > 600) {
			if (mCursorPaint.getColor() != Color.TRANSPARENT)
				mCursorPaint.setColor(Color.TRANSPARENT);
			else
				mCursorPaint.setColor(Color.BLACK);
			mLastChangeTime = System.currentTimeMillis();
			postInvalidateDelayed(650);
		}
		canvas.drawRect(r, mCursorPaint);
			
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both the tap and the pinch detectors see touches. Returns true only while a pinch is in
		// progress.
		tapGestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return scaleGestureDetector.isInProgress();
	}
	
	public void pasteImage(Bitmap wordsBitmap) {
		modified = true;
		addImage(wordsBitmap);
	}

	/**
	 * A null bitmap is ignored and leaves the note unmodified.
	 */
	public void pasteWord(Bitmap wordsBitmap) {
		if (wordsBitmap != null) {
			modified = true;
			addWord(wordsBitmap);
		}
	}

	/**
	 * Empties the note, frees every bitmap and returns the cursor and row count to their starting
	 * values.
	 */
	public final void resetView() {
		modified = false;
		for (AbstractImage word : mWords) {
			word.disposeImg();
		}
		mWords.clear();
		mCursorPoint = new PointF(first_x, -scale_11);
		mLineCount = 0;
		invalidate();
	}

	/**
	 * Replays a copy of the entries through the add methods at the current zoom and direction; the
	 * copy is needed because mWords is cleared first, and the old bitmaps are reused.
	 */
	private void resetWordsAndCursor() {
		//// 重置 mWords 產生的所有 AbstractImage
		List<AbstractImage> tmpWordsList = new ArrayList<AbstractImage>();
		tmpWordsList.addAll(mWords);

		// first_x is recomputed because the scaled gaps may have changed.
		if (leftToRight)
			first_x = scale_10;
		else
			first_x = manager.getScreenWidthPixels() - scale_14;

		mWords.clear();
		mCursorPoint = new PointF(first_x, -scale_11);
		mLineCount = 0;
		restoreState(tmpWordsList);
	}

	/**
	 * Reads count entries from keys n1_ (line break flag), n2_ (bitmap) and n3_ (picture flag),
	 * removing each key as it goes, then frees the current entries and replays the restored list.
	 */
	public void restoreState(Bundle savedInstanceState) {
		modified = savedInstanceState.getBoolean("modified");
		mLastChangeTime = System.currentTimeMillis();

		int count = savedInstanceState.getInt("count");
		List<AbstractImage> wordsList = new ArrayList<AbstractImage>();
		for (int i = 0; i < count ; i++) {
			Bitmap bm = (Bitmap) savedInstanceState.getParcelable("n2_" + i);
			boolean blank = savedInstanceState.getBoolean("n1_" + i);
			boolean graphic = savedInstanceState.getBoolean("n3_" + i);
			wordsList.add(Manager.restoreImage(bm, blank, graphic));
			savedInstanceState.remove("n3_" + i);
			savedInstanceState.remove("n2_" + i);
			savedInstanceState.remove("n1_" + i);
		}
		
		clearBitmapData();
		restoreState(wordsList);
	}
	
	public void restoreState(List<AbstractImage> words) {

		for (int i = 0; i < words.size(); i++) {
			AbstractImage word = words.get(i);
			if (word.mBlank)
				changeLine();
			else if (word.mGraphic)
				addImage(word.mBitmap);
			else
				addWord(word.mBitmap);
		}
		
	}

	/**
	 * Writes the keys restoreState reads: the count, then per entry its two flags and its bitmap.
	 */
	public void saveState(Bundle outState) {
		outState.putBoolean("modified", modified);

		outState.putInt("count", mWords.size());

		for (int i = 0; i < mWords.size(); i++) {
			AbstractImage word = mWords.get(i);
			outState.putBoolean("n1_" + i, word.mBlank);
			outState.putBoolean("n3_" + i, word.mGraphic);
			outState.putParcelable("n2_" + i, word.mBitmap);
		}
	}

	public void setModified(boolean value) {
		modified = value;
	}

	/**
	 * Renders the note off screen; the height covers the written rows plus 2.5 more, capped at the
	 * note maximum, so 4 rows of 100 gives 650. Lines here are only translated, not stretched.
	 */
	public Bitmap takeSnapshot() {
		int maxHeight = Math.min(manager.getNoteMaxHeight(scaleFactor), 
				(int) ((mLineCount + 2.5) * manager.getColumnHeight(scaleFactor)));

		Bitmap bitmap = Bitmap.createBitmap(manager.getScreenWidthPixels(), maxHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(getResources().getColor(R.color.new_color));

		int count = Math.round(maxHeight / manager.getColumnHeight(scaleFactor));
		for (int i = 0; i <= count; i++) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(scale_10, manager.getColumnHeight(scaleFactor) * i);
			Bitmap bitmapLine = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? 
					mL_Lines[i % mLines.length] : 
					mLines[i % mLines.length];
			canvas.drawBitmap(bitmapLine, matrix, mBitmapPaint);
		}

		for(AbstractImage word : mWords){
			// Density set as in onDraw, so entries draw at the current zoom.
			word.mBitmap.setDensity((int) (Manager.BASE_DENSITY / scaleFactor));
			if(leftToRight)
				canvas.drawBitmap(word.mBitmap, word.getPrefixPoint().x, word.getPrefixPoint().y, mBitmapPaint);
			else
				canvas.drawBitmap(word.mBitmap, word.getPrefixPoint().x - word.mBitmap.getScaledWidth(canvas), word.getPrefixPoint().y, mBitmapPaint);
			word.mBitmap.setDensity((int) (Manager.BASE_DENSITY));
		}

		return bitmap;
	}

}
