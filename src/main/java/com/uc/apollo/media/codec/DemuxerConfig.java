/*
 * Holds the description of a demuxed media source: an optional audio track config, an optional
 * video track config, a duration, an update flag and a codec version. Instances are built in one
 * of two ways: the create methods read the fields of another object by name through ReflectUtil,
 * or the protected constructors read them from a Parcel. DemuxerConfig.writeToParcel writes its
 * own scalars, then each nested config behind a presence byte, and the Parcel constructor must
 * read back that same sequence. Callers query audioEnable, videoEnable, getDuration and the size
 * getters, and toUri builds a blob URI from the configs' hash codes and the raw duration.
 */
package com.uc.apollo.media.codec;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.uc.apollo.annotation.KeepForRuntime;
import com.uc.apollo.annotation.KeepForSdk;
import com.uc.apollo.util.ByteArrayFormat;
import com.uc.apollo.util.ReflectUtil;
import com.uc.apollo.util.TimeFormat;

@KeepForRuntime
public final class DemuxerConfig implements Parcelable {
    public static final Parcelable.Creator<DemuxerConfig> CREATOR = new DemuxerConfigCreator();
    @KeepForSdk
    public static final class AudioConfig implements Parcelable {
        public static final Parcelable.Creator<AudioConfig> CREATOR = new AudioConfigCreator();
        public final byte[] mAudioCodecDelayNs;
        public final int mAudioCodec;
        public final byte[] mAudioSeekPrerollNs;
        public final int mChannels;
        public final byte[] mExtraData;
        public final boolean mIsEncrypted;
        public final int mSamplingRate;

        public AudioConfig(int audioCodec, int channels, int samplingRate, boolean isEncrypted, byte[] extraData, byte[] audioCodecDelayNs, byte[] audioSeekPrerollNs) {
            this.mAudioCodec = audioCodec;
            this.mChannels = channels;
            this.mSamplingRate = samplingRate;
            this.mIsEncrypted = isEncrypted;
            this.mExtraData = extraData;
            this.mAudioCodecDelayNs = audioCodecDelayNs;
            this.mAudioSeekPrerollNs = audioSeekPrerollNs;
        }


        /**
         * Reads fields in exactly the order writeToParcel writes them; any change to one side must
         * be mirrored in the other or every later field in the parcel shifts.
         */
        protected AudioConfig(Parcel in) {
            this.mAudioCodec = in.readInt();
            this.mChannels = in.readInt();
            this.mSamplingRate = in.readInt();
            // The flag travels as one byte, 1 for true and 0 for false, so any nonzero byte reads
            // as true.
            this.mIsEncrypted = in.readByte() != 0;
            this.mExtraData = in.createByteArray();
            this.mAudioCodecDelayNs = in.createByteArray();
            this.mAudioSeekPrerollNs = in.createByteArray();
        }

        /**
         * Returns true unconditionally, so audioEnable in the outer class reduces to a null check
         * on the audio config.
         */
        public final boolean valid() {
            return true;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mAudioCodec);
            dest.writeInt(mChannels);
            dest.writeInt(mSamplingRate);
            dest.writeByte((byte) (mIsEncrypted ? 1 : 0));
            dest.writeByteArray(mExtraData);
            dest.writeByteArray(mAudioCodecDelayNs);
            dest.writeByteArray(mAudioSeekPrerollNs);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * Copies same-named fields from an arbitrary object via ReflectUtil, passing 0, false or
         * null as the fallback for each; a null source yields null rather than an empty config.
         */
        public static AudioConfig create(Object audioConfig) {
            return audioConfig == null ? null : new AudioConfig(
                    ReflectUtil.getValue(Integer.TYPE, audioConfig, "mAudioCodec", Integer.valueOf(0)).intValue(),
                    ReflectUtil.getValue(Integer.TYPE, audioConfig, "mChannels", Integer.valueOf(0)).intValue(),
                    ReflectUtil.getValue(Integer.TYPE, audioConfig, "mSamplingRate", Integer.valueOf(0)).intValue(),
                    ReflectUtil.getValue(Boolean.TYPE, audioConfig, "mIsEncrypted", Boolean.valueOf(false)).booleanValue(),
                    ReflectUtil.getValue(byte[].class, audioConfig, "mExtraData", null),
                    ReflectUtil.getValue(byte[].class, audioConfig, "mAudioCodecDelayNs", null),
                    ReflectUtil.getValue(byte[].class, audioConfig, "mAudioSeekPrerollNs", null));
        }

