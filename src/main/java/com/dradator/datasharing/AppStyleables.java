package com.dradator.datasharing;

/**
 * Attribute ids of LimitsGraphView in the index order it reads them (ascending, as
 * obtainStyledAttributes needs).
 */
public final class AppStyleables {

    public static final class Styleable {
        public static final int[] LimitsGraphView = {R.attr.lgv_animate, R.attr.lgv_primaryColor,
                R.attr.lgv_primaryWidth, R.attr.lgv_fillColor, R.attr.lgv_backColor,
                R.attr.lgv_secondaryColor, R.attr.lgv_secondaryWidth};
    }
}
