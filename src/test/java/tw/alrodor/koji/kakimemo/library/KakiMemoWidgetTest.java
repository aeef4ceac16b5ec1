/*
 * Checks the home-screen widget: which note snapshot it shows, how its prev and next buttons move
 * a stored index, and that tapping the picture opens that note in the editor. Each test saves
 * notes with fixed time stamps, adds a widget through the shadow AppWidgetManager and reads its
 * rendered views back by widget id. The index lives in the default shared preferences under
 * widget_index.
 */
package tw.alrodor.koji.kakimemo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget, driven through AppWidgetManager and its own broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KakiMemoWidgetTest.ProviderUpdates.class)
public class KakiMemoWidgetTest {

    /**
     * Android applies an update addressed to a provider to each of its widgets; Robolectric's
     * AppWidgetManager drops it, so this hands it on as Android does.
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Hands the provider-wide update to the per-id update for every widget id of that
            // provider, so the views the tests read stay current.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Id of the widget made by addWidget; view and click act on it.
     */
    private int widget;

    private View view() {
        // Returns the views last applied to this widget, so each call sees the state after the
        // newest update.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget);
    }

    private void click(int id) {
        view().findViewById(id).performClick();
        KakiMemoTest.idle();
    }

    /**
     * -1 means no index has been stored yet.
     */
    private static int index() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("widget_index", -1);
    }

    private void addWidget() {
        // Binds a new instance of the widget's provider class with the widget layout and keeps its
        // id for later lookups.
        widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(tw.alrodor.koji.kakimemo.tools.KakiMemoWidget.class, R.layout.widget);
    }

    @Test
    public void showsTheNewestSnapshotStepsAndOpensTheShownNote() throws Exception {
        // Three notes saved with true, at NOW, one second earlier and two seconds earlier, plus a
        // newer one saved with false; index 0 shows the newest of the three, and two next presses
        // reach the last one shown, so the newer one saved with false is not among the steps.
        Notes.save("newest", Notes.NOW, true);
        Notes.save("middle", Notes.NOW - 1000, true);
        Notes.save("oldest", Notes.NOW - 2000, true);
        Notes.save("unshot", Notes.NOW + 1000, false);
        addWidget();
        Bitmap shown = ((BitmapDrawable) ((ImageView) view().findViewById(R.id.note)).getDrawable()).getBitmap();
        assertEquals("the snapshot's top-left 210 x 150", 210, shown.getWidth());
        assertEquals(150, shown.getHeight());
        assertEquals(View.INVISIBLE, view().findViewById(R.id.prev).getVisibility());
        assertEquals(0, index());

        click(R.id.next);
        assertEquals(1, index());
        assertEquals(View.VISIBLE, view().findViewById(R.id.prev).getVisibility());
        click(R.id.next);
        assertEquals(View.INVISIBLE, view().findViewById(R.id.next).getVisibility());
        // prev from the last index steps back to 1, which is the middle note.
        click(R.id.prev);
        assertEquals(1, index());

        click(R.id.note);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("middle", open.getStringExtra("file_name"));
        assertFalse(open.getBooleanExtra("is_new", true));
        // The started intent is fed to the editor to check that it loads the chosen note.
        KakiMemo memo = new KakiMemoTest().start(open);
        assertEquals("middle", memo.fileName);
        assertEquals(1, memo.mNoteView.mWords.size());
    }

    @Test
    public void aStoredIndexPastTheNotesIsClamped() throws Exception {
        Notes.save("one", Notes.NOW, true);
        Notes.save("two", Notes.NOW - 1000, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("widget_index", 4).commit();
        addWidget();
        assertEquals(1, index());
        assertEquals(View.INVISIBLE, view().findViewById(R.id.next).getVisibility());
        click(R.id.prev);
        // The second prev at index 0 stays at 0, so the lower end is clamped too.
        click(R.id.prev);
        assertEquals(0, index());
    }
}
