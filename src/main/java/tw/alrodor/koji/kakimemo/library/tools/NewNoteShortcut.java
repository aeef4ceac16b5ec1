/*
 * Launcher shortcut-creation activity: when started with ACTION_CREATE_SHORTCUT it returns a
 * result holding the shortcut name, icon and a target intent that opens the subclass activity with
 * is_new set to true; any other action yields RESULT_CANCELED.
 */
package tw.alrodor.koji.kakimemo.library.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import tw.alrodor.koji.kakimemo.library.R;

public abstract class NewNoteShortcut extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (getIntent().getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {

			Intent shortcutIntent = new Intent();
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.new_note));
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.new_note);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			Intent target = new Intent();
			target.setClass(this, getKakiMemoClass());
			target.putExtra("is_new", true);
			target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);

			setResult(RESULT_OK, shortcutIntent);
		} else {
			setResult(RESULT_CANCELED);
		}

		// Finishes at once in both branches; the activity exists only to hand its result back to
		// the caller.
		finish();
	}

	/**
	 * Activity class the created shortcut launches.
	 */
	abstract public Class<?> getKakiMemoClass();
}
