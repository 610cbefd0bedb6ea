/*
 * TransportFileBean that groups other beans in a mutable list, empty at creation.
 */
package com.dorrorex.model;

import java.util.ArrayList;
import java.util.List;

public final class FileGroup extends TransportFileBean {
    public List<TransportFileBean> files = new ArrayList<>();
}
