/*
 * Holds one setting of a text product option as an id and a raw string value. The public constants
 * give id names for filter, length-limit and font settings. No value is parsed here, so turning
 * numbers like sizes into numbers is left to the caller.
 */
package com.allerel.atlorder.order;

public class ProductOptionTextSetting {

    public static final String SETTING_FILTER = "FILTER";
    public static final String SETTING_MINLENGTH = "MIN_LENGTH";
    public static final String SETTING_MAXLENGTH = "MAX_LENGTH";
    public static final String SETTING_FONTNAME = "FONT_NAME";
    public static final String SETTING_FONTSIZE = "FONT_SIZE";
    public static final String SETTING_FONTWEIGHT = "FONT_WEIGHT";
    public static final String SETTING_FONTPOSTURE = "FONT_POSTURE";
    public static final String SETTING_SPECIALCHARSIZE = "SPECIAL_CHAR_SIZE";
    private String m_id = null;
    private String m_value = null;

    public ProductOptionTextSetting(String id) {
        setId(id);
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    /**
     * Returns an empty string when no value has been set, so this getter never hands back null.
     */
    public String getValue() {
        return (m_value != null) ? m_value : "";
    }

    public void setValue(String value) {
        m_value = value;
    }
}
