/*
 * Listener contract for scale detectors; each callback receives the IScaleGestureDetector, so
 * spans can be read from it.
 */
package tw.alrodor.koji.kakimemo.library.extra;

/** Definitions are same with ScaleGestureDetector.OnScaleGestureListener */
public interface OnScaleGestureListener {
	public boolean onScale(IScaleGestureDetector detector);

	public boolean onScaleBegin(IScaleGestureDetector detector);

	public void onScaleEnd(IScaleGestureDetector detector);
}
