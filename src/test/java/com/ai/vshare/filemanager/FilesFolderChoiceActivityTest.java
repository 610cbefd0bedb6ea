/*
 * Opens FolderChoiceActivity on a temporary folder passed as key_path and checks its first screen.
 * The folder holds one subfolder, so the picker has an entry to list. With setup done, the ej view
 * must be visible and the lv view gone. A click on the s4 view must leave the activity finishing.
 */
package com.ai.vshare.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.filemanager.folderchoice.FolderChoiceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesFolderChoiceActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder picker keeps its bar shown, hides search, and its confirm button closes it. */
    @Test
    public void confirmClosesPicker() throws Exception {
        tmp.newFolder("music");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderChoiceActivity.class);
        intent.putExtra("key_path", tmp.getRoot().getAbsolutePath());
        // setup runs create, start and resume, so the intent extra has been read and the views
        // exist before they are checked.
        FolderChoiceActivity activity = Robolectric.buildActivity(FolderChoiceActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ej).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lv).getVisibility());
        activity.findViewById(R.id.s4).performClick();
        assertTrue(activity.isFinishing());
    }
}
