/*
 * Holds scan parameters with chainable setters: suffixes without duplicates, a positive depth
 * limit (-1 while unset), the root directory, and a start time the scanner stamps.
 */
package com.pp.fcscanner;

import java.util.ArrayList;
import java.util.List;

public class ScanConfig {

    public List<String> mSuffixs;
    public int mMaxDepth;
    public String rootDir;
    public long mStartTime;

    public ScanConfig() {
        this.mSuffixs = new ArrayList<String>();
        this.mMaxDepth = -1;
        this.rootDir = null;
        this.mStartTime = 0L;
    }

    public ScanConfig addSuffix(String suffix) {
        if(!mSuffixs.contains(suffix)) {
            mSuffixs.add(suffix);
        }
        return this;
    }

    public ScanConfig setMaxDepth(int mMaxDepth) {
        // Zero or negative values are ignored, so the depth keeps its previous value.
        if(mMaxDepth > 0) {
            this.mMaxDepth = mMaxDepth;
        }
        return this;
    }

    public ScanConfig setScanRootDir(String rootDir) {
        this.rootDir = rootDir;
        return this;
    }
}
