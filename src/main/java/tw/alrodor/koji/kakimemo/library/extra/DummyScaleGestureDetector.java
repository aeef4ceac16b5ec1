/*
 * No-op scale detector: it ignores its context and listener, consumes no touch events and never
 * reports a gesture in progress.
 */
package tw.alrodor.koji.kakimemo.library.extra;

import android.content.Context;
import android.view.MotionEvent;

public class DummyScaleGestureDetector implements IScaleGestureDetector {

	public DummyScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		// Do nothing.
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean isInProgress() {
		return false;
	}

	public float getFocusX() {
		return 0;
	}

	public float getFocusY() {
		return 0;
	}

	/**
	 * Spans and scale factor report -1, while focus and times report 0.
	 */
	public float getCurrentSpan() {
		return -1;
	}

	public float getPreviousSpan() {
		return -1;
	}

	public float getScaleFactor() {
		return -1;
	}

	public long getTimeDelta() {
		return 0;
	}

	public long getEventTime() {
		return 0;
	}
}
