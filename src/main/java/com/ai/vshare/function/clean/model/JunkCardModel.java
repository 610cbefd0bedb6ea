package com.ai.vshare.function.clean.model;

import com.dorrorex.junkclean.model.JunkCategoryInfo;

/**
 * One card: its type, its state (1: the category is being scanned) and the junk it shows.
 */
public final class JunkCardModel {
    public int type;
    public int cardType;
    public int state;
    /** The scan result handed in. */
    public JunkCategoryInfo categoryInfo;
    /** The result the card shows, taken from categoryInfo by update(). */
    public JunkCategoryInfo junkData;

    /**
     * type and cardType start equal. The adapter keys cards by cardType and picks the layout by
     * type.
     */
    public static JunkCardModel of(int type) {
        JunkCardModel model = new JunkCardModel();
        model.type = type;
        model.cardType = type;
        return model;
    }

    /**
     * Shows the last result handed in and clears the scanning state.
     */
    public void update() {
        junkData = categoryInfo;
        state = 0;
    }
}
