/*
 * Launches the new-note shortcut activity with one action and checks the result it finishes with.
 * For the create-shortcut action it returns a name, an icon resource and a launch intent, and that
 * intent is started as the editor to check that it opens an empty note. Any other action ends with
 * a cancelled result.
 */
package tw.alrodor.koji.kakimemo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.alrodor.koji.kakimemo.tools.NewNoteShortcut;

/**
 * The new-note shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class NewNoteShortcutTest {

    /**
     * Only create() is run, since the activity must decide and finish inside it; the isFinishing
     * check covers both outcomes.
     */
    private static Activity ask(String action) {
        Activity shortcut = Robolectric.buildActivity(NewNoteShortcut.class, new Intent(action)).create().get();
        assertTrue(shortcut.isFinishing());
        return shortcut;
    }

    @Test
    public void createShortcutReturnsANewNoteShortcut() {
        Activity shortcut = ask(Intent.ACTION_CREATE_SHORTCUT);
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals("New note", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is compared by its full resource name, package and drawable included.
        assertEquals("tw.alrodor.koji.kakimemo:drawable/new_note", icon.resourceName);

        // The shortcut's own launch intent is checked by its effect: an editor with kamimode set
        // and no words.
        KakiMemo memo = new KakiMemoTest().start(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        assertTrue(memo.mKamiView.kamimode);
        assertEquals(0, memo.mNoteView.mWords.size());
    }

    @Test
    public void anyOtherActionIsCancelled() {
        // ACTION_VIEW serves as any action other than create-shortcut.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask(Intent.ACTION_VIEW)).getResultCode());
    }
}
