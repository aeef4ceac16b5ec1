/*
 * Concrete widget provider that binds the library paging widget to the KakiMemo activity.
 */
package tw.alrodor.koji.kakimemo.tools;

import tw.alrodor.koji.kakimemo.KakiMemo;

public class KakiMemoWidget extends tw.alrodor.koji.kakimemo.library.tools.KakiMemoWidget {

	@Override
	public Class<?> getKakiMemoClass() {
		return KakiMemo.class;
	}

}
