/*
 * Scans a directory tree through a native library and reports the results to a ScannerCallback.
 * scan and stopScan only post messages to UIHandler. That handler is bound to the Looper of the
 * thread that constructs the scanner, so only that thread changes mScanState. A scan request
 * accepted while idle sets SCANNING and runs realScan on a shared pool thread. realScan registers
 * a native handle on first use, calls nativeScan, reports found files and directories from the
 * pool thread, and then posts a completion message. Stopping tells the native side to stop, zeroes
 * the handle so the next scan registers again, and resets the state.
 */
package com.pp.fcscanner;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pp.fcscanner.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫描文件的Scanner。
 * 通过内部类UIHandler在主线程上切换扫描状态并分发回调
 */
public class NativeFileScanner implements FileScanner {

    static {
        // Loaded when the class initializes; if the library is absent, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("filescanner");
    }

    /**
     * Static, so all scanners share at most four worker threads; further scans wait in the pool's
     * queue.
     */
    static ExecutorService mExecutor;

    static {
        mExecutor= Executors.newFixedThreadPool(4);
    }

    ScannerCallback mCallback;

    /**
     * Starts as SCAN_COMPLETED so the first scan request is accepted.
     */
    ScanState mScanState = ScanState.SCAN_COMPLETED;

    /**
     * Written on the worker thread in realScan and on the handler thread in stop, hence volatile.
     * Zero means no native scanner is registered.
     */
    volatile int mHandle = 0;

    /**
     * The identity value sent to every native call alongside the handle.
     */
    int hashcode = 0;

    /**
     * Created in a field initializer with no Looper argument, so the constructing thread must
     * already have a Looper.
     */
    private UIHandler mUiHandler = new UIHandler(this);

    private ScanConfig mConfig;

    public NativeFileScanner() {
        this.hashcode = this.hashCode();
    }

    @Override
    public void scan() {
        ScanConfig config = this.getConfig();
        if(config != null) {
            // Dropping any scan request still queued makes repeated scan calls before the handler
            // runs collapse into one. A null config does nothing.
            mUiHandler.removeMessages(UIHandler.MSG_UI_SCAN);
            Message.obtain(mUiHandler, UIHandler.MSG_UI_SCAN, config).sendToTarget();
        }
    }

    public void setConfig(ScanConfig mConfig) {
        this.mConfig = mConfig;
    }

    public ScanConfig getConfig() {
        return this.mConfig;
    }

