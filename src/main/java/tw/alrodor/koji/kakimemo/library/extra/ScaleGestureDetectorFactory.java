/*
 * Chooses a scale detector implementation by platform API level and hands callers only the
 * IScaleGestureDetector interface, so they work unchanged on either path.
 */
package tw.alrodor.koji.kakimemo.library.extra;

import android.content.Context;
import android.os.Build;

public class ScaleGestureDetectorFactory {

	public static IScaleGestureDetector createGestureDetector(Context context, OnScaleGestureListener listener) {
		// Eclair and later get ScaleGestureDetector; older platforms get the no-op
		// DummyScaleGestureDetector.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return createRealDetector(context, listener);
		} else {
			return createDummyDetector(context, listener);
		}
	}

	private static IScaleGestureDetector createDummyDetector(Context context, OnScaleGestureListener listener) {
		return new DummyScaleGestureDetector(context, listener);
	}

	private static IScaleGestureDetector createRealDetector(Context context, OnScaleGestureListener listener) {
		return new ScaleGestureDetector(context, listener);
	}
}
