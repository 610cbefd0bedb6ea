/*
 * Runs ScanTaskManager.scan for two junk categories over Robolectric's primary storage path and
 * checks which folder names it reports. setUp empties that root first, so the scan sees only
 * folders made here. dir() records each top folder so that tearDown removes it afterwards.
 * Reported names are relative to the root and are sorted before comparing.
 */
package com.dorrorex.junkclean.manager;

import static com.ai.vshare.home.share.views.ShareTestStorage.deleteTree;
import static com.ai.vshare.home.share.views.ShareTestStorage.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.dorrorex.junkclean.constant.Categories;
import com.dorrorex.junkclean.model.JunkCategoryInfo;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.StorageVolumes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What each junk category takes from the storage and what it leaves. */
@RunWith(RobolectricTestRunner.class)
public class CleanScanRulesTest {
    private File root;
    /**
     * Top folders to delete after the test; for a nested top such as Android/data/<package>, only
     * the package folder is removed.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric's temporary storage, emptied so only this test's folders are scanned.
        root = new File(StorageVolumes.getInstance().paths.get(0));
        File[] old = root.listFiles();
        // listFiles returns null when the root does not exist yet; mkdirs then creates it.
        if (old != null) for (File file : old) deleteTree(file);
        root.mkdirs();
    }

    @After
    public void tearDown() {
        for (File file : made) deleteTree(file);
    }

    /** Makes root/top/rest and removes root/top after the test. */
    private File dir(String top, String rest) {
        made.add(new File(root, top));
        File dir = new File(new File(root, top), rest);
        dir.mkdirs();
        return dir;
    }

    private static List<String> names(JunkCategoryInfo info) {
        List<String> names = new ArrayList<>();
        for (TransportFileBean item : info.items) names.add(item.fileName);
        Collections.sort(names);
        return names;
    }

    /** Folders holding only empty folders are junk; a folder with a file and the standard top folders are not. */
    @Test
    public void emptyFolderRules() throws IOException {
        // cleanEmpty holds a and b with no file, so only cleanEmpty itself is listed, not its
        // inner folder cleanEmpty/a.
        dir("cleanEmpty", "a/b");
        write(new File(dir("cleanFull", "c"), "keep.txt"), 10);
        // Movies stays empty here but must still not be listed.
        new File(root, "Movies").mkdirs();
        JunkCategoryInfo info = ScanTaskManager.scan(Categories.EMPTY_FOLDER);
        List<String> names = names(info);
        assertEquals(true, names.contains("cleanEmpty"));
        assertEquals(false, names.contains("cleanEmpty/a"));
        assertEquals(false, names.contains("cleanFull"));
        assertEquals(false, names.contains("Movies"));
    }

    /** App folders under Android/data are residual only when their app is not installed. */
    @Test
    public void residualFolderRules() throws IOException {
        // Registers com.example.installed with the shadow package manager, so the scanner sees it
        // as installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        write(new File(dir("Android/data/com.example.installed", "files"), "x"), 5);
        write(new File(dir("Android/data/com.example.gone", "files"), "y"), 7);
        JunkCategoryInfo info = ScanTaskManager.scan(Categories.RESIDUAL);
        assertEquals(Collections.singletonList("Android/data/com.example.gone"), names(info));
        // The size is 7, the bytes of file y in the uninstalled package's folder; the installed
        // package's 5 bytes are not counted.
        assertEquals(7, info.size);
    }
}
