/*
 * Text preference for an interval value that reads and writes its own string under the preference
 * key, defaulting to "1.5" and normalizing every entry before committing it.
 */
package tw.alrodor.koji.kakimemo.library.util;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import java.util.Formatter;
import java.util.Locale;

public class EditIntervalPreference extends EditTextPreference {

	public EditIntervalPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditIntervalPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditIntervalPreference(Context context) {
		super(context);
	}

	@Override
	public String getText() {
		return getSharedPreferences().getString(getKey(), "1.5");
	}

	@Override
	public void setText(String text) {
		// Fallback kept when parsing fails, so "abc" stores "1.5". Values above 10 become "10";
		// others get one decimal with a dot separator, so "3.27" stores "3.3" and "-2" stores
		// "-2.0".
		String newValue = "1.5";

		try {
			float value = Float.parseFloat(text);
			if (value > 10) {
				newValue = "10";
			} else {
				Formatter formatter = new Formatter(Locale.US);
				newValue = formatter.format("%.1f", value).toString();
			}
		} catch (Exception e) {
			/* ignore exception */
		}

		getSharedPreferences().edit().putString(getKey(), newValue).commit();
	}
}
