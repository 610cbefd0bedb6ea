/*
 * Loads photos on a background thread in one of two shapes, chosen by the Intent's "photoKey"
 * extra: files under the DCIM camera folder grouped by date, or the image folders found by
 * MediaQuery. The list is posted to the main thread; any exception goes to onError instead.
 */
package com.ai.vshare.home.share.loader;

import android.content.Intent;
import android.os.Environment;

import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.MediaQuery;

import java.util.ArrayList;

/**
 * Loads photo data — either by direct folder scan or via album grouping.
 * <p>
 * Delivers results on the main thread.
 */
public final class PhotoLoader implements DataLoader {

    @Override
    public final void load(final LoadCallback callback, final Intent intent) {
        ThreadUtils.runInBackground(new Runnable() {
            public final void run() {
                try {
                    int photoKey = intent.getIntExtra("photoKey", 2);
                    ArrayList arrayList = new ArrayList();
                    // Key 2 is also the default when the extra is missing; any key other than 2 or
                    // 0 delivers an empty list.
                    if (photoKey == 2) {
                        ArrayList arrayList2 = new ArrayList();

                        FileUtils.collectFiles(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                        .getAbsolutePath() + "/Camera",
                                arrayList2, ".png", ".gif", ".bmp", ".jpg");
                        // When DCIM/Camera yields no .png, .gif, .bmp or .jpg files, the whole
                        // DCIM directory is searched instead.
                        if (arrayList2.isEmpty()) {
                            FileUtils.collectFiles(
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                            .getAbsolutePath(), arrayList2, ".png", ".gif", ".bmp", ".jpg");
                        }

                        arrayList = MediaQuery.sortAndGroupByDate(arrayList2);
                    } else if (photoKey == 0) {
                        arrayList = MediaQuery.queryImageFolders(AppContextHolder.context);
                    }
                    final ArrayList arrayList3 = arrayList;
                    ThreadUtils.runOnMainThread(new Runnable() {
                        public final void run() {
                            callback.onLoaded(arrayList3, intent);
                        }
                    });
                } catch (Exception e) {
                    // onError runs on the background thread, unlike onLoaded.
                    callback.onError();
                }
            }
        });
    }
}
