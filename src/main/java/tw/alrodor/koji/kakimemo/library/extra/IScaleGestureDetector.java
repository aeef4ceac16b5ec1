/*
 * Minimal scale-detector contract: feed it touch events, then query gesture state and spans.
 */
package tw.alrodor.koji.kakimemo.library.extra;

import android.view.MotionEvent;

public interface IScaleGestureDetector {
	public boolean onTouchEvent(MotionEvent ev);
	public boolean isInProgress();
	public float getCurrentSpan();
	public float getPreviousSpan();
}
