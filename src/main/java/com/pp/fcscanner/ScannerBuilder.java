/*
 * Collects scan settings, then builds a NativeFileScanner carrying the callback and a new
 * ScanConfig filled from them.
 */
package com.pp.fcscanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScannerBuilder {
    private List<String> mSuffixs;
    private int mMaxDepth;
    private String mRootDir;
    private ScannerCallback mCallback;

    public ScannerBuilder() {
        mSuffixs = new ArrayList<String>();
        mMaxDepth = -1;
    }

    public ScannerBuilder addSuffix(String suffix) {
        // Duplicates are kept here; ScanConfig.addSuffix drops them when build copies the list.
        mSuffixs.add(suffix);
        return this;
    }

    public ScannerBuilder setMaxDepth(int mMaxDepth) {
        this.mMaxDepth = mMaxDepth;
        return this;
    }

    public ScannerBuilder setRootDir(String mRootDir) {
        this.mRootDir = mRootDir;
        return this;
    }

    public ScannerBuilder setCallback(ScannerCallback mCallback) {
        this.mCallback = mCallback;
        return this;
    }

    public FileScanner build() {
        // Constructing the scanner here means build must run on a thread with a Looper, because
        // the scanner's handler binds to it.
        NativeFileScanner NativeFileScanner = new NativeFileScanner();
        NativeFileScanner.setCallback(this.mCallback);
        ScanConfig config = new ScanConfig();
        config.setScanRootDir(mRootDir);
        // A non-positive depth becomes 8, for example setMaxDepth(0) gives 8. The 8 is written
        // back to the builder, so later builds also use it.
        if(mMaxDepth <= 0) {
            mMaxDepth = 8;
        }
        config.setMaxDepth(mMaxDepth);

        Iterator<String> iterator = this.mSuffixs.iterator();

        while(iterator.hasNext()) {
            String suffix = iterator.next();
            config.addSuffix(suffix);
        }

        NativeFileScanner.setConfig(config);
        return NativeFileScanner;
    }
}
