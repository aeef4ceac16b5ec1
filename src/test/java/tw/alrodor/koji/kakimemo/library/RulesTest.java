/*
 * Checks the rules that saving, listing and editing notes depend on, one rule per test. File tests
 * go through the Manager singleton, so each of them calls Manager.init before getInstance. Notes
 * are made with Notes.save or hand-written with writeRecord and data. Editor tests start KakiMemo
 * with the helper editor, after any KakiMemoTest.setting call, and then inspect its note view or
 * pad.
 */
package tw.alrodor.koji.kakimemo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tw.alrodor.koji.kakimemo.library.util.EditIntervalPreference;

/**
 * The rules the jobs rest on: the data record format, note order and snapshot choice, the
 * interval setting, word wrapping, the pad's pages, picture scaling, the zoomed note's height
 * and the error paths for missing files.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A blank ARGB_8888 bitmap; only its size matters to these tests.
     */
    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each editor gets file_name "missing". With isNew false the editor tries to restore that
     * note, which has no data file.
     */
    private static KakiMemo editor(boolean isNew) {
        return new KakiMemoTest().start(new Intent().putExtra("file_name", "missing").putExtra("is_new", isNew));
    }

    /**
     * Hand-writes one data record in the order restore reads it: the byte length, the PNG bytes,
     * three ints and a blank flag. It writes no graphic flag, so the records match the older
     * format.
     */
    private static void writeRecord(ObjectOutputStream out, int size, byte[] png, boolean blank) throws IOException {
        out.writeInt(size);
        // Math.max keeps write from throwing on a negative length, so the bad size reaches
        // restore, which must reject it itself.
        out.write(png, 0, Math.max(size, 0));
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(blank);
    }

    /**
     * Creates the note's directory under the notes root and returns its data file path; the file
     * itself is left for the caller to write.
     */
    private static File data(String id) {
        File dir = new File(Notes.root(), id);
        dir.mkdirs();
        return new File(dir, "data");
    }

    @Test
    public void dataRecordsReadBackInOrderAndOlderOrBrokenOnesAreHandled() throws Exception {
        Manager.init(RuntimeEnvironment.getApplication());
        // One of each kind in order (a word, a new-line mark and a picture), so a swapped or lost
        // flag would fail.
        List<AbstractImage> words = Arrays.asList(
                new WordsImage(bitmap(30, 100), new PointF(10, -11), 0, false, false),
                NewLineImage.create(new PointF(50, -11), 0),
                PictureImage.create(bitmap(200, 120), new PointF(10, 120), 2));
        Manager.getInstance().save("round", words, true);
        List<AbstractImage> back = Manager.getInstance().restore("round");
        assertEquals(3, back.size());
        // The sizes and flags read back match what was saved: the word is 30 wide, the mark is
        // blank and the picture is 120 high.
        assertEquals(30, back.get(0).mBitmap.getWidth());
        assertFalse(back.get(0).mBlank || back.get(0).mGraphic);
        assertTrue(back.get(1).mBlank);
        assertTrue(back.get(2).mGraphic);
        assertEquals(120, back.get(2).mBitmap.getHeight());

        // Version 1 has no graphic flag: both records stay aligned and come back as words.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap(40, 100).compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] png = stream.toByteArray();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data("v1")))) {
            // The header is the format version (1) and then the record count (2).
            out.writeInt(1);
            out.writeInt(2);
            writeRecord(out, png.length, png, false);
            // The blank flag read on the second record shows that no graphic flag was expected
            // between records; otherwise its bytes would be read out of step.
            writeRecord(out, png.length, png, true);
        }
        back = Manager.getInstance().restore("v1");
        assertFalse(back.get(0).mGraphic);
        assertEquals(40, back.get(0).mBitmap.getWidth());
        assertTrue(back.get(1).mBlank);

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data("negative")))) {
            // A version 2 file holding one record whose size is -5.
            out.writeInt(2);
            out.writeInt(1);
            writeRecord(out, -5, png, false);
        }
        try {
            Manager.getInstance().restore("negative");
            fail();
        } catch (IOException expected) {
            // Restore throws an IOException that names the size, rather than returning a partial
            // list.
            assertEquals("invalid image size: -5", expected.getMessage());
        }
    }

    @Test
    public void aNoteWhoseDataIsMissingSaysItCannotBeRestored() {
        KakiMemo memo = editor(false);
        // A missing data file brings up a "Restore error" dialog, yet the editor keeps the note's
        // name and an empty page.
        assertEquals("Restore error", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertEquals("missing", memo.fileName);
        assertEquals(0, memo.mNoteView.mWords.size());
    }

    @Test
    public void notesSortNewestFirstAndTheNewerSnapshotWins() throws Exception {
        // Save dates 5000 ms apart; sorting must follow these file times.
        NoteEntity older = new NoteEntity(Notes.save("older", Notes.NOW - 5000, false));
        NoteEntity newer = new NoteEntity(Notes.save("newer", Notes.NOW, false));
        // A note directory with no data file.
        File bare = new File(Notes.root(), "bare");
        bare.mkdirs();
        NoteEntity noData = new NoteEntity(bare);
        List<NoteEntity> notes = new ArrayList<NoteEntity>(Arrays.asList(noData, older, newer));
        Collections.sort(notes);
        // Newest first, older next, and the note with no data last.
        assertEquals(Arrays.asList(newer, older, noData), notes);
        assertFalse(noData.isIntegrity());
        assertTrue(newer.isIntegrity());

        // Notes.save was called without a snapshot here, so neither picture file exists yet.
        File dir = newer.getDirectory();
        assertEquals("with neither, the jpeg path", new File(dir, "newer.jpeg"), newer.getImage());
        File png = new File(dir, "newer.png");
        File jpeg = new File(dir, "newer.jpeg");
        png.createNewFile();
        jpeg.createNewFile();
        png.setLastModified(Notes.NOW);
        jpeg.setLastModified(Notes.NOW);
        // With equal times the PNG is chosen; once the JPEG is one second newer, it wins.
        assertEquals("a tie goes to PNG", png, newer.getImage());
        jpeg.setLastModified(Notes.NOW + 1000);
        assertEquals(jpeg, newer.getImage());
    }

    @Test
    public void theIntervalIsClampedFormattedAndFallsBack() {
        PreferenceActivity settings = Robolectric.buildActivity(KamiMemoPreferecneManager.class).setup().get();
        EditIntervalPreference interval = (EditIntervalPreference) settings.findPreference("edittext_preference");
        // Before any input the interval reads as the default 1.5.
        assertEquals("1.5", interval.getText());
        interval.setText("12");
        // 12 is above the range and is stored as the upper bound, 10.
        assertEquals("10", interval.getText());
        Locale locale = Locale.getDefault();
        // Under a German locale 2 could be formatted as "2,0"; the stored text must still use a
        // point.
        Locale.setDefault(Locale.GERMANY);
        try {
            interval.setText("2");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("a decimal comma is not stored", "2.0", interval.getText());
        interval.setText("soon");
        // Text that is not a number falls back to the default 1.5.
        assertEquals("1.5", interval.getText());

        // KakiMemoTest.setting writes straight to the stored preferences, so the preference never
        // checks the bad value; the editor must repair it when it starts.
        KakiMemoTest.setting("edittext_preference", "soon");
        editor(true);
        assertEquals("the editor writes the default back", "1.5", PreferenceManager
                .getDefaultSharedPreferences(settings).getString("edittext_preference", null));
    }

    @Test
    public void wordsWrapAtTheEdgeInEitherDirection() {
        NoteView note = editor(true).mNoteView;
        for (int i = 0; i < 8; i++) {
            note.pasteWord(bitmap(30, 100));
        }
        assertEquals(0, note.mWords.get(6).getLine());
        assertEquals(1, note.mWords.get(7).getLine());
        // A wrapped word starts at the left margin, x 10, one line height (55) lower.
        assertEquals(new PointF(10, -11 + 55), note.mWords.get(7).getPrefixPoint());
        assertEquals(new PointF(20 + 30, -11 + 55), note.mCursorPoint);
        // After changeLine, a word wider than the line is placed on a line by itself; this leaves
        // mLineCount at 3 and the cursor back at x 10.
        note.changeLine();
        note.pasteWord(bitmap(400, 100));
        assertEquals("a word wider than the line takes it whole", 3, note.mLineCount);
        assertEquals(10f, note.mCursorPoint.x, 0);

        // The setting must be stored before the editor starts, so it takes effect in the new
        // editor only.
        KakiMemoTest.setting("write_direction", "RL");
        note = editor(true).mNoteView;
        for (int i = 0; i < 8; i++) {
            note.pasteWord(bitmap(30, 100));
        }
        // Right to left, every line starts at x 306. The cursor steps left by the same 40, so
        // after the wrapped eighth word it is at 266.
        assertEquals(new PointF(306, -11), note.mWords.get(0).getPrefixPoint());
        assertEquals(1, note.mWords.get(7).getLine());
        assertEquals(new PointF(306, -11 + 55), note.mWords.get(7).getPrefixPoint());
        assertEquals(new PointF(306 - 40, -11 + 55), note.mCursorPoint);
    }

    @Test
    public void padPagesFollowTheStrokesAndReplayTheirHistory() {
        KamiView pad = editor(true).mKamiView;
        // Each moveLeft moves the offset to the newest stroke's smoothed right edge less the
        // prefix of 100: 280 gives 180, and 289 adds 189, making 369.
        KakiMemoTest.stroke(pad, 100, 300, 260);
        pad.moveLeft();
        assertEquals("the stroke's smoothed right edge, 280, less the prefix", 180, pad.mOffset);
        pad.moveLeft();
        // Without a new stroke there is nothing to page past, so the offset stays.
        assertEquals("no new page without a new stroke", 180, pad.mOffset);
        pad.moveRight();
        assertEquals(0, pad.mOffset);
        pad.moveLeft();
        // Moving back and then forward replays the stored page offset instead of working it out
        // again.
        assertEquals("the stored page is replayed", 180, pad.mOffset);
        KakiMemoTest.stroke(pad, 100, 310, 260);
        pad.moveLeft();
        assertEquals("the second stroke's smoothed right edge, 289, less the prefix", 180 + 189, pad.mOffset);
        pad.moveRight();
        assertEquals(180, pad.mOffset);

        KakiMemoTest.setting("write_direction", "RL");
        pad = editor(true).mKamiView;
        // Right to left starts at offset 1000 - 320 = 680, and after a stroke moveRight pages back
        // toward 0. moveLeft then returns exactly to 680.
        assertEquals("right to left starts on the last page", 1000 - 320, pad.mOffset);
        KakiMemoTest.stroke(pad, 20, 200, 260);
        pad.moveRight();
        assertTrue(pad.mOffset < 1000 - 320);
        pad.moveLeft();
        assertEquals(1000 - 320, pad.mOffset);
    }

    @Test
    public void picturesAreScaledDownAndUnreadableOnesAreRefused() throws Exception {
        Manager.init(RuntimeEnvironment.getApplication());
        // The pictures sit beside the notes root, not inside it, so they are never listed as
        // notes.
        File small = new File(Notes.root().getParentFile(), "small.png");
        File large = new File(Notes.root().getParentFile(), "large.png");
        bitmap(200, 100).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(small));
        bitmap(1200, 960).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(large));
        Bitmap image = Manager.getInstance().processImage(small.getPath());
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        image = Manager.getInstance().processImage(large.getPath());
        // 1200 x 960 comes back as 300 x 240, a quarter on each side with the aspect kept. 200 x
        // 100 was kept as it is.
        assertEquals(300, image.getWidth());
        assertEquals(240, image.getHeight());
        // A path with no file yields null rather than an exception.
        assertNull(Manager.getInstance().processImage(new File(large.getParent(), "none.png").getPath()));

        // The test media provider resolves any picture to a path with no file behind it.
        Robolectric.setupContentProvider(KakiMemoTest.Media.class, "media");
        KakiMemoTest.Media.path = "/nowhere/none.png";
        KakiMemo memo = editor(true);
        memo.findViewById(R.id.galleryButton).performClick();
        // The started gallery intent is handed back with the result, so the editor takes it as the
        // answer to its own request.
        shadowOf(memo).receiveResult(shadowOf(memo).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        // An unreadable picture only raises a toast and adds nothing to the note.
        assertEquals("Cannot get the picture file path", ShadowToast.getTextOfLatestToast());
        assertEquals(0, memo.mNoteView.mWords.size());
    }

    @Test
    public void aZoomedOutNoteHoldsAsManyLinesAndKeepsThemInView() {
        KakiMemo memo = editor(true);
        NoteView note = memo.mNoteView;
        // Fill the page to its last line before zooming, so the cursor is at the bottom.
        while (!note.isLastLine()) {
            note.changeLine();
        }
        KakiMemoTest.pinchIn(memo);
        // bottom is the cursor's line plus one half-scale column height. Both the view height and
        // the snapshot must reach it, or the last line would be cut off.
        int bottom = (int) (note.mCursorPoint.y + Manager.getInstance().getColumnHeight(0.5f));
        assertTrue(note.getLayoutParams().height >= bottom);
        assertTrue(note.takeSnapshot().getHeight() >= bottom);

        // After resetView, counting changeLine calls from the top gives the number of lines the
        // zoomed note holds: 82.
        note.resetView();
        int lines = 0;
        while (!note.isLastLine()) {
            note.changeLine();
            lines++;
        }
        assertEquals("half-size lines in a half-size note", 82, lines);
    }
}