        @Override
        public final String toString() {
            // Null or zero-length arrays print as "null"; non-empty ones go through
            // ByteArrayFormat.
            return new StringBuilder().append("AudioConfig: {").append("audioCodec: ").append(mAudioCodec).append(", ").append("channels: ").append(mChannels).append(", ").append("samplingRate: ").append(mSamplingRate).append(", ").append("isEncrypted: ").append(mIsEncrypted).append(", ").append("mExtraData: ").append(mExtraData != null && mExtraData.length != 0 ? ByteArrayFormat.format(mExtraData) : "null").append(", ").append("mAudioCodecDelayNs: ").append(mAudioCodecDelayNs != null && mAudioCodecDelayNs.length != 0 ? ByteArrayFormat.format(mAudioCodecDelayNs) : "null").append(", ").append("mAudioSeekPrerollNs: ").append(mAudioSeekPrerollNs != null && mAudioSeekPrerollNs.length != 0 ? ByteArrayFormat.format(mAudioSeekPrerollNs) : "null").append(", ").append("}").toString();
        }
    }

    @KeepForSdk
    public static final class VideoConfig implements Parcelable {
        public static final Parcelable.Creator<VideoConfig> CREATOR = new VideoConfigCreator();
        public final byte[] mExtraData;
        public final int mHeight;
        public final boolean mIsEncrypted;
        public final int mVideoCodec;
        public final int mWidth;

        public VideoConfig(int videoCodec, int width, int height, boolean isEncrypted, byte[] extraData) {
            this.mVideoCodec = videoCodec;
            this.mWidth = width;
            this.mHeight = height;
            this.mIsEncrypted = isEncrypted;
            this.mExtraData = extraData;
        }
        /**
         * Reads codec, width, height, the encryption byte and the extra data in the same order as
         * writeToParcel. A null extra data array stays null.
         */
        protected VideoConfig(Parcel in) {
            this.mVideoCodec = in.readInt();
            this.mWidth = in.readInt();
            this.mHeight = in.readInt();
            this.mIsEncrypted = (in.readByte() != 0);
            this.mExtraData = in.createByteArray();
        }

        public final boolean valid() {
            return true;
        }


        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mVideoCodec);
            dest.writeInt(mWidth);
            dest.writeInt(mHeight);
            dest.writeByte((byte) (mIsEncrypted ? 1 : 0));
            dest.writeByteArray(mExtraData);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * Same reflective copy as AudioConfig.create, with 0, false and null as the fallbacks.
         */
        public static VideoConfig create(Object videoConfig) {
            return videoConfig == null ? null : new VideoConfig(
                    ReflectUtil.getValue(Integer.TYPE, videoConfig, "mVideoCodec", Integer.valueOf(0)).intValue(),
                    ReflectUtil.getValue(Integer.TYPE, videoConfig, "mWidth", Integer.valueOf(0)).intValue(),
                    ReflectUtil.getValue(Integer.TYPE, videoConfig, "mHeight", Integer.valueOf(0)).intValue(),
                    ReflectUtil.getValue(Boolean.TYPE, videoConfig, "mIsEncrypted", Boolean.valueOf(false)).booleanValue(),
                    ReflectUtil.getValue(byte[].class, videoConfig, "mExtraData", null));
        }

