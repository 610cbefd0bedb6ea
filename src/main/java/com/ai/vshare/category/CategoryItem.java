package com.ai.vshare.category;

/**
 * One cell of the category grid: a file category (2 music, 3 videos, 4 pictures, 5 apps), its
 * title and how many files the scan found in it. hasNew marks a category with unseen files.
 */
public class CategoryItem {
    public int type;
    public String name;
    public int count;
    /**
     * Stays false unless a caller sets it; the constructor leaves it alone.
     */
    public boolean hasNew;

    public CategoryItem(int type, String name, int count) {
        this.type = type;
        this.name = name;
        this.count = count;
    }
}
