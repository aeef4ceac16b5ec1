/*
 * Converts dp to pixels and back for a density scale, rounding by adding 0.5 before truncating.
 */
package tw.alrodor.koji.kakimemo.library.util;

public class Scaler {

	public static int getAppropriatePixels(float defaultDp, float scale) {
		return (int) ((defaultDp * scale) + 0.5F);
	}

	public static int getRevertAppropriatePixels(int pixels, float scale) {
		return (int) ((pixels / scale) + 0.5F);
	}

}
