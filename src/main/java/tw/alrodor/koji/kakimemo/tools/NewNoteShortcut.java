/*
 * Concrete shortcut activity whose created shortcuts open the KakiMemo activity for a new note.
 */
package tw.alrodor.koji.kakimemo.tools;

import tw.alrodor.koji.kakimemo.KakiMemo;

public class NewNoteShortcut extends tw.alrodor.koji.kakimemo.library.tools.NewNoteShortcut {

	@Override
	public Class<?> getKakiMemoClass() {
		return KakiMemo.class;
	}

}
