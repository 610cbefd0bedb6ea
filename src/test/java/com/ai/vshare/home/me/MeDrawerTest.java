/*
 * Hosts the Me fragment in a plain FragmentActivity. It checks that each menu view starts its
 * screen, that two entries show a dialog or a toast instead, and that a name saved in NameActivity
 * appears on the fragment. openClass clicks a view and reads the next intent started on the
 * application, returning null when nothing was started.
 */
package com.ai.vshare.home.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.RecordActivity;
import com.ai.vshare.home.ShareActivity;
import com.ai.vshare.home.me.filemanager.FileManagerOperateActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeDrawerTest {
    private FragmentActivity host;
    private MeFragment fragment;

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = MeFragment.newInstance();
        // commitNow attaches the fragment synchronously, so its view exists for findViewById in
        // every test.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        assertEquals(ProfileActivity.class, openClass(R.id.f_));
        assertEquals(RecordActivity.class, openClass(R.id.d6));
        assertEquals(FileManagerOperateActivity.class, openClass(R.id.d3));
        assertEquals(PhoneCloneActivity.class, openClass(R.id.eq));
        assertEquals(PrivateSpaceActivity.class, openClass(R.id.f9));
        assertEquals(SettingActivity.class, openClass(R.id.d8));
        assertEquals(ShareActivity.class, openClass(R.id.gh));
        // This entry starts no activity; the test expects a dialog to be showing instead.
        assertNull(openClass(R.id.d7));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void answeredSurveyGivesAToastInstead() throws Exception {
        // With the survey flag already set, the entry that otherwise opens PhoneCloneActivity
        // starts nothing and shows a toast.
        PrefsHelper.setBooleanTrue("keyHasPhoneAnswerd");
        assertNull(openClass(R.id.eq));
        assertEquals(host.getString(R.string.br), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newNameShowsOnTheMeTab() {
        // NameActivity is built as a separate activity, so the fragment's label must change
        // without the fragment being recreated.
        NameActivity name = Robolectric.buildActivity(NameActivity.class).setup().get();
        ((EditText) name.findViewById(R.id.eb)).setText("Robin");
        name.findViewById(R.id.aj).performClick();
        assertEquals("Robin", ((TextView) fragment.getView().findViewById(R.id.jt)).getText().toString());
    }

    private Class<?> openClass(int id) throws ClassNotFoundException {
        fragment.getView().findViewById(id).performClick();
        // Intents are read from the application's shadow, which also records starts made through
        // the host activity. Class.forName throws if the started class cannot be loaded.
        android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }
}
