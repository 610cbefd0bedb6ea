/*
 * Builds SettingActivity fresh for each test and checks its rows. The language popup must switch
 * the app to Indonesian and restart the home screen in a new task. The version and other labels
 * must be filled, and the reminder switch must write its preference. Three more rows must open
 * PrivacyActivity, FeedbackActivity and a dialog.
 */
package com.ai.vshare.home.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.home.me.feedback.FeedbackActivity;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.widget.LanguagePopup;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MeSettingsTest {
    private SettingActivity activity;

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Returns the class name of the next activity started from this screen, or null when none was
     * started, so a missing start fails as a plain mismatch.
     */
    private String nextStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void choosingALanguageRestartsHomeInIt() throws Exception {
        activity.findViewById(R.id.g4).performClick();
        // The popup is read from a private field by reflection; getDeclaredField throws if no
        // field has that name.
        Field field = SettingActivity.class.getDeclaredField("languagePopup");
        field.setAccessible(true);
        LanguagePopup popup = (LanguagePopup) field.get(activity);
        assertTrue(popup.popupWindow.isShowing());
        ((ViewGroup) popup.popupWindow.getContentView()).getChildAt(1).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Together the two flags clear the old task, so the restarted home screen is the only one
        // left.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals("Bahasa Indonesia", PrefsHelper.getString("keyLanguageLocal"));
        // Comparing with new Locale("in").getLanguage() instead of a literal keeps the check valid
        // whether the JVM reports the old or the new code for Indonesian.
        assertEquals(new java.util.Locale("in").getLanguage(), activity.getResources().getConfiguration().locale.getLanguage());
        // the home screen's "Me" tab now reads in Indonesian
        assertEquals("Saya", activity.getString(R.string.bv));
        assertFalse(popup.popupWindow.isShowing());
    }

    @Test
    public void settingsRowsWork() {
        assertEquals("2.0.0.0", ((TextView) activity.findViewById(R.id.jw)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.jd)).getText().length() > 0);

        Switch remind = activity.findViewById(R.id.gx);
        boolean wasChecked = remind.isChecked();
        remind.performClick();
        assertEquals(wasChecked, SettingsPrefs.getBoolean("mobile_remind"));

        activity.findViewById(R.id.fb).performClick();
        assertEquals(PrivacyActivity.class.getName(), nextStarted());
        activity.findViewById(R.id.cf).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted());
        activity.findViewById(R.id.j8).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
