/*
 * Drives the memo editor end to end under Robolectric and checks its words, cursor, pad state,
 * saved files, toasts and started intents after each user action. Every test builds the activity
 * through start, which sets it up and idles the main looper so posted work has run; helpers then
 * feed touches to the pad or the note's scroll view, click buttons by id and press alert buttons,
 * each followed by an idle. AsyncTask work runs inline and the nested provider answers the media
 * authority, so gallery picks and exports finish on the test thread. The provider's static fields
 * are reset before each test because they outlive any one instance.
 */
package tw.alrodor.koji.kakimemo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import tw.alrodor.koji.kakimemo.KamiList;

/**
 * The editor's jobs, driven through its buttons, the pad's touch events and the
 * activity's life cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class KakiMemoTest {

    /** The gallery's and the media store's part: answers a picked image's path, takes inserts. */
    public static class Media extends ContentProvider {
        /**
         * Returned as the only cell of every query, so any picked URI resolves to this file path;
         * a test sets it before delivering a pick.
         */
        static String path;
        /**
         * Last values handed to insert; the export test reads the written file's path back from
         * it.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] args, String order) {
            // One row under the caller's own projection, with path as its only value;
            // MatrixCursor.addRow needs as many values as columns, so callers must ask for exactly
            // one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] args) {
            return 0;
        }
    }

    /**
     * Set by start, so it always holds the latest activity; tests use it to drive the life cycle,
     * recreate it or send it new intents.
     */
    private ActivityController<tw.alrodor.koji.kakimemo.KakiMemo> controller;
    /**
     * Captured when the test instance is built, so restoreZone can undo the export test's change
     * to the JVM-wide default zone before it reaches later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work inline, so saves and loads finish before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Media.path = null;
        Media.inserted = null;
        Robolectric.setupContentProvider(Media.class, "media");
    }

    KakiMemo start(Intent intent) {
        // The class is set here, so callers may pass an intent that holds only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), tw.alrodor.koji.kakimemo.KakiMemo.class);
        // setup takes the activity through create, start, resume and becoming visible; the idle
        // that follows runs what those steps posted.
        controller = Robolectric.buildActivity(tw.alrodor.koji.kakimemo.KakiMemo.class, intent).setup();
        idle();
        return controller.get();
    }

    KakiMemo newMemo() {
        // is_new true gives an empty memo with the pad open, as the first test checks.
        return start(new Intent().putExtra("is_new", true));
    }

    static Intent openNote(String id) {
        // file_name names a saved note folder, and is_new false makes the editor load that note,
        // as tappingARowOpensThatNote in the list test shows.
        return new Intent().putExtra("file_name", id).putExtra("is_new", false);
    }

    static void idle() {
        // Advances the paused main looper's clock by two seconds, running every task due in that
        // span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Only booleans and strings are handled; any other value fails the String cast.
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        // commit writes at once, so an activity started afterwards reads the new value.
        e.commit();
    }

    /** A finger stroke on the pad from (x0, y) to (x1, y + 30). */
    static void stroke(View pad, float x0, float x1, float y) {
        // Every event shares t as its down time, and each move comes 10 ms after the last.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            // With x0 40, x1 120 and y 260 the moves reach (56,266), (72,272), (88,278), (104,284)
            // and (120,290), and the up then repeats that last point.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y + 6 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y + 30, 0));
    }

    static void click(KakiMemo memo, int id) {
        memo.findViewById(id).performClick();
        idle();
    }

    static void writeWord(KakiMemo memo) {
        // The same stroke every time, then a paste, so each call adds one word to the note.
        stroke(memo.mKamiView, 40, 120, 260);
        click(memo, R.id.pasteButton);
    }

    static void assertPadOpen(KakiMemo memo, boolean open) {
        // The pad, the open-mode toolbar and the paste button are shown or hidden together, and
        // the closed-mode toolbar does the opposite; hidden means GONE, not INVISIBLE.
        int shown = open ? View.VISIBLE : View.GONE;
        assertEquals(open, memo.mKamiView.kamimode);
        assertEquals(shown, memo.mKamiView.getVisibility());
        assertEquals(shown, memo.mToolBarOpenMode.getVisibility());
        assertEquals(shown, memo.mPasteButton.getVisibility());
        assertEquals(open ? View.GONE : View.VISIBLE, memo.mToolBarCloseMode.getVisibility());
    }

    static void button(int which) {
        // which is one of the AlertDialog BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
        // constants, applied to the newest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static MotionEvent pointers(long down, int action, float... xy) {
        // xy holds one x,y pair per pointer, so n is the pointer count, and an odd trailing value
        // is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Each pointer's id equals its index, so the first finger keeps id 0 through the whole
            // gesture.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time stays fixed while each event takes a fresh event time; the trailing
        // arguments give zero meta and button state, a precision of 1 on both axes, and zero
        // device, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers 300 px apart close in to 180 px on the note. */
    static void pinchIn(KakiMemo memo) {
        ViewGroup scroll = memo.mMemoScroll;
        long t = SystemClock.uptimeMillis();
        // Shifted into the action's pointer-index bits, this marks index 1 as the pointer going
        // down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        scroll.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, 10, 200));
        scroll.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | second, 10, 200, 310, 200));
        // 61 moves, each bringing both fingers 1 px closer: the gap shrinks from 300 (10 to 310)
        // to 180 (70 to 250), a span ratio of 0.6.
        for (int d = 0; d <= 60; d++) {
            scroll.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_MOVE, 10 + d, 200, 310 - d, 200));
        }
        // The second finger lifts first, then the first finger ends the gesture.
        scroll.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_UP | second, 70, 200, 250, 200));
        scroll.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_UP, 70, 200));
        idle();
    }

    static void tap(KakiMemo memo, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sent to the scroll view, like the pinch, rather than to the note view, with down and up
        // 50 ms apart at one point.
        memo.mMemoScroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        memo.mMemoScroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void writingPastesAWordAtTheCursor() {
        KakiMemo memo = newMemo();
        assertPadOpen(memo, true);

        stroke(memo.mKamiView, 40, 120, 260);
        assertEquals(1, memo.mKamiView.paths.size());
        click(memo, R.id.pasteButton);

        assertEquals(1, memo.mNoteView.mWords.size());
        AbstractImage word = memo.mNoteView.mWords.get(0);
        assertFalse(word.mBlank || word.mGraphic);
        // The first word starts at x 10, and the cursor then lies one word width plus a 10 px gap
        // further on; a 50 px word would put it at 70.
        assertEquals(10f, word.getPrefixPoint().x, 0);
        assertEquals(10f + word.mBitmap.getWidth() + 10f, memo.mNoteView.mCursorPoint.x, 0);
        assertEquals("the pad is cleared for the next word", 0, memo.mKamiView.paths.size());
        assertTrue(memo.mNoteView.isModified());
    }

    @Test
    public void undoRedoColourAndPagesOfThePad() {
        KakiMemo memo = newMemo();
        stroke(memo.mKamiView, 100, 300, 260);
        click(memo, R.id.undoButton);
        assertEquals(0, memo.mKamiView.paths.size());
        click(memo, R.id.redoButton);
        assertEquals(1, memo.mKamiView.paths.size());

        click(memo, R.id.rightButton);
        assertEquals("the next page starts at the stroke's smoothed right edge less the prefix",
                280 - 100, memo.mKamiView.mOffset);
        click(memo, R.id.leftButton);
        assertEquals(0, memo.mKamiView.mOffset);

        // The colour button opens a dialog whose view is the first child of its content frame; a
        // tap at (184,100) and then one at (100,100) must together set the pad's paint to red 255
        // with green and blue under 40, and close the picker.
        click(memo, R.id.colorButton);
        Dialog picker = ShadowDialog.getLatestDialog();
        View ring = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 184, 100, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 184, 100, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
        int colour = memo.mKamiView.mPaint.getColor();
        assertEquals("red from the ring's right edge", 255, Color.red(colour));
        assertTrue(Color.green(colour) < 40 && Color.blue(colour) < 40);
        assertFalse(picker.isShowing());
    }

    @Test
    public void autoPastePastesOnceThePadIsStill() throws Exception {
        // Turns auto paste on and stores the string 0.5 under edittext_preference before the
        // editor starts, so it reads both at creation.
        setting("enable_paste_preference", true);
        setting("edittext_preference", "0.5");
        KakiMemo memo = newMemo();
        stroke(memo.mKamiView, 40, 120, 260);
        assertEquals(0, memo.mNoteView.mWords.size());
        // Each round advances the looper 200 ms and also sleeps 100 ms of real time, so at most 10
        // s of looper time and 5 s of real time pass before the count is checked.
        for (int i = 0; i < 50 && memo.mNoteView.mWords.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertEquals(1, memo.mNoteView.mWords.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void enterAndBackspaceStopAtTheLastLine() {
        KakiMemo memo = newMemo();
        writeWord(memo);
        float top = memo.mNoteView.mCursorPoint.y;
        click(memo, R.id.enterButton);
        // Enter adds a blank word, sends the cursor back to x 10 and moves it down one 55 px line;
        // backspace removes that word and restores the line.
        assertTrue(memo.mNoteView.mWords.get(1).mBlank);
        assertEquals(10f, memo.mNoteView.mCursorPoint.x, 0);
        assertEquals(top + 55, memo.mNoteView.mCursorPoint.y, 0);
        click(memo, R.id.backspaceButton);
        assertEquals(1, memo.mNoteView.mWords.size());
        assertEquals(top, memo.mNoteView.mCursorPoint.y, 0);

        int lines = 0;
        // Presses enter with no idle in between until the editor toasts Last line, capped at 200
        // presses; the counter counts the refused press too, so 85 means 84 blank lines were added
        // and the 85th was refused.
        while (lines < 200 && !"Last line".equals(ShadowToast.getTextOfLatestToast())) {
            memo.findViewById(R.id.enterButton).performClick();
            lines++;
        }
        assertEquals("a 470 px screen gives a note of 4700 px, 84 lines of 55", 85, lines);
        assertEquals(1 + 84, memo.mNoteView.mWords.size());
        // Clears the toasts seen so far, so the next check sees only a toast raised by the gallery
        // button.
        ShadowToast.reset();
        memo.findViewById(R.id.galleryButton).performClick();
        assertEquals("a picture is refused there too", "Last line", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(memo).getNextStartedActivityForResult());
    }

    @Test
    public void pictureFromTheGalleryIsScaledAndPasted() throws Exception {
        KakiMemo memo = newMemo();
        // A 600 x 640 PNG in external storage; its path is what Media hands back for the picked
        // URI.
        File image = new File(Environment.getExternalStorageDirectory(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(600, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = image.getAbsolutePath();

        click(memo, R.id.galleryButton);
        Intent pick = shadowOf(memo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("the user's own photos", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Delivers the pick result directly; any URI under the media authority will do, since
        // Media answers every query with the same path.
        shadowOf(memo).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        AbstractImage picture = memo.mNoteView.mWords.get(0);
        assertTrue(picture.mGraphic);
        assertFalse("the pasted picture is live", picture.mBitmap.isRecycled());
        // Both sides are halved: 600 x 640 becomes 300 x 320.
        assertEquals(300, picture.mBitmap.getWidth());
        assertEquals(320, picture.mBitmap.getHeight());

        click(memo, R.id.saveButton);
        assertEquals("Save done", ShadowToast.getTextOfLatestToast());
        // Reopening the saved note in a fresh activity checks that the picture's kind and size
        // survive a save and a load.
        AbstractImage restored = start(openNote(memo.fileName)).mNoteView.mWords.get(0);
        assertTrue(restored.mGraphic);
        assertEquals(300, restored.mBitmap.getWidth());
        assertEquals(320, restored.mBitmap.getHeight());
    }

    @Test
    public void saveWritesTheNoteFolder() throws Exception {
        KakiMemo memo = newMemo();
        writeWord(memo);
        // A plain file sits where the note's folder goes, so the first save cannot write the
        // folder and must report an error.
        File dir = new File(Notes.root(), memo.fileName);
        Notes.root().mkdirs();
        assertTrue(dir.createNewFile());
        click(memo, R.id.saveButton);
        assertEquals("Save error", ShadowToast.getTextOfLatestToast());
        assertTrue("a failed save leaves the memo unsaved", memo.mNoteView.isModified());

        assertTrue(dir.delete());
        click(memo, R.id.saveButton);
        assertTrue(new File(dir, "data").isFile());
        assertTrue(new File(dir, "title").isFile());
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String png = new String(Files.readAllBytes(new File(dir, memo.fileName + ".png").toPath()),
                StandardCharsets.ISO_8859_1);
        // A PNG ends with the 4-byte IEND type and its 4-byte CRC, so the first IEND lying 8 bytes
        // from the end means the file holds exactly one image.
        assertEquals("the snapshot holds one image", png.length() - 8, png.indexOf("IEND"));
        assertEquals("Save done", ShadowToast.getTextOfLatestToast());
        assertFalse(memo.mNoteView.isModified());
    }

    @Test
    public void exportWritesASnapshotAndOffersToShare() {
        // The list screen makes the notes folder; the clock reads 21 o'clock in this zone.
        Notes.root().mkdirs();
        // Chooses the GMT offset that makes local time 21 o'clock now: at 15 UTC it is (21 − 15 +
        // 24) % 24 = 6, giving GMT+6:00; restoreZone puts the old zone back afterwards.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (21 - hour + 24) % 24 + ":00"));
        KakiMemo memo = newMemo();
        writeWord(memo);
        click(memo, R.id.exportPNGButton);

        String[] exported = Notes.root().list((dir, name) -> name.startsWith("memo_"));
        assertEquals(1, exported.length);
        // Expected name: memo_, eight date digits, an underscore, then six time digits starting
        // with the hour 21.
        assertTrue(exported[0], exported[0].matches("memo_\\d{8}_21\\d{4}\\.png"));
        // The exported file's absolute path must be the DATA value handed to Media's insert.
        assertEquals(new File(Notes.root(), exported[0]).getAbsolutePath(),
                Media.inserted.getAsString(MediaStore.Images.Media.DATA));
        // The share goes through a chooser that wraps a SEND intent whose stream is the URI
        // Media.insert returned.
        Intent chooser = shadowOf(memo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("content://media/external/images/media/1",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void leavingWithoutChangesGoesStraightToTheList() {
        KakiMemo memo = newMemo();
        // The first back press only closes the pad; with nothing changed, the back button then
        // goes to the list at once with no dialog.
        memo.onBackPressed();
        idle();
        assertPadOpen(memo, false);
        click(memo, R.id.backButton);
        assertEquals(KamiList.class.getName(),
                shadowOf(memo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(memo.isFinishing());
    }

    @Test
    public void leavingWithChangesAsksToSave() {
        KakiMemo memo = newMemo();
        writeWord(memo);
        // The first back press closes the pad, and the second asks about the unsaved word; the
        // positive button saves the note folder and goes to the list.
        memo.onBackPressed();
        idle();
        memo.onBackPressed();
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(new File(Notes.root(), memo.fileName), "data").isFile());
        assertEquals(KamiList.class.getName(),
                shadowOf(memo).getNextStartedActivity().getComponent().getClassName());

        KakiMemo other = newMemo();
        writeWord(other);
        click(other, R.id.backButton);
        // In the second memo the negative button discards the note, so no folder is written and
        // the editor finishes.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new File(Notes.root(), other.fileName).exists());
        assertTrue(other.isFinishing());
    }

    @Test
    public void newIntentAsksToSaveDiscardOrCancel() {
        KakiMemo memo = newMemo();
        writeWord(memo);
        click(memo, R.id.saveButton);
        String saved = memo.fileName;
        writeWord(memo);

        // The memo now holds two words and only the first is saved, so a new intent must ask;
        // negative cancels and keeps both words.
        controller.newIntent(openNote(saved));
        idle();
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancel keeps the memo", 2, memo.mNoteView.mWords.size());

        controller.newIntent(openNote(saved));
        idle();
        // Neutral discards the unsaved word and loads the saved note, which has one word.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("discard loads the saved note", 1, memo.mNoteView.mWords.size());

        // A loaded note opens with the pad closed, so the pad is opened before writing.
        click(memo, R.id.openButton);
        writeWord(memo);
        controller.newIntent(new Intent().putExtra("is_new", true));
        idle();
        // Positive saves the two-word memo under its existing name before starting the new memo,
        // as the final reopen of saved shows.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("the new memo starts empty", 0, memo.mNoteView.mWords.size());
        assertNotEquals(saved, memo.fileName);
        assertEquals(2, start(openNote(saved)).mNoteView.mWords.size());
    }

    @Test
    public void recreationKeepsTheWordsAndThePad() {
        writeWord(newMemo());
        // recreate destroys the activity and builds a new one, so the new instance must be taken
        // from controller.get.
        controller.recreate();
        idle();
        KakiMemo memo = controller.get();
        assertEquals(1, memo.mNoteView.mWords.size());
        assertPadOpen(memo, true);
        writeWord(memo);
        assertEquals(2, memo.mNoteView.mWords.size());

        // The pad is closed before the second recreate, so the closed state is what must survive
        // it.
        click(memo, R.id.closeButton);
        controller.recreate();
        idle();
        memo = controller.get();
        assertPadOpen(memo, false);
        click(memo, R.id.openButton);
        assertPadOpen(memo, true);

        // After the switch to landscape, the manager still reports a 470 px screen width and both
        // words remain.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertEquals(470, Manager.getInstance().getScreenWidthPixels());
        assertEquals(2, memo.mNoteView.mWords.size());
    }

    @Test
    public void pinchZoomsAndATapMovesTheCursor() {
        KakiMemo memo = newMemo();
        writeWord(memo);
        writeWord(memo);
        click(memo, R.id.enterButton);
        writeWord(memo);
        PointF end = new PointF(memo.mNoteView.mCursorPoint.x, memo.mNoteView.mCursorPoint.y);

        tap(memo, 300, 300);
        assertEquals("a tap on empty paper leaves the cursor", end, memo.mNoteView.mCursorPoint);
        AbstractImage second = memo.mNoteView.mWords.get(1);
        // The cursor paint is made transparent first, so the check below shows that a tap on a
        // word sets it back to black.
        memo.mNoteView.mCursorPaint.setColor(Color.TRANSPARENT);
        // Two px inside the second word's start, at y 20 on the first line, moves the cursor to
        // that word's start.
        tap(memo, second.getPrefixPoint().x + 2, 20);
        assertEquals(second.getPrefixPoint(), memo.mNoteView.mCursorPoint);
        assertEquals(Color.BLACK, memo.mNoteView.mCursorPaint.getColor());

        pinchIn(memo);
        // The pinch's span ratio of 0.6 must end at a scale factor of 0.5, and the first word's x
        // of 10 then halves to 5.
        assertEquals(0.5f, memo.mNoteView.scaleFactor, 0);
        assertEquals("words are laid out again at half size", 5f,
                memo.mNoteView.mWords.get(0).getPrefixPoint().x, 0);
    }
}
