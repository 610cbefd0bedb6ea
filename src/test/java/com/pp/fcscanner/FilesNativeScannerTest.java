/*
 * Builds a file scanner over a temporary folder holding five files, with a maximum depth of 2 and
 * three suffixes, then collects what its callback reports until the scan completes. The main
 * looper is pumped while waiting so that any callbacks posted there get to run. The sorted reports
 * are then compared with the single expected list.
 */
package com.pp.fcscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ai.vshare.home.share.views.ShareTestStorage;
import com.pp.fcscanner.model.FCDirectory;
import com.pp.fcscanner.model.FCFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesNativeScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, int size) throws Exception {
        return ShareTestStorage.write(new File(tmp.getRoot(), path), size);
    }

    /** The scan walks to the given depth and reports matching files with suffix and size. */
    @Test
    public void scanReportsFilesBySuffixToDepth() throws Exception {
        // d.mp4 sits two folders down (sub/deep) and note.txt has a suffix that is not asked for,
        // so the expected list leaves both out.
        write("a.mp4", 10);
        write("B.MP3", 20);
        write("note.txt", 5);
        write("sub/c.apk", 30);
        write("sub/deep/d.mp4", 40);
        final List<String> found = Collections.synchronizedList(new ArrayList<String>());
        // This is a one-element array so the anonymous callback can set it. If the scan never
        // reports completion it stays false, and the assert below fails.
        final boolean[] completed = {false};
        FileScanner scanner = new ScannerBuilder()
                .setRootDir(tmp.getRoot().getAbsolutePath())
                .setMaxDepth(2)
                .addSuffix(".mp4").addSuffix(".mp3").addSuffix(".apk")
                .setCallback(new ScannerCallback() {
                    @Override public void onFileFound(FileScanner s, List<FCFile> list) {
                        for (FCFile f : list) {
                            found.add(f.getSuffix() + "|" + f.getSize() + "|" + new File(f.getPath()).getName());
                        }
                    }
                    @Override public void onDirFound(FileScanner s, List<FCDirectory> list) { }
                    @Override public void onScanCompleted(FileScanner s) { completed[0] = true; }
                    @Override public void onScanStopped(FileScanner s) { }
                    @Override public void onScannerUnavail(FileScanner s) { }
                }).build();
        scanner.scan();
        // The loop runs at most 200 rounds of idle plus a 20 ms sleep, about four seconds in all,
        // and exits as soon as completion is seen.
        for (int i = 0; i < 200 && !completed[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(completed[0]);
        // The test does not fix the order of the reports, so they are sorted as strings: ".apk"
        // before ".mp3" before ".mp4".
        Collections.sort(found);
        // B.MP3 is expected with the lower-case suffix ".mp3" but keeps its own name, so suffix
        // matching here ignores case.
        assertEquals("[.apk|30|c.apk, .mp3|20|B.MP3, .mp4|10|a.mp4]", found.toString());
    }
}