    public void setCallback(ScannerCallback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public void stopScan() {
        // Pending stop requests are replaced by a single one.
        mUiHandler.removeMessages(UIHandler.MSG_UI_STOP_SCAN);
        mUiHandler.sendEmptyMessage(UIHandler.MSG_UI_STOP_SCAN);
    }


    public void realScan(ScanConfig mConfig) {
        try {
            // Stamps the field's config, which is the same object as the parameter unless
            // setConfig replaced it after scan was posted.
            this.mConfig.mStartTime = System.currentTimeMillis();
            // Returning here posts no completion, so mScanState stays SCANNING and further scan
            // calls are ignored until stopScan resets it. The same holds for the
            // unavailable-scanner path, a null result and any caught exception.
            if (TextUtils.isEmpty(mConfig.rootDir) || mConfig.mSuffixs.size() == 0) {
                return;
            }

            String[] suffixs =  new String[mConfig.mSuffixs.size()];
            suffixs = mConfig.mSuffixs.toArray(suffixs);
            // Registers once; the handle is reused by later scans until a stop sets it back to
            // zero.
            if(mHandle == 0) {
                int temp =registerScanner(hashcode);
                if(temp==0){
                    mUiHandler.removeMessages(UIHandler.MSG_NOTIFY_SCANNER_UNAVAIL);
                    mUiHandler.sendEmptyMessage(UIHandler.MSG_NOTIFY_SCANNER_UNAVAIL);
                    return ;
                }else{
                    mHandle=temp;
                }

            }
            List<String>[] data = nativeScan(mConfig.rootDir
                    , (suffixs.length > 0) ? suffixs : null
                    , mConfig.mMaxDepth
                    , mHandle
                    , hashcode);
            // data[0] holds file entries, and data[1] holds directory entries only when the array
            // has two elements. Both callbacks run on this pool thread, not on the handler's
            // thread.
            if(mCallback != null && data != null && data.length > 0) {
                if(data.length == 2) {
                    mCallback.onDirFound(this, Utils.getDirs(data[1]));
                }
                mCallback.onFileFound(this, Utils.getFiles(data[0]));
            }

            if(data != null) {
                // 扫描完成的回调交给UI线程处理
                mUiHandler.removeMessages(UIHandler.MSG_NOTIFY_SCAN_COMPLETED);
                mUiHandler.sendEmptyMessage(UIHandler.MSG_NOTIFY_SCAN_COMPLETED);
            }
        } catch (SecurityException e) {
            // do nothing
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * @param rootDir   扫描根目录
     * @param suffixs   需要扫描的文件后缀
     * @param maxDepth  层级
     * @param handle    当前扫描实例标记号
     * @param hashcode  当前扫描实例的哈希
     * @return 返回处理后的结果
     */
    public native List<String>[] nativeScan(String rootDir, String[] suffixs, int maxDepth, int handle, int hashcode);

    public native int  registerScanner(int hashcode);

    public native void  clearAllScanners();

    public native void nativeStopScan(int handle, int hashcode);

    /**
     * Holds the scanner weakly, so a queued task does not keep it alive; if the scanner was
     * collected first, the scan is skipped.
     */
    static class ScannerRunnable implements Runnable {

        private ScanConfig mConfig;

        private final WeakReference<NativeFileScanner> ref;

        public ScannerRunnable(NativeFileScanner instance, ScanConfig config) {
            ref = new WeakReference<NativeFileScanner>(instance);
            this.mConfig = config;
        }

        @Override
        public void run() {
            NativeFileScanner instance = ref.get();
            if(instance != null) {
                instance.realScan(mConfig);
            }
        }
    }

    /**
     * Every case reads and writes scanner state on this handler's thread, which serializes state
     * changes with each other.
     */
    static class UIHandler extends Handler {
        public static final int MSG_NOTIFY_SCAN_COMPLETED = 2;
        public static final int MSG_UI_SCAN = 3;
        public static final int MSG_UI_STOP_SCAN = 4;
        public static final int MSG_NOTIFY_SCANNER_UNAVAIL = 5;
        //因为Handle可能会对FilScaner产生引用，所以这里使用了弱引用优化
        private final WeakReference<NativeFileScanner> ref;

        public UIHandler(NativeFileScanner scannerInstance) {
            ref = new WeakReference<NativeFileScanner>(scannerInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            NativeFileScanner scanner = ref.get();
            if(scanner != null) {
                switch (msg.what) {
                    case MSG_NOTIFY_SCANNER_UNAVAIL:
                        if(scanner.mCallback != null) {
                            scanner.mCallback.onScannerUnavail(scanner);
                        }
                        break;
                    case MSG_UI_SCAN:
                        // A scan request that arrives while already SCANNING is dropped, not
                        // queued.
                        if(ScanState.SCANNING != scanner.mScanState && msg.obj != null) {
                            scanner.mScanState = ScanState.SCANNING;
                            mExecutor.execute(new ScannerRunnable(scanner, (ScanConfig)msg.obj));
                        }
                        break;
                    case MSG_UI_STOP_SCAN:
                        // Resets the handle so the next realScan registers a fresh native scanner,
                        // then marks the scan as complete before telling the callback it stopped.
                        scanner.nativeStopScan(scanner.mHandle,scanner.hashcode);
                        scanner.mHandle=0;
                        scanner.mScanState = ScanState.SCAN_COMPLETED;
                        if(scanner.mCallback != null) {
                            scanner.mCallback.onScanStopped(scanner);
                        }

                        break;
                    case MSG_NOTIFY_SCAN_COMPLETED:
                        // A completion that arrives after a stop finds SCAN_COMPLETED and is
                        // dropped, so onScanStopped and onScanCompleted are not both sent for one
                        // scan.
                        if(ScanState.SCANNING == scanner.mScanState) {
                            if(scanner.mCallback != null) {
                                scanner.mCallback.onScanCompleted(scanner);
                            }
                            scanner.mScanState = ScanState.SCAN_COMPLETED;
                        }
                        break;
                }
            }
        }
    }

}
