/*
 * Serializable description of one file in a transfer, which lets SwofManager place a list of them
 * in an Intent extra. The no-argument constructor leaves everything at defaults; the full one
 * requires a path and derives an id when none is given. batchFiles can nest further entries.
 */
package com.dorrorex.model;

import java.io.Serializable;
import java.util.List;

public final class FileInfo implements Serializable {
    public String fileSuffix;
    public String tempPath;
    public int id;
    public int flag;
    public long fileSize;
    public int state;
    public double progress;
    public long offset;
    public long bytesSent;
    public String fileName;
    public String sessionId;
    public String filePath;
    public int fileType;
    public String utdid;

    public List<FileInfo> batchFiles;
    public int linkState;
    public String tag;
    public String note;
    public int resumeState;
    public double widthHeightRatio;
    public long duration;
    public String extra;
    public int thumbnailId;

    public FileInfo() {
        this.flag = 0;
    }

    /**
     * A null filePath throws before any field is set. An id of 0 is replaced by
     * filePath.hashCode(), so two entries built this way for the same path share an id.
     */
    public FileInfo(String srcName, String filePath, String sessionId, int type, String utdid, int id) {
        this.flag = 0;
        if (filePath == null) {
            throw new NullPointerException("TransportFileBean params can not be null");
        }
        this.id = id == 0 ? filePath.hashCode() : id;
        this.fileName = srcName;
        this.filePath = filePath;
        this.sessionId = sessionId;
        this.fileType = type;
        this.utdid = utdid;
    }

    @Override
    public final String toString() {
        return " offset:" + this.offset +
                " fileName:" + this.fileName +
                " filePath:" + this.filePath +
                " fileSuffix:" + this.fileSuffix +
                " fileSize:" + this.fileSize +
                " tempPath:" + this.tempPath;
    }
}
