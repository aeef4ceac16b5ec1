/*
 * Exercises the note list screen: which saved note folders become rows and in what order, how a
 * row shows its title image and date, and what the new, row, delete, about and leave actions start
 * or change. Each test makes note folders on disk before list builds and idles the activity.
 * Lookups then go through the ListView's adapter and its child views. Results are read from the
 * next started intent, the latest toast, the folder on disk or the adapter's count.
 */
package tw.alrodor.koji.kakimemo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import tw.alrodor.koji.kakimemo.KamiList;

/**
 * The list screen's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class KamiListTest {

    /**
     * Latest list activity; tests pause and resume it so its rows are built again.
     */
    private ActivityController<KamiList> controller;

    private KamiList list() {
        controller = Robolectric.buildActivity(KamiList.class).setup();
        KakiMemoTest.idle();
        return controller.get();
    }

    private static ListView rows(KamiList list) {
        return (ListView) list.findViewById(R.id.noteList);
    }

    private static NoteEntity note(KamiList list, int position) {
        // The adapter's items are the note entities themselves.
        return (NoteEntity) rows(list).getAdapter().getItem(position);
    }

    private static Intent started(KamiList list, Class<?> expected) {
        // Takes the next started intent and fails unless it targets expected.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsSavedNotesNewestFirstAfterMovingTheOldFolder() throws Exception {
        Notes.save("older", Notes.NOW - 86400000L, false);
        Notes.save("newer", Notes.NOW, false);
        // A bare folder and a stray PNG beside the two notes must not become rows.
        new File(Notes.root(), "broken").mkdirs();
        new File(Notes.root(), "exported.png").createNewFile();
        File old = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.root_path));
        // The whole notes root is moved to the old location under external storage named by
        // root_path; listing must move it back, leaving the old folder gone.
        assertTrue(Notes.root().renameTo(old));

        KamiList list = list();
        assertFalse(old.exists());
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("newer", note(list, 0).getId());
        assertEquals("older", note(list, 1).getId());
        View row = rows(list).getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.title)).getDrawable()).getBitmap());
        // Dates stay hidden until the show-date setting is on.
        assertEquals(View.GONE, row.findViewById(R.id.saveDate).getVisibility());

        KakiMemoTest.setting("enable_show_date_preference", true);
        // Pausing and resuming makes the list read the setting again and rebind its rows.
        controller.pause().resume();
        KakiMemoTest.idle();
        row = rows(list).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.saveDate).getVisibility());
        String date = new SimpleDateFormat("yyyyMMdd").format(Notes.NOW);
        // Each of the eight yyyyMMdd digits must show drawable w0 plus that digit, e.g. a 7 must
        // match R.drawable.w0 + 7, so the digit drawables need consecutive ids.
        int[] digits = {R.id.yy0, R.id.yy1, R.id.yy2, R.id.yy3, R.id.mm0, R.id.mm1, R.id.dd0, R.id.dd1};
        for (int i = 0; i < 8; i++) {
            int drawable = R.drawable.w0 + (date.charAt(i) - '0');
            assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(digits[i])).getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(list.getResources(), drawable)));
        }
    }

    @Test
    public void aNotesPathThatCannotBeListedShowsNoRows() throws Exception {
        Notes.root().getParentFile().mkdirs();
        // A plain file sits where the notes folder goes, so listing it yields nothing and the
        // adapter has no rows.
        assertTrue(Notes.root().createNewFile());
        assertEquals(0, rows(list()).getAdapter().getCount());
    }

    @Test
    public void aRowBoundDuringAFlingShowsItsOwnTitleOnceReboundAndSettled() throws Exception {
        Notes.save("older", Notes.NOW - 86400000L, false);
        Notes.save("newer", Notes.NOW - 3600000L, false);
        KamiList list = list();
        // The list's own scroll listener is read from the ListView's private field, so fling and
        // idle states can be sent to it directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(rows(list), "mOnScrollListener");
        // The rows are rebuilt while a fling is under way; mBusy is then cleared by hand without
        // an idle event.
        scroll.onScrollStateChanged(rows(list), AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        controller.pause().resume();
        KakiMemoTest.idle();
        list.mBusy = false;

        // A newest note with a solid red 320 x 66 title image becomes row 0, and it is bound while
        // no idle state has been sent.
        File red = Notes.save("newest", Notes.NOW, false);
        try (FileOutputStream out = new FileOutputStream(new File(red, "title"))) {
            Bitmap title = Bitmap.createBitmap(320, 66, Bitmap.Config.ARGB_8888);
            title.eraseColor(Color.RED);
            title.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().resume();
        KakiMemoTest.idle();
        // Settling to idle must show the row's own title, so pixel (5,5) of the shown bitmap reads
        // red.
        scroll.onScrollStateChanged(rows(list), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ImageView title = (ImageView) rows(list).getChildAt(0).findViewById(R.id.title);
        assertEquals(Color.RED, ((BitmapDrawable) title.getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void newButtonOpensTheEditorOnANewMemo() {
        KamiList list = list();
        list.findViewById(R.id.newButton).performClick();
        Intent intent = started(list, tw.alrodor.koji.kakimemo.KakiMemo.class);
        KakiMemo memo = new KakiMemoTest().start(intent);
        assertTrue(memo.mKamiView.kamimode);
        assertEquals(0, memo.mNoteView.mWords.size());
    }

    @Test
    public void tappingARowOpensThatNote() throws Exception {
        Notes.save("a-note", Notes.NOW, false);
        KamiList list = list();
        ListView rows = rows(list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent intent = started(list, tw.alrodor.koji.kakimemo.KakiMemo.class);
        KakiMemo memo = new KakiMemoTest().start(intent);
        assertEquals("a-note", memo.fileName);
        assertEquals(1, memo.mNoteView.mWords.size());
        // The note saved by Notes.save must load as one word 30 px wide.
        assertEquals(30, memo.mNoteView.mWords.get(0).mBitmap.getWidth());
        // An opened note starts with the pad closed.
        assertFalse(memo.mKamiView.kamimode);
    }

    @Test
    public void deleteAsksThenRemovesTheFolderAndTheRow() throws Exception {
        File dir = Notes.save("doomed", Notes.NOW, true);
        KamiList list = list();
        rows(list).getChildAt(0).findViewById(R.id.delete).performClick();
        // Negative keeps both the folder and the row.
        KakiMemoTest.button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dir.exists());
        assertEquals(1, rows(list).getAdapter().getCount());

        rows(list).getChildAt(0).findViewById(R.id.delete).performClick();
        // Positive deletes the folder, drops its row and toasts success.
        KakiMemoTest.button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dir.exists());
        assertEquals(0, rows(list).getAdapter().getCount());
        assertEquals("Delete success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFolderGoneBeforeTheDeleteSaysItFailedAndKeepsTheRow() throws Exception {
        File dir = Notes.save("gone", Notes.NOW, false);
        KamiList list = list();
        rows(list).getChildAt(0).findViewById(R.id.delete).performClick();
        // The folder is removed between the prompt and the confirm, so the list's delete fails,
        // says so and keeps the row.
        assertTrue(KamiList.deleteDirectory(dir));
        KakiMemoTest.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Delete fail", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(list).getAdapter().getCount());
    }

    @Test
    public void aboutOpensTheSettings() {
        KamiList list = list();
        list.findViewById(R.id.aboutButton).performClick();
        started(list, KamiMemoPreferecneManager.class);
        // The settings screen opens over the list, which keeps running.
        assertFalse(list.isFinishing());
    }

    @Test
    public void leaveClosesTheList() {
        KamiList list = list();
        list.findViewById(R.id.leaveButton).performClick();
        assertTrue(list.isFinishing());
    }
}
