/*
 * Pairs each custom view's attribute-id array with constants that give the position of every id in
 * that array. A view passes the array when it asks for its styled attributes and then reads each
 * value from the returned TypedArray at the matching constant. The file holds only static data and
 * no logic. The order of ids in each array is the only link to its constants, so the two halves
 * must change together.
 */
package com.ai.vshare;

public final class Styleables {
    /**
     * Nested holder, so callers write Styleables.Styleable.Name; it has only static members and
     * keeps no state.
     */
    public static final class Styleable {
        /**
         * ArrowTextView's array holds only R.attr.model, so its single constant is 0.
         */
        public static final int ArrowTextView_model = 0;
        
        /**
         * Indices 0 to 4 follow the order of the CircleImageView array; civ_border_width is 2
         * because it is the third id, after border_color and border_overlay.
         */
        public static final int CircleImageView_civ_border_color = 0;
        public static final int CircleImageView_civ_border_overlay = 1;
        public static final int CircleImageView_civ_border_width = 2;
        public static final int CircleImageView_civ_circle_background_color = 3;
        public static final int CircleImageView_civ_fill_color = 4;
        
        /**
         * showFade is 1 because it follows filterColor in the ColorFilterImageView array.
         */
        public static final int ColorFilterImageView_filterColor = 0;
        public static final int ColorFilterImageView_showFade = 1;
        
        /**
         * ColorFilterTextView uses the same filterColor attribute as ColorFilterImageView but
         * indexes its own one-element array, so its constant is also 0.
         */
        public static final int ColorFilterTextView_filterColor = 0;
        
        /**
         * DonutProgress spans seventeen positions, 0 to 16, and indices 0 and 1 read two distinct
         * attributes, one with the DonutProgress_ prefix in its name and one without, so they must
         * not be swapped.
         */
        public static final int DonutProgress_DonutProgress_donut_background_color = 0;
        public static final int DonutProgress_donut_background_color = 1;
        public static final int DonutProgress_donut_circle_starting_degree = 2;
        public static final int DonutProgress_donut_finished_color = 3;
        public static final int DonutProgress_donut_finished_stroke_width = 4;
        public static final int DonutProgress_donut_inner_bottom_text = 5;
        public static final int DonutProgress_donut_inner_bottom_text_color = 6;
        public static final int DonutProgress_donut_inner_bottom_text_size = 7;
        /**
         * For example donut_max is 8 because eight ids come before it in the DonutProgress array,
         * from the prefixed background color through donut_inner_bottom_text_size.
         */
        public static final int DonutProgress_donut_max = 8;
        public static final int DonutProgress_donut_prefix_text = 9;
        public static final int DonutProgress_donut_progress = 10;
        public static final int DonutProgress_donut_suffix_text = 11;
        public static final int DonutProgress_donut_text = 12;
        public static final int DonutProgress_donut_text_color = 13;
        public static final int DonutProgress_donut_text_size = 14;
        public static final int DonutProgress_donut_unfinished_color = 15;
        public static final int DonutProgress_donut_unfinished_stroke_width = 16;
        
        /**
         * FontFamilyFont and FontFamily are separate arrays, so each group restarts at 0;
         * fontWeight at 2 is only valid on values read with the FontFamilyFont array.
         */
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        
        /**
         * Six provider attributes, 0 to 5, in the same order as the FontFamily array below.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        
        public static final int HotspotButtonLayout_shadow_x = 0;
        public static final int HotspotButtonLayout_shadow_y = 1;
        
        /**
         * isGravityHorizontal is 2, after the two size attributes at 0 and 1.
         */
        public static final int IconTextView_iconHeight = 0;
        public static final int IconTextView_iconWidth = 1;
        public static final int IconTextView_isGravityHorizontal = 2;
        
        public static final int RingProgressView_progressColor = 0;
        public static final int RingProgressView_ringBgColor = 1;
        public static final int RingProgressView_ringThickness = 2;
        
        public static final int RoundFrameLayout_roundRadius = 0;
        
        /**
         * Position 0 is the framework attribute android.R.attr.scaleType, so each riv_ constant
         * equals its zero-based place among the riv_ ids plus one; riv_oval, the ninth riv_ id, is
         * 9.
         */
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 1;
        public static final int RoundedImageView_riv_border_width = 2;
        public static final int RoundedImageView_riv_corner_radius = 3;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 6;
        public static final int RoundedImageView_riv_corner_radius_top_right = 7;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
        
        public static final int SelectView_circleColor = 0;
        public static final int SelectView_circleRadius = 1;
        
        /**
         * SlidingTabLayout has twenty-five positions, 0 to 24; for example tl_textsize is 21
         * because it is the twenty-second id in its array.
         */
        public static final int SlidingTabLayout_tl_divider_color = 0;
        public static final int SlidingTabLayout_tl_divider_padding = 1;
        public static final int SlidingTabLayout_tl_divider_width = 2;
        public static final int SlidingTabLayout_tl_indicator_color = 3;
        public static final int SlidingTabLayout_tl_indicator_corner_radius = 4;
        public static final int SlidingTabLayout_tl_indicator_gravity = 5;
        public static final int SlidingTabLayout_tl_indicator_height = 6;
        public static final int SlidingTabLayout_tl_indicator_margin_bottom = 7;
        public static final int SlidingTabLayout_tl_indicator_margin_left = 8;
        public static final int SlidingTabLayout_tl_indicator_margin_right = 9;
        public static final int SlidingTabLayout_tl_indicator_margin_top = 10;
        public static final int SlidingTabLayout_tl_indicator_style = 11;
        public static final int SlidingTabLayout_tl_indicator_width = 12;
        public static final int SlidingTabLayout_tl_indicator_width_equal_title = 13;
        public static final int SlidingTabLayout_tl_tab_padding = 14;
        public static final int SlidingTabLayout_tl_tab_space_equal = 15;
        public static final int SlidingTabLayout_tl_tab_width = 16;
        public static final int SlidingTabLayout_tl_textAllCaps = 17;
        public static final int SlidingTabLayout_tl_textBold = 18;
        public static final int SlidingTabLayout_tl_textSelectColor = 19;
        public static final int SlidingTabLayout_tl_textUnselectColor = 20;
        public static final int SlidingTabLayout_tl_textsize = 21;
        public static final int SlidingTabLayout_tl_underline_color = 22;
        public static final int SlidingTabLayout_tl_underline_gravity = 23;
        public static final int SlidingTabLayout_tl_underline_height = 24;
        
