package com.ai.vshare.function.clean.model;

import com.dorrorex.junkclean.constant.Categories;

/**
 * Card types of the junk clean screen, in their order on screen. 0 storage, 2 share promotion,
 * the others one junk category each.
 */
public final class CardTypes {
    /**
     * The values index the card string arrays in JunkCardView and set the order of the cards in
     * JunkCardAdapter's TreeMap.
     */
    public static final int STORAGE = 0;
    public static final int CACHE = 1;
    public static final int SHARE = 2;
    public static final int APK = 3;
    public static final int EMPTY_FOLDER = 4;
    public static final int RESIDUAL = 5;
    public static final int USAGE = 6;

    /** The card of a junk category, or -1. */
    public static int fromCategory(int category) {
        // STORAGE and SHARE have no junk category, so they are never returned here.
        switch (category) {
            case Categories.CACHE:
                return CACHE;
            case Categories.APK:
                return APK;
            case Categories.EMPTY_FOLDER:
                return EMPTY_FOLDER;
            case Categories.RESIDUAL:
                return RESIDUAL;
            case Categories.USAGE:
                return USAGE;
            default:
                return -1;
        }
    }

    /** The junk category of a card, or -1. */
    public static int toCategory(int cardType) {
        // Works as the reverse of fromCategory by search. STORAGE, SHARE and unknown card types
        // give -1.
        for (int category : Categories.ALL) {
            if (fromCategory(category) == cardType) return category;
        }
        return -1;
    }
}
