/*
 * Holds one trend input option: its label, display type, default date and float flag. The string
 * constants are the matching keys.
 */
package com.privano.gxy.model;

import java.io.Serializable;

public class TendencyInputModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TABLE_NAME = "tendency_input";
    public static final String LABEL = "label";
    public static final String TYPE_DISPLAY = "type_display";
    public static final String IS_FLOAT = "isFloat";
    public static final String DEF_DATE = "defDate";
    public String label;
    // 0:表示标志，1：更多，2：后台数据字段
    public int typeDisplay;
    public String defDate;
    public boolean isFloat;

    /**
     * Equality depends only on label, so list lookups such as indexOf match by label. A null
     * label, a null argument or an argument of another class throws.
     */
    @Override
    public boolean equals(Object o) {
        return this.label.equals(((TendencyInputModel) o).label);
    }

}
