/*
 * Gathers fixed int constants into nested classes named after Android resource kinds. As
 * compile-time constants, they are copied into any code that reads them when that code is
 * compiled, so a changed value here only reaches callers that are recompiled. Where they are
 * passed to Android calls that take resource ids, they only work while they equal the ids the
 * build gave those resources.
 */
package com.dorrorex;

public final class SwofResources {
    /**
     * View constants; the values are not in name order.
     */
    public static final class ViewIds {
        public static final int item_content = 2131230859;
        public static final int swof_disk_cache_task = 2131231017;
        public static final int image_id = 2131230854;
    }

    /**
     * The twelve head colors are consecutive in the order their names sort as text, not
     * numerically. So swof_color_head2 is 2131034179, not 2131034176, and an index-to-color
     * mapping cannot compute swof_color_head1 plus n minus one.
     */
    public static final class ColorIds {
        public static final int swof_color_head1 = 2131034175;
        public static final int swof_color_head10 = 2131034176;
        public static final int swof_color_head11 = 2131034177;
        public static final int swof_color_head12 = 2131034178;
        public static final int swof_color_head2 = 2131034179;
        public static final int swof_color_head3 = 2131034180;
        public static final int swof_color_head4 = 2131034181;
        public static final int swof_color_head5 = 2131034182;
        public static final int swof_color_head6 = 2131034183;
        public static final int swof_color_head7 = 2131034184;
        public static final int swof_color_head8 = 2131034185;
        public static final int swof_color_head9 = 2131034186;
        public static final int swof_main_theme_color = 2131034190;
        public static final int swof_top_bg_white_color = 2131034193;
    }

    public static final class DrawableIds {
        public static final int swof_icon_video = 2131165319;
    }

    /**
     * Listed in no numeric order; look a string up by name, never by offset.
     */
    public static final class StringIds {
        public static final int file_not_exist = 2131492953;
        public static final int swof_cant_open_app = 2131493057;
        public static final int swof_time_hour = 2131493142;
        public static final int swof_time_minute = 2131493143;
        public static final int swof_time_second = 2131493145;
        public static final int swof_top_title = 2131493147;
        public static final int swof_transport_error_unknown = 2131493157;
        public static final int swof_sd_card = 2131493116;
        public static final int swof_no_bluetooth_app = 2131493112;
        public static final int swof_transport_error_cant_rename = 2131493148;
        public static final int swof_transport_error_connect_break = 2131493149;
        public static final int swof_transport_error_create_file = 2131493150;
        public static final int swof_transport_error_file_incomplete = 2131493151;
        public static final int swof_transport_error_name_content_empty = 2131493152;
        public static final int swof_transport_error_no_enough_space = 2131493153;
        public static final int swof_transport_error_offset_wrong = 2131493154;
        public static final int swof_transport_error_open_file = 2131493155;
        public static final int swof_transport_error_server_no_response = 2131493156;
        public static final int swof_photo_category_camera = 2131493114;
        public static final int swof_transport_error_writing_file = 2131493158;
    }
}
