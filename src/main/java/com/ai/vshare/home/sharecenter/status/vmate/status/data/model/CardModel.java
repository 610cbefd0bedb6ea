package com.ai.vshare.home.sharecenter.status.vmate.status.data.model;

/**
 * One status video of the feed, as the feed server lists it, with what this device learnt while
 * playing it.
 */
public class CardModel {
    public static final int TYPE_VIDEO = 0;

    /**
     * statusFlag and statusValue are never filled from the feed, so each new card starts at false
     * and 0.
     */
    public int cardType = TYPE_VIDEO;
    public String id;
    public String title;
    public String videoUrl;
    public String md5;
    public long size;
    /** True once the video was played to its end. */
    public boolean statusFlag;
    /** How many times the video was started. */
    public int statusValue;
}
