package tw.alrodor.koji.kakimemo.library.util;

import android.view.animation.Animation;

/**
 * Does nothing on every callback, so subclasses override only the ones they need.
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
