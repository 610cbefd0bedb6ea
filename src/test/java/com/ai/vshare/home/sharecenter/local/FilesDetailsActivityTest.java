/*
 * Checks the file details screen by starting it with a path extra and reading back the text views
 * it fills. One test covers a plain file and the clipboard copy. The other covers a folder, where
 * the size field holds a child count and the b4 view is hidden.
 */
package com.ai.vshare.home.sharecenter.local;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.util.FormatUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesDetailsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the activity through create, start and resume, with the absolute path under the
     * "KEY_FILE_PATH" extra, so the screen has filled its views by the time this returns.
     */
    private FileDetailsActivity start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDetailsActivity.class);
        intent.putExtra("KEY_FILE_PATH", file.getAbsolutePath());
        return Robolectric.buildActivity(FileDetailsActivity.class, intent).setup().get();
    }

    /**
     * Reads a view's text as a String; throws ClassCastException if the id names a view that is
     * not a TextView.
     */
    private String text(FileDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A file shows its name, folder, size and time; the copy button puts its path on the clipboard. */
    @Test
    public void showsFileDetailsAndCopiesPath() throws Exception {
        File file = tmp.newFile("report.txt");
        // Writes 2048 zero bytes so the shown size can be compared with formatSize(2048). The
        // stream is closed before the activity starts, so the length is final when the screen
        // reads it.
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        FileDetailsActivity activity = start(file);
        assertEquals("report.txt", text(activity, R.id.s7));
        // The folder view is expected to hold the parent directory, which is the TemporaryFolder
        // root because newFile creates directly under it.
        assertEquals(tmp.getRoot().getAbsolutePath(), text(activity, R.id.s5));
        assertEquals(com.dorrorex.util.FileUtils.formatSize(2048), text(activity, R.id.s8));
        // The expected date is built from lastModified after the write, which is the timestamp the
        // screen is expected to show.
        assertEquals(FormatUtils.formatDate(file.lastModified()), text(activity, R.id.s6));
        activity.findViewById(R.id.b3).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(file.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A folder shows its child count and hides sharing. */
    @Test
    public void folderShowsChildCount() throws Exception {
        File dir = tmp.newFolder("box");
        new File(dir, "a").createNewFile();
        new File(dir, "b").createNewFile();
        FileDetailsActivity activity = start(dir);
        // For a folder the size field holds its child count as text, so two empty files give "2".
        assertEquals("2", text(activity, R.id.s8));
        assertEquals(View.GONE, activity.findViewById(R.id.b4).getVisibility());
    }
}
