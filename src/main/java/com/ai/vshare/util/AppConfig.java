package com.ai.vshare.util;

import java.util.Arrays;
import java.util.List;

public final class AppConfig {
    /**
     * Arrays.asList is fixed-size; add or remove throws UnsupportedOperationException.
     */
    public static final List<String> LANGUAGES = Arrays.asList("English", "Bahasa Indonesia");

    /**
     * Mutable statics shared by the whole process; linkType starts as "nor". appLanguage is the
     * language name VShareApplication resolves at start.
     */
    public static String source = "";
    public static String linkType = "nor";
    public static String appLanguage = "";
    /** True while a page picks files for sending across several lists (the file browser then stays in edit mode). */
    public static boolean multiSelect;
}
