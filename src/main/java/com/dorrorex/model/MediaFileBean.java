/*
 * TransportFileBean with an optional media id and thumbnail, both null until set.
 */
package com.dorrorex.model;

public final class MediaFileBean extends TransportFileBean {
    public Long mediaId = null;
    public String thumbnail = null;
}
