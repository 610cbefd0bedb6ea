/*
 * Base model for a file listed and moved by the transfer code: name, size, path, types, selection
 * and hidden flags, counters and display extras. It is Parcelable through a fixed subset of twelve
 * fields, and Comparable by file name. TransportTask, FileGroup, FileInfoBean and MediaFileBean
 * build on it.
 */
package com.dorrorex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportFileBean implements Parcelable, Comparable {
    public String fileName = null;
    public long fileSize = 0;
    public String filePath = null;
    public int fileType = 0;
    public boolean isSelected = false;
    public boolean isHidden = false;
    public int count = 0;
    public long transferredSize = 0;
    public boolean isEnabled = true;
    public int order = 0;
    public String fileSuffix;
    public double widthHeightRatio = 0.0d;
    public int type;
    public long timestamp;
    /**
     * -1 marks an id not yet assigned; TransportTask.getTaskId fills it lazily.
     */
    public int id = -1;
    public long duration;
    public String sizeText;
    public String tag;
    public String note;
    public String extra;
    public String typeExtra;
    public boolean isDirectory;
    public int mediaStoreId;

    /**
     * Always rebuilds a plain TransportFileBean, so a subclass written to a Parcel comes back as
     * the base type without its own fields.
     */
    public static final Parcelable.Creator<TransportFileBean> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new TransportFileBean(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new TransportFileBean[size];
        }
    };

    /**
     * Names compare in reverse order, ignoring case: this a against other B gives a positive
     * result, so B sorts first. A null argument, a null name on either side or a hidden bean on
     * either side returns 1, ranking this bean after the other.
     */
    @Override
    public int compareTo(Object other) {
        TransportFileBean fileBean = (TransportFileBean) other;
        if (fileBean == null) {
            return 1;
        }
        if (fileBean.fileName == null || this.fileName == null || this.isHidden || fileBean.isHidden) {
            return 1;
        }
        return fileBean.fileName.compareToIgnoreCase(this.fileName);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so the two must change together. Fields
     * outside the twelve keep their declared defaults; for example, id comes back as -1 and
     * widthHeightRatio as 0.
     */
    protected TransportFileBean(Parcel parcel) {
        this.isEnabled = true;
        this.order = 0;
        this.widthHeightRatio = 0.0d;
        this.type = parcel.readInt();
        this.fileName = parcel.readString();
        this.fileSize = parcel.readLong();
        this.fileSuffix = parcel.readString();
        this.filePath = parcel.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false.
        this.isSelected = parcel.readByte() != 0;
        this.isHidden = parcel.readByte() != 0;
        this.fileType = parcel.readInt();
        this.count = parcel.readInt();
        this.transferredSize = parcel.readLong();
        this.isEnabled = parcel.readByte() != 0;
        this.order = parcel.readInt();
    }

    /**
     * A null path throws here instead of being hashed.
     */
    public final int hashCodeOfPath() {
        if (this.filePath == null) {
            throw new NullPointerException("TransportFileBean filePath can not be null");
        }
        return this.filePath.hashCode();
    }

    public TransportFileBean() {
        this.isEnabled = true;
        this.order = 0;
        this.widthHeightRatio = 0.0d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.type);
        parcel.writeString(this.fileName);
        parcel.writeLong(this.fileSize);
        parcel.writeString(this.fileSuffix);
        parcel.writeString(this.filePath);
        parcel.writeByte((byte) (this.isSelected ? 1 : 0));
        parcel.writeByte((byte) (this.isHidden ? 1 : 0));
        parcel.writeInt(this.fileType);
        parcel.writeInt(this.count);
        parcel.writeLong(this.transferredSize);
        parcel.writeByte((byte) (this.isEnabled ? 1 : 0));
        parcel.writeInt(this.order);
    }
}
