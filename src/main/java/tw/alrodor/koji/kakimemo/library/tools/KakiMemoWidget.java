/*
 * Renders a home-screen widget that pages through saved note snapshots one at a time. onUpdate and
 * onReceive both rebuild the whole RemoteViews through buildViews, passing 0 for a plain refresh
 * or -1/+1 for the PREV or NEXT broadcast. buildViews rescans the notes folder on every call and
 * keeps the position in the default shared preference "widget_index", the only state carried
 * between calls. Subclasses supply the activity a tap on the note opens.
 */
package tw.alrodor.koji.kakimemo.library.tools;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.alrodor.koji.kakimemo.library.NoteEntity;
import tw.alrodor.koji.kakimemo.library.R;
import tw.alrodor.koji.kakimemo.library.util.Scaler;

public abstract class KakiMemoWidget extends AppWidgetProvider {

	/**
	 * Action strings of the broadcasts fired by the prev and next buttons; onReceive matches on
	 * them to page back or forward.
	 */
	public static final String PREV = "tw.alrodor.koji.kakimemo.library.tools.KakiMemoWidget.PREV";
	public static final String NEXT = "tw.alrodor.koji.kakimemo.library.tools.KakiMemoWidget.NEXT";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Updates every instance of this provider class through its ComponentName rather than the
		// given ids, so all such widgets show the same note.
		appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), buildViews(context, 0));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass call keeps the standard widget broadcasts dispatched to onUpdate; only
		// the two paging actions are handled here.
		super.onReceive(context, intent);
		if (PREV.equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), buildViews(context, -1));
		} else if (NEXT.equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), buildViews(context, +1));
		}
	}

	/**
	 * Returns null when the note has no snapshot; otherwise decodes the full image file and crops
	 * its top-left corner to at most 210 by 150 dp, converted with Scaler. At density 1.5 the cap
	 * is 315 by 225 px, so a 400 by 200 px image becomes 315 by 200.
	 */
	private Bitmap loadNoteSnapshot(Context context, NoteEntity note) {
		Bitmap snapshotMap = null;
		if (note.hasSnapshot()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inJustDecodeBounds = false;
			Bitmap originalBitmap = BitmapFactory.decodeFile(note.getImage().getAbsolutePath(), options);
			Resources res = context.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			int width = Math.min(originalBitmap.getWidth(), Scaler.getAppropriatePixels(210, dm.density));
			int height = Math.min(originalBitmap.getHeight(), Scaler.getAppropriatePixels(150, dm.density));
			snapshotMap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height);
		}

		return snapshotMap;
	}

	/**
	 * Collects only notes that pass isIntegrity and have a snapshot, sorted by their natural
	 * ordering, then picks the stored index shifted by direction. When the folder is missing or
	 * holds no such note, the index is neither clamped nor saved and no image or note click is
	 * set, but both paging buttons are still wired.
	 */
	private RemoteViews buildViews(Context context, int direction) {

		List<NoteEntity> noteList = new ArrayList<NoteEntity>();
		String rootPath = context.getResources().getString(R.string.new_root_path);
		File directory = new File(Environment.getExternalStorageDirectory(), rootPath);
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File f : files) {
					NoteEntity note = new NoteEntity(f);
					if (note.isIntegrity() && note.hasSnapshot()) {
						noteList.add(note);
					}
				}
			}
			Collections.sort(noteList);
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		// Stored index plus direction, clamped next. Example: with three notes and stored index 2,
		// NEXT gives 3, which is clamped back to 2; PREV from 0 gives -1, clamped to 0.
		int currentIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("widget_index", 0) + direction;
		if (noteList.size() > 0) {

			if (currentIndex < 0) {
				currentIndex = 0;
			} else if (currentIndex > noteList.size() - 1) {
				currentIndex = noteList.size() - 1;
			}

			// Hides prev at the first note and next at the last; with a single note both are
			// hidden.
			if (currentIndex == 0) {
				views.setViewVisibility(R.id.prev, View.INVISIBLE);
				views.setViewVisibility(R.id.next, noteList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
			} else if (currentIndex >= noteList.size() - 1) {
				views.setViewVisibility(R.id.prev, View.VISIBLE);
				views.setViewVisibility(R.id.next, View.INVISIBLE);
			} else {
				views.setViewVisibility(R.id.prev, View.VISIBLE);
				views.setViewVisibility(R.id.next, View.VISIBLE);
			}

			// Saving the clamped value keeps repeated presses at either end from drifting past the
			// list bounds.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("widget_index", currentIndex).commit();

			views.setImageViewBitmap(R.id.note, loadNoteSnapshot(context, noteList.get(currentIndex)));

			Intent intent = new Intent();
			intent.setClass(context, getKakiMemoClass());
			intent.putExtra("file_name", noteList.get(currentIndex).getId());
			intent.putExtra("is_new", false);
			// Tapping the note opens the subclass activity on this note's id; FLAG_UPDATE_CURRENT
			// makes the request-code-0 PendingIntent carry the latest file_name extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.note, pendingIntent);
		}

		// Both buttons fire broadcasts of their action, which onReceive turns into a rebuild with
		// -1 or +1.
		Intent prevIntent = new Intent(PREV);
		PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, 0);
		views.setOnClickPendingIntent(R.id.prev, prevPendingIntent);

		Intent nextIntent = new Intent(NEXT);
		PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
		views.setOnClickPendingIntent(R.id.next, nextPendingIntent);

		return views;
	}

	/**
	 * Activity class a tap on the note opens; each concrete widget supplies it.
	 */
	abstract public Class<?> getKakiMemoClass();
}
