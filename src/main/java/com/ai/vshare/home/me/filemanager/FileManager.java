/*
 * Keeps one shared catalogue of scanned files, split into apps, videos, audios and documents, with
 * a byte total for each group, and also holds the user's current selection. A file scanner reports
 * batches to appScanCallback. That callback sorts non-APK files by suffix on the calling thread,
 * then gathers APKs on a worker thread, swaps them into apps under the FileManager.class lock, and
 * notifies scan listeners on the main thread. fileScanCallback rebuilds apps alone from its own
 * scan and tells only singleListener when done. Selection is keyed by path hash, and every change
 * is announced to change listeners.
 */
package com.ai.vshare.home.me.filemanager;

import android.os.Environment;

import com.ai.vshare.events.listener.ResultCallback;
import com.pp.fcscanner.FileScanner;
import com.pp.fcscanner.ScannerCallback;
import com.pp.fcscanner.model.FCDirectory;
import com.pp.fcscanner.model.FCFile;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.listener.StartListener;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.model.MediaFileBean;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class FileManager {
    /**
     * Called only by fileScanCallback when its scan completes, and only if it is non-null.
     */
    public ResultCallback singleListener;
    /**
     * Each listener is called with null by appScanCallback when the scan completes and again after
     * each APK pass; addScanListener keeps duplicates out.
     */
    public List<ResultCallback> scanListeners;
    public FileManager() {
        this.scanListeners = new ArrayList<>();
        this.apps = new ArrayList<>();
        this.audios = new ArrayList<>();
        this.docs = new ArrayList<>();
        this.videos = new ArrayList<>();
        this.scannedFiles = new ArrayList<>();
        this.scanCompleted = false;
        this.changeListeners = new ArrayList<>();
        this.selectedSize = 0L;
        this.selectedItems = new LinkedHashMap<>();
        this.pendingApps = new ArrayList<>();
        // Suffixes include the leading dot and are matched with List.contains, which uses
        // String.equals, so the match is case-sensitive against FCFile.getSuffix().
        this.imageSuffixes = Arrays.asList(".bmp", ".gif", ".jpeg", ".jpg", ".png", ".svg", ".webp");
        this.videoSuffixes = Arrays.asList(".3gp", ".avi", ".mpeg", ".mp4", ".mov", ".rmvb", ".mkv", ".flv", ".wmv", ".3gpp", ".webm", ".mpg");
        this.audioSuffixes = Arrays.asList(".m4a", ".amr", ".aac", ".ogg", ".wav", ".wma", ".mp3", ".flac", ".3ga", ".mid");
        this.appScanCallback = new ScannerCallback() {
            @Override
            public final void onFileFound(FileScanner scanner, List<FCFile> files) {
                openFile(scanner, files);
            }

            @Override
            public final void onScanStopped(FileScanner scanner) {
            }

            @Override
            public final void onDirFound(FileScanner scanner, List<FCDirectory> dirs) {
            }

            @Override
            public final void onScanCompleted(FileScanner scanner) {
                // The flag is set before listeners run, so a fragment whose view is built later
                // can read it in onViewReady and fill its list at once.
                scanCompleted = true;
                if (scanListeners != null) {
                    for (ResultCallback listener : scanListeners) {
                        listener.accept(null);
                    }
                }
            }

            @Override 
            public final void onScannerUnavail(FileScanner scanner) {
            }

            private void openFile(FileScanner scanner, List<FCFile> files) {
                // The lock is held only while this thread walks the list. The APK runnable below
                // runs after the lock is released and takes the lock again for its writes to
                // apps, pendingApps and apkSize.
                synchronized (FileManager.class) {
                    // The latest batch replaces the field, and the APK runnable below reads the
                    // field rather than the local, so it works on whatever batch is current when
                    // it runs.
                    scannedFiles = files;
                    try {
                        synchronized (FileManager.class) {
                            // Each list is cleared together with its total, so repeated batches
                            // start from zero instead of adding to the old counts.
                            FileManager.this.audios.clear();
                            FileManager.this.audioSize = 0L;
                        }
                        synchronized (FileManager.class) {
                            FileManager.this.docs.clear();
                            FileManager.this.docSize = 0L;
                        }
                        synchronized (FileManager.class) {
                            FileManager.this.videos.clear();
                            FileManager.this.videoSize = 0L;
                        }
                        for (FCFile file : FileManager.this.scannedFiles) {
                            // APKs are skipped here and handled by the worker runnable; any suffix
                            // that is neither video nor audio, images included, goes to docs.
                            if (!".apk".equals(file.getSuffix())) {
                                if (FileManager.this.videoSuffixes.contains(file.getSuffix())) {
                                    File _file = new File(file.getPath());
                                    // Files the scanner reports with size zero, or that no longer
                                    // exist on disk, are left out of both the list and the total.
                                    if (_file.exists() && file.getSize() > 0) {
                                        TransportFileBean videoInfo = new TransportFileBean();
                                        videoInfo.filePath = _file.getAbsolutePath();
                                        // The id is the current time plus a random long, cut to an
                                        // int, so it does not depend on the path; the selection
                                        // map is keyed by hashCodeOfPath instead.
                                        videoInfo.id = (int) (System.currentTimeMillis() + new Random().nextLong());
                                        videoInfo.fileName = FileUtils.stripExtension(_file.getName());
                                        videoInfo.fileSize = _file.length();
                                        videoInfo.sizeText = FileUtils.formatSize(videoInfo.fileSize);
                                        // Video entries get type 2; audio entries below get type
                                        // 1.
                                        videoInfo.type = 2;
                                    
                                        FileManager.this.videos.add(videoInfo);
                                        // The running total adds the scanner's reported size,
                                        // while the entry's fileSize, which the remove methods
                                        // subtract, comes from File.length().
                                        FileManager.this.videoSize += file.getSize();
                                    }
                                } else if (FileManager.this.audioSuffixes.contains(file.getSuffix())) {
                                    File _file = new File(file.getPath());
                                    if (_file.exists() && file.getSize() > 0) {
                                        TransportFileBean audioInfo = new TransportFileBean();
                                        audioInfo.filePath = _file.getAbsolutePath();
                                        audioInfo.id = (int) (System.currentTimeMillis() + new Random().nextLong());
                                        audioInfo.fileName = FileUtils.stripExtension(_file.getName());
                                        audioInfo.fileSize = _file.length();
                                        audioInfo.sizeText = FileUtils.formatSize(audioInfo.fileSize);
                                        audioInfo.type = 1;
                                        
                                        FileManager.this.audios.add(audioInfo);
                                        FileManager.this.audioSize += file.getSize();
                                    }
                                } else {
                                    File docFile = new File(file.getPath());
                                    if (docFile.exists() && file.getSize() > 0L) {
                                        FileUtils.addFileItem(docFile, FileManager.this.docs);
                                        FileManager.this.docSize += file.getSize();
                                    }
                                }
                            }
                        }
                        // pendingApps is emptied before the worker starts, so the worker builds a
                        // fresh list from this batch.
                        FileManager.this.pendingApps.clear();
                        // APKs are collected on a worker thread, skipping the share folder
                        ThreadUtils.runOnWorkThread(new Runnable() {
                            @Override
                            public final void run() {
                              synchronized (FileManager.class) {
                                FileManager.this.apkSize = 0L;
                                for (FCFile f : FileManager.this.scannedFiles) {
                                    if (".apk".equals(f.getSuffix())) {
                                        // contains matches the relative shareDir path anywhere
                                        // inside the absolute path, so APKs under any folder
                                        // ending in that path are left out.
                                        if (!f.getPath().contains(shareDir)) {
                                            File apkFile = new File(f.getPath());
                                            if (apkFile.exists() && f.getSize() > 0L) {
                                                // apkSize only grows for files that addApkItem
                                                // accepts, that is, when it returns true.
                                                if (FileUtils.addApkItem(apkFile, FileManager.this.pendingApps)) {
                                                    FileManager.this.apkSize += f.getSize();
                                                }
                                            }
                                        }
                                    }
                                }
                                // apps is replaced in one step under the lock from the finished
                                // pendingApps, so code that holds the lock never sees a half-built
                                // apps list.
                                FileManager.this.apps.clear();
                                FileManager.this.apps.addAll(FileManager.this.pendingApps);
                                FileManager.this.pendingApps.clear();
                                FileManager.this.sortApps();
                              }
                                // Listeners are posted to the main thread after the lock is
                                // released, so they can read apps and update views.
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (ResultCallback listener : scanListeners) {
                                            listener.accept(null);
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        };
        // Each reported batch rebuilds apps directly on the calling thread; apkSize is not updated
        // here, and scanListeners are not notified.
        this.fileScanCallback = new ScannerCallback() {
            @Override
            public final void onFileFound(FileScanner scanner, List<FCFile> files) {
                openFile(scanner, files);
            }

            @Override
            public final void onScanStopped(FileScanner scanner) {}

            @Override
            public final void onDirFound(FileScanner scanner, List<FCDirectory> dirs) {}

            @Override
            public final void onScanCompleted(FileScanner callback) {
                if (singleListener != null) {
                    singleListener.accept(null);
                }
            }

            @Override
            public final void onScannerUnavail(FileScanner callback) {}

            private void openFile(FileScanner callback, List<FCFile> files) {
                synchronized (FileManager.class) {
                    try {
                        apps.clear();
                        for (FCFile file : files) {
                            // No suffix is checked in this callback: each file outside shareDir
                            // that exists and has a non-zero size goes to addApkItem.
                            if (!file.getPath().contains(shareDir)) {
                                File apkFile = new File(file.getPath());
                                if (apkFile.exists() && file.getSize() > 0L) {
                                    FileUtils.addApkItem(apkFile, apps);
                                }
                            }
                        }
                        sortApps();
                    } catch (Exception e) {}
                }
            }
        };
    }
    
    /**
     * The holder class is loaded on first use, so the single instance is made at the first call,
     * and the JVM makes that class setup thread-safe.
     */
    public static FileManager getInstance() {
        return SingletonHolder.instance;
    }
    
    public final void addScanListener(ResultCallback listener) {
        // A listener that is already registered is not added again, so it is not called twice per
        // event.
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }
    
    public final void removeScanListener(ResultCallback listener) {
        if (scanListeners.contains(listener)) {
            scanListeners.remove(listener);
        }
    }
    
    /**
     * The entry is removed and its fileSize subtracted under the same lock the scan callbacks use;
     * the total is reduced even if the item was not in the list.
     */
    public final void removeApp(TransportFileBean app) {
        synchronized (FileManager.class) {
            apps.remove(app);
            apkSize -= app.fileSize;
        }
    }
    
    public final void removeAudio(TransportFileBean audio) {
        synchronized (FileManager.class) {
            audios.remove(audio);
            audioSize -= audio.fileSize;
        }
    }
    
    public final void removeVideo(TransportFileBean video) {
        synchronized (FileManager.class) {
            videos.remove(video);
            videoSize -= video.fileSize;
        }
    }
    
    public final void removeDoc(TransportFileBean doc) {
        synchronized (FileManager.class) {
            docs.remove(doc);
            docSize -= doc.fileSize;
        }
    }
    
    public FileScanner mediaScanner;
    public FileScanner apkScanner;
    /**
     * A path relative to the Downloads directory name, used only as a substring to leave shared
     * APKs out of apps.
     */
    final static String shareDir = Environment.DIRECTORY_DOWNLOADS + File.separator + "share_app" + File.separator + "UC+Share";
    public List<FileInfoBean> apps;
    public long apkSize;
    public List<TransportFileBean> audios;
    public long audioSize;
    public List<MediaFileBean> docs;
    public long docSize;
    public List<TransportFileBean> videos;
    public long videoSize;
    public List<FCFile> scannedFiles;
    public boolean scanCompleted;
    /**
     * Unlike scanListeners, this list allows duplicates, so a listener added twice is called
     * twice.
     */
    private ArrayList<StartListener> changeListeners;
    public long selectedSize;
    /**
     * Keyed by hashCodeOfPath; insertion order is kept, so getSelectedList returns items in the
     * order they were selected.
     */
    public LinkedHashMap<Integer, TransportFileBean> selectedItems;
    public List<FileInfoBean> pendingApps;
    public List<String> imageSuffixes;
    public List<String> videoSuffixes;
    public List<String> audioSuffixes;
    public ScannerCallback appScanCallback;
    public ScannerCallback fileScanCallback;
    
    private static final class SingletonHolder {
        private static FileManager instance = new FileManager();
    }
    
    /**
     * Sorts by fileName in ascending order with String.compareTo, which is case-sensitive; both
     * callers run it while holding the FileManager.class lock.
     */
    final void sortApps() {
        Collections.sort(apps, new Comparator<FileInfoBean>() {
            @Override
            public final int compare(FileInfoBean app1, FileInfoBean app2) {
                return app1.fileName.compareTo(app2.fileName);
            }
        });
    }
    
    private void notifyChangeListeners() {
        for (StartListener listener : changeListeners) {
            listener.onStart2();
        }
    }
    
    public final void addChangeListener(StartListener l) {
        changeListeners.add(l);
    }
    
    public final void removeChangeListener(StartListener l) {
        changeListeners.remove(l);
    }
    
    /**
     * Builds a new list, so callers can change it without touching selectedItems.
     */
    public final List<TransportFileBean> getSelectedList() {
        ArrayList<TransportFileBean> list = new ArrayList<>();
        for (TransportFileBean item : selectedItems.values()) {
            list.add(item);
        }
        return list;
    }
    
    /**
     * Listeners are notified even when the selection was already empty.
     */
    public final void clearSelected() {
        selectedItems.clear();
        selectedSize = 0L;
        notifyChangeListeners();
    }
    
    /**
     * A path that is already selected is ignored, so each path is counted once; adding a 10-byte
     * item twice leaves selectedSize at 10 and notifies only once.
     */
    public final void addSelected(TransportFileBean item) {
        if (!selectedItems.containsKey(item.hashCodeOfPath())) {
            selectedItems.put(item.hashCodeOfPath(), item);
            selectedSize += item.fileSize;
            notifyChangeListeners();
        }
    }
    
    /**
     * Nothing happens, and no notification is sent, when the path is not selected.
     */
    public final void removeSelected(TransportFileBean item) {
        if (selectedItems.containsKey(item.hashCodeOfPath())) {
            selectedItems.remove(Integer.valueOf(item.hashCodeOfPath()));
            selectedSize -= item.fileSize;
            notifyChangeListeners();
        }
    }
    
    public final boolean isSelected(TransportFileBean item) {
        return selectedItems.containsKey(item.hashCodeOfPath());
    }
}
