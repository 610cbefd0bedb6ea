/*
 * Holds a lazily created singleton list of storage root paths that are mounted. Construction fills
 * paths once: from API 12 it reflectively asks the storage service for its volumes and keeps those
 * whose state is mounted, then puts the primary external storage directory first if it is not
 * already listed. Older versions, or any reflection failure, fall back to adding just the primary
 * path to whatever was collected. A volume's state comes from StorageVolume.getState on KitKat and
 * later, otherwise from Environment on Lollipop and later or from the mount service on older
 * versions; a state that cannot be read counts as removed.
 */
package com.dorrorex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 集中提供系统中所有文件系统路径。
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class StorageVolumes {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile StorageVolumes instance = null;

    /**
     * Filled only while the singleton is constructed here, so volumes mounted later do not appear.
     */
    public List<String> paths = null;

    private String primaryPath = null;

    private StorageVolumes() {
        paths = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            loadVolumes(AppContextHolder.context);
        } else {
            initPaths();
        }
    }

    public static StorageVolumes getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two racing threads from both building one.
        if (instance == null) {
            synchronized (StorageVolumes.class) {
                if (instance == null) {
                    instance = new StorageVolumes();
                }
            }
        }

        return instance;
    }

    private void initPaths() {
        updatePrimaryPath();
        addPrimaryPath();
    }

    /**
     * 通过反射读取所有已挂载的存储卷路径。
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void loadVolumes(Context context) {
        try {
            Object manager = context.getSystemService(Context.STORAGE_SERVICE);

            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");

            Method getVolumeList = manager.getClass().getDeclaredMethod("getVolumeList");
            getVolumeList.setAccessible(true);

            Object[] volumes = (Object[]) getVolumeList.invoke(manager);

            Method getPath = volumeClass.getMethod("getPath");
            getPath.setAccessible(true);

            // Any reflection step that throws skips the remaining volumes and goes to the catch,
            // which adds the primary path to the paths already collected.
            volumeClass.getMethod("isRemovable").setAccessible(true);
            for (int i = 0; i < volumes.length; i++) {
                String path = (String) getPath.invoke(volumes[i]);
                String state = getVolumeState(volumeClass, volumes[i], path);
                // Only volumes reporting MEDIA_MOUNTED are kept, so read-only or unmounted cards
                // are left out.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    paths.add(path);
                }
            }

            // The primary path is added after the loop, at index 0, so it leads the list unless
            // the loop already added it.
            updatePrimaryPath();

            addPrimaryPath();
        } catch (Exception e) {
            initPaths();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getVolumeState(Class<?> volumeClass, Object storageVolume, String path) {
        // If getState is unavailable or fails, this falls through to queryVolumeState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Method getState = volumeClass.getDeclaredMethod("getState");
                getState.setAccessible(true);
                return (String) getState.invoke(storageVolume);
            } catch (Exception e) {
            }
        }

        return queryVolumeState(path);
    }

    private static String queryVolumeState(String volumePath) {
        // MEDIA_REMOVED is the result whenever both lookups fail, which keeps the volume out of
        // paths.
        String state = Environment.MEDIA_REMOVED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Class<?> environment = Class.forName("android.os.Environment");
                Method getExternalStorageState =
                        environment.getDeclaredMethod("getExternalStorageState", File.class);
                // Environment.getExternalStorageState(File) is static, so the object passed as
                // receiver to invoke is ignored.
                state = (String) getExternalStorageState.invoke(environment, new File(volumePath));
            } catch (Exception e) {
            }
        } else {
            try {
                Class<?> serviceManager = Class.forName("android.os.ServiceManager");
                Method getService = serviceManager.getDeclaredMethod("getService", String.class);
                getService.setAccessible(true);

                // On versions before Lollipop the state comes from the "mount" system service
                // through its binder interface.
                IBinder service = (IBinder) getService.invoke(serviceManager, "mount");
                Class<?> stubClass = Class.forName("android.os.storage.IMountService$Stub");
                Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
                asInterface.setAccessible(true);

                Object mountService = asInterface.invoke(stubClass, service);
                Class<?> mountServiceClass = Class.forName("android.os.storage.IMountService");
                Method getVolumeState = mountServiceClass.getDeclaredMethod("getVolumeState", String.class);
                getVolumeState.setAccessible(true);

                state = (String) getVolumeState.invoke(mountService, volumePath);
            } catch (Exception e) {

            }
        }

        return state;
    }

    private void addPrimaryPath() {
        // Null, empty and already-listed primary paths are skipped, so a path never appears twice
        // through this step.
        if (primaryPath != null && !"".equalsIgnoreCase(primaryPath) && !paths.contains(primaryPath)) {
            paths.add(0, primaryPath);
        }
    }

    private void updatePrimaryPath() {
        File dir = Environment.getExternalStorageDirectory();
        primaryPath = dir.getAbsolutePath();
    }

}
