/*
 * TransportFileBean that adds a path and an untyped info object to the inherited fields.
 */
package com.dorrorex.model;

public final class FileInfoBean extends TransportFileBean {
    public String path;
    public Object info;
}
