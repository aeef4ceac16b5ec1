/*
 * Hands out banner handles behind one interface: either one wrapping a library banner, or an
 * anonymous handle with nothing behind it.
 */
package tw.alrodor.koji.kakimemo.kuad;

import com.kuad.KuBanner;

public class KuADWrapper {
	
	public static IKuBanner wrapBanner(KuBanner banner) {
		return new KuBannerWrapper(banner);
	}

	public static IKuBanner dummy() {
		return new IKuBanner() {
			@Override
			public void terminate() {
			}
		};
	}
	
	private static class KuBannerWrapper implements IKuBanner {

		private KuBanner mBanner;

		public KuBannerWrapper(KuBanner banner) {
			mBanner = banner;
			// Setting the id in the constructor means every wrapped banner has it before any
			// caller gets the handle.
			mBanner.setAPID("0000000ap");
		}

		@Override
		public void terminate() {
		}

	}

}
