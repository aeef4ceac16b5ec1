/*
 * Drives the settings screen and checks that each value it stores reaches the screens that read
 * it. The test sets five preferences through the preference objects themselves, not the stored
 * map, and then reads the stored interval text back. It then starts an editor via KakiMemoTest and
 * checks the auto-paste, writing-direction and image-format choices there and in the Manager
 * singleton.
 */
package tw.alrodor.koji.kakimemo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.alrodor.koji.kakimemo.library.util.EditIntervalPreference;

/**
 * The settings screen: what it sets, the other screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class KamiMemoPreferecneManagerTest {

    @Test
    public void settingsAreStoredWhereTheScreensReadThem() {
        // setup() runs the activity through resume, so the preferences exist when findPreference
        // is called.
        PreferenceActivity settings = Robolectric.buildActivity(KamiMemoPreferecneManager.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("enable_paste_preference")).setChecked(true);
        ((EditIntervalPreference) settings.findPreference("edittext_preference")).setText("3");
        ((CheckBoxPreference) settings.findPreference("enable_show_date_preference")).setChecked(true);
        ((ListPreference) settings.findPreference("image_format")).setValue("JPEG");
        ((ListPreference) settings.findPreference("write_direction")).setValue("RL");

        // The interval typed as "3" is stored as "3.0", so the stored text is the preference's
        // decimal form, not the raw input.
        assertEquals("3.0", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("edittext_preference", null));
        // The editor is started only after every setting is written, so what it shows reflects
        // them; is_new opens a blank note.
        KakiMemo memo = new KakiMemoTest().start(new Intent().putExtra("is_new", true));
        assertNotNull("auto paste runs its heartbeat", memo.mBeat);
        // write_direction "RL" leaves the note view writing right to left.
        assertFalse(memo.mNoteView.isLeftToRight());
        assertEquals(Bitmap.CompressFormat.JPEG, Manager.getInstance().getSaveFileFormat());
        // The same ".jpeg" suffix names a note's snapshot file.
        assertEquals(".jpeg", Manager.getInstance().getFileSuffix());
        // Show-date is only checked as stored, not in the editor.
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("enable_show_date_preference", false));
    }
}
