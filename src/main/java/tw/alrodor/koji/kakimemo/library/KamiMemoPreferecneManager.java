package tw.alrodor.koji.kakimemo.library;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. The other screens read its values from the default shared preferences.
 */
public class KamiMemoPreferecneManager extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
