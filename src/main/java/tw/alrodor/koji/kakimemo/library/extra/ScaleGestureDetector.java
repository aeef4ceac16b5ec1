/*
 * Gives callers the package's detector interface on top of one platform scale detector, built in
 * the constructor, so touch events, progress and spans all come straight from it and show whatever
 * it last measured. Its callbacks drop the platform detector argument, and the begin and step
 * results go back to the platform unchanged, so a listener that returns false from begin makes the
 * platform ignore the rest of that gesture.
 */
package tw.alrodor.koji.kakimemo.library.extra;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The real detector: the platform's ScaleGestureDetector does the work and reports through the
 * package's OnScaleGestureListener, handing it this wrapper.
 */
public class ScaleGestureDetector implements IScaleGestureDetector {

	private final android.view.ScaleGestureDetector mDetector;

	public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					public boolean onScale(android.view.ScaleGestureDetector detector) {
						return listener.onScale(ScaleGestureDetector.this);
					}

					public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					public void onScaleEnd(android.view.ScaleGestureDetector detector) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	public float getCurrentSpan() {
		return mDetector.getCurrentSpan();
	}

	public float getPreviousSpan() {
		return mDetector.getPreviousSpan();
	}
}
