/*
 * Checks that the phone-clone and private-space surveys record their answered flag only once every
 * question has an answer. A partial submit leaves the flag false; completing the remaining answers
 * and submitting again sets it and finishes the activity.
 */
package com.ai.vshare.home.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.ai.vshare.R;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeSurveyTest {

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
    }

    /**
     * Checks each listed button; an id whose view is not a CompoundButton fails with a
     * ClassCastException.
     */
    private static void check(android.app.Activity activity, int... ids) {
        for (int id : ids) {
            ((CompoundButton) activity.findViewById(id)).setChecked(true);
        }
    }

    @Test
    public void phoneCloneAnswersAreRecordedOnceAllQuestionsHaveOne() {
        PhoneCloneActivity activity = Robolectric.buildActivity(PhoneCloneActivity.class).setup().get();
        // Three answers are not enough here: the submit shows a toast and leaves the flag false.
        check(activity, R.id.ey, R.id.f4, R.id.f3);
        activity.findViewById(R.id.gw).performClick();
        assertEquals(activity.getString(R.string.cz), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsHelper.getBoolean2("keyHasPhoneAnswerd"));

        // The two further answers complete the survey, so the same submit now stores the flag.
        check(activity, R.id.et, R.id.es);
        activity.findViewById(R.id.gw).performClick();
        assertTrue(PrefsHelper.getBoolean2("keyHasPhoneAnswerd"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privateSpaceAnswersAreRecordedOnceAllQuestionsHaveOne() {
        PrivateSpaceActivity activity = Robolectric.buildActivity(PrivateSpaceActivity.class).setup().get();
        // Two answers are a partial set for this survey, so the first submit must not store its
        // flag.
        check(activity, R.id.u, R.id.a1);
        activity.findViewById(R.id.gw).performClick();
        assertFalse(PrefsHelper.getBoolean2("keyHasPrivateAnswerd"));

        check(activity, R.id.x);
        activity.findViewById(R.id.gw).performClick();
        assertTrue(PrefsHelper.getBoolean2("keyHasPrivateAnswerd"));
        assertTrue(activity.isFinishing());
    }
}
