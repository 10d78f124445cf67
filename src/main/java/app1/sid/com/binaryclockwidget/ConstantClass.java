/*
 * Keys under which the settings screen and the widget receiver store and read their values through
 * Pref.
 */
package app1.sid.com.binaryclockwidget;

class ConstantClass {
    static final String IMAGE_PATH = "img_path";
    static final String IMAGE_BASE64 = "img_base_64";
    static final String TITLE = "title";
    static final String TRANSPARANCY = "sb_transparancy";
    static final String COLOR_ACTIVE = "ca";
    static final String COLOR_INACTIVE = "ci";
    static final String PROGRESS_TEXT ="progress_text";
}