        @Override
        public final String toString() {
            return new StringBuilder().append("VideoConfig: {").append("videoCodec: ").append(mVideoCodec).append(", ").append("width: ").append(mWidth).append(", ").append("height: ").append(mHeight).append(", ").append("isEncrypted: ").append(mIsEncrypted).append(", ").append("mExtraData: ").append(mExtraData != null && mExtraData.length != 0 ? ByteArrayFormat.format(mExtraData) : "null").append("}").toString();
        }

    }

    /**
     * Raw duration as written to and read from the parcel; getDuration divides it by 1000, while
     * toUri embeds it unchanged.
     */
    public long mDurationMicroseconds;
    public AudioConfig mAudioConfig;
    public VideoConfig mVideoConfig;
    /**
     * Travels through the parcel as an int, and only the value 1 reads back as true.
     */
    public boolean mIsUpdate;
    public int mCodecVersion;

    public final boolean audioEnable() {
        return mAudioConfig != null && mAudioConfig.valid();
    }

    public final boolean videoEnable() {
        return mVideoConfig != null && mVideoConfig.valid();
    }

    /**
     * A positive duration is divided by 1000 and cast to int, so 5,000,000 gives 5000; zero or a
     * negative value gives -1.
     */
    public final int getDuration() {
        return mDurationMicroseconds > 0 ? ((int) (mDurationMicroseconds / 1000)) :
               mDurationMicroseconds <= 0 ? -1 : Integer.MIN_VALUE;
    }

    /**
     * Falls back to 2 when there is no video config or its width is zero or negative;
     * getVideoHeight below uses the same rule.
     */
    public final int getVideoWidth() {
        return (mVideoConfig != null && mVideoConfig.mWidth > 0) ? mVideoConfig.mWidth : 2;
    }

    public final int getVideoHeight() {
        return (mVideoConfig != null && mVideoConfig.mHeight > 0) ? mVideoConfig.mHeight : 2;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Order is duration, update flag, codec version, then audio and video, each preceded by a
        // presence byte; the Parcel constructor depends on this exact layout.
        dest.writeLong(mDurationMicroseconds);
        dest.writeInt((mIsUpdate ? 1 : 0));
        dest.writeInt(mCodecVersion);
        // The byte 1 marks that a nested config follows; 0 means none was written and the reader
        // must not try to read one.
        if (mAudioConfig != null) {
            dest.writeByte((byte) 1);
            mAudioConfig.writeToParcel(dest, flags);
        } else
            dest.writeByte((byte) 0);
        if (mVideoConfig != null) {
            dest.writeByte((byte) 1);
            mVideoConfig.writeToParcel(dest, flags);
        } else
            dest.writeByte((byte) 0);
    }

    protected DemuxerConfig(Parcel in) {
        this.mDurationMicroseconds = in.readLong();
        this.mIsUpdate = in.readInt() == 1;
        this.mCodecVersion = in.readInt();
        // A nested config is read only when its presence byte equals 1; otherwise the field stays
        // null.
        if (in.readByte() == 1)
            mAudioConfig = new AudioConfig(in);
        if (in.readByte() == 1)
            mVideoConfig = new VideoConfig(in);
    }

    /**
     * Accepts the raw audio and video source objects and converts each with its create method, so
     * a null source leaves that track unset.
     */
    public DemuxerConfig(Object object, Object object2, long duration, boolean update, int codecVersion) {
        this(AudioConfig.create(object), VideoConfig.create(object2), duration, update, codecVersion);
    }

    public DemuxerConfig(AudioConfig ac, VideoConfig vc, long duration, boolean update, int codecVersion) {
        this.mAudioConfig = ac;
        this.mVideoConfig = vc;
        this.mDurationMicroseconds = duration;
        this.mIsUpdate = update;
        this.mCodecVersion = codecVersion;
    }

    /**
     * Reads the nested configs as plain Objects and hands them to the Object constructor for
     * conversion. The duration comes from a field named mDuration, with 0 as its fallback.
     */
    public static DemuxerConfig create(Object config) {
        return config == null ? null : new DemuxerConfig(
                ReflectUtil.getValue(Object.class, config, "mAudioConfig", null),
                ReflectUtil.getValue(Object.class, config, "mVideoConfig", null),
                ReflectUtil.getValue(Long.TYPE, config, "mDuration", Long.valueOf(0l)).longValue(),
                ReflectUtil.getValue(Boolean.TYPE, config, "mIsUpdate", Boolean.valueOf(false)).booleanValue(),
                ReflectUtil.getValue(Integer.TYPE, config, "mCodecVersion", Integer.valueOf(0)).intValue());
    }

    public final Uri toUri() {
        return Uri.parse(new StringBuilder().append("blob://").append(mAudioConfig == null ? "" : mAudioConfig.hashCode()).append("-").append(mVideoConfig == null ? "" : Integer.valueOf(mVideoConfig.hashCode())).append("/").append("?duration=").append(mDurationMicroseconds).toString());
    }

    @Override
    public final String toString() {
        // Each present config is followed by a comma and a missing one is omitted. The duration is
        // shown through getDuration, so a non-positive value is formatted as -1.
        return new StringBuilder().append("DemuxerConfig: {").append(mAudioConfig == null ? "" : new StringBuilder().append(mAudioConfig.toString()).append(", ").toString()).append(mVideoConfig == null ? "" : new StringBuilder().append(mVideoConfig.toString()).append(", ").toString()).append("duration: ").append(TimeFormat.formatMillis(getDuration())).append(", isUpdate: ").append(mIsUpdate).append(", codecVersion: ").append(mCodecVersion).append("}").toString();
    }


}
