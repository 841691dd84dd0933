/*
 * Holds one menu entry: its label, kind, selectable flag and a value range, with subdivide stored
 * as minValue and maxSlideValue as maxValue.
 */
package com.sonyericsson.twitter;

/**
 * A menu option
 */
final class Option {

    /** Visible text label */
    String label;
    
    int kind;
    
    boolean selectable;
    
    int minValue;

    int maxValue;

    public Option(final String label, final int kind,
            final boolean selectable,
            final int subdivide, final int maxSlideValue) {
        this.label = label;
        this.kind = kind;
        this.selectable = selectable;
        minValue = subdivide;
        maxValue = maxSlideValue;
    }

}
