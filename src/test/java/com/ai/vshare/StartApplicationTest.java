package com.ai.vshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApplicationTest {

    /** The application is the one the manifest names; it holds the app context and picks English on an English phone. */
    @Test
    public void onCreateSetsContextAndDefaultLanguage() {
        // Robolectric builds the application named in the manifest and runs its onCreate before
        // each test, so these checks see the state left by that start.
        Application app = RuntimeEnvironment.getApplication();
        assertSame(VShareApplication.class, app.getClass());
        assertSame(app, VShareApplication.getAppContext());
        assertSame(app, AppContextHolder.context);
        assertEquals("English", AppConfig.appLanguage);
    }

    /** A language chosen in the settings is applied to the resources on the next start. */
    @Test
    public void storedLanguageIsApplied() {
        // Stored first, then onCreate is run again by hand, so the second start reads the value as
        // the next launch would.
        PrefsHelper.putString("keyLanguageLocal", "Bahasa Indonesia");
        ((VShareApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("Bahasa Indonesia", AppConfig.appLanguage);
        // Building the expected value with Locale keeps the check right whichever code, "in" or
        // "id", the JDK reports for Indonesian.
        assertEquals(new java.util.Locale("in").getLanguage(),
                RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
    }
}