        /**
         * Five shadow attributes, 0 to 4, matching the SwofShadowLayout array order.
         */
        public static final int SwofShadowLayout_swof_bg_color = 0;
        public static final int SwofShadowLayout_swof_corner_radius = 1;
        public static final int SwofShadowLayout_swof_distance = 2;
        public static final int SwofShadowLayout_swof_shadow_radius = 3;
        public static final int SwofShadowLayout_swof_shadowed = 4;
        
        /**
         * Each array below must keep the order its constants assume; adding or removing an id
         * means renumbering every later constant with that prefix, because a TypedArray returns
         * values by position in the array passed in.
         */
        public static final int[] ArrowTextView = new int[]{R.attr.model};
        public static final int[] CircleImageView = new int[]{R.attr.civ_border_color, R.attr.civ_border_overlay, R.attr.civ_border_width, R.attr.civ_circle_background_color, R.attr.civ_fill_color};
        public static final int[] ColorFilterImageView = new int[]{R.attr.filterColor, R.attr.showFade};
        public static final int[] ColorFilterTextView = new int[]{R.attr.filterColor};
        /**
         * No constants are declared for ColorFilterView here; by array order filterColor is at 0
         * and filterMode at 1.
         */
        public static final int[] ColorFilterView = new int[]{R.attr.filterColor, R.attr.filterMode};
        public static final int[] DonutProgress = new int[]{R.attr.DonutProgress_donut_background_color, R.attr.donut_background_color, R.attr.donut_circle_starting_degree, R.attr.donut_finished_color, R.attr.donut_finished_stroke_width, R.attr.donut_inner_bottom_text, R.attr.donut_inner_bottom_text_color, R.attr.donut_inner_bottom_text_size, R.attr.donut_max, R.attr.donut_prefix_text, R.attr.donut_progress, R.attr.donut_suffix_text, R.attr.donut_text, R.attr.donut_text_color, R.attr.donut_text_size, R.attr.donut_unfinished_color, R.attr.donut_unfinished_stroke_width};
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = new int[]{R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int[] HotspotButtonLayout = new int[]{R.attr.shadow_x, R.attr.shadow_y};
        /**
         * LoadingView also has no constants; activeColor, dotCount, dotRadius and inactiveColor
         * sit at 0 to 3 in that order.
         */
        public static final int[] LoadingView = new int[]{R.attr.activeColor, R.attr.dotCount, R.attr.dotRadius, R.attr.inactiveColor};
        public static final int[] IconTextView = new int[]{R.attr.iconHeight, R.attr.iconWidth, R.attr.isGravityHorizontal};
        public static final int[] RingProgressView = new int[]{R.attr.progressColor, R.attr.ringBgColor, R.attr.ringThickness};
        public static final int[] RoundFrameLayout = new int[]{R.attr.roundRadius};
        /**
         * The framework id comes first, which shifts every riv_ constant up by one.
         */
        public static final int[] RoundedImageView = new int[]{android.R.attr.scaleType, R.attr.riv_border_color, R.attr.riv_border_width, R.attr.riv_corner_radius, R.attr.riv_corner_radius_bottom_left, R.attr.riv_corner_radius_bottom_right, R.attr.riv_corner_radius_top_left, R.attr.riv_corner_radius_top_right, R.attr.riv_mutate_background, R.attr.riv_oval, R.attr.riv_tile_mode, R.attr.riv_tile_mode_x, R.attr.riv_tile_mode_y};
        public static final int[] SelectView = new int[]{R.attr.circleColor, R.attr.circleRadius};
        public static final int[] SlidingTabLayout = new int[]{R.attr.tl_divider_color, R.attr.tl_divider_padding, R.attr.tl_divider_width, R.attr.tl_indicator_color, R.attr.tl_indicator_corner_radius, R.attr.tl_indicator_gravity, R.attr.tl_indicator_height, R.attr.tl_indicator_margin_bottom, R.attr.tl_indicator_margin_left, R.attr.tl_indicator_margin_right, R.attr.tl_indicator_margin_top, R.attr.tl_indicator_style, R.attr.tl_indicator_width, R.attr.tl_indicator_width_equal_title, R.attr.tl_tab_padding, R.attr.tl_tab_space_equal, R.attr.tl_tab_width, R.attr.tl_textAllCaps, R.attr.tl_textBold, R.attr.tl_textSelectColor, R.attr.tl_textUnselectColor, R.attr.tl_textsize, R.attr.tl_underline_color, R.attr.tl_underline_gravity, R.attr.tl_underline_height};
        /**
         * statusLoadingView, which begins with a lowercase letter, holds only loadingRenderer at
         * position 0 and has no constant.
         */
        public static final int[] statusLoadingView = new int[]{R.attr.loadingRenderer};
        public static final int[] SwofShadowLayout = new int[]{R.attr.swof_bg_color, R.attr.swof_corner_radius, R.attr.swof_distance, R.attr.swof_shadow_radius, R.attr.swof_shadowed};
    }
}
