/*
 * Plain holder for one list entry: its label, numeric id, selected flag, width and height, all set
 * by the constructor and left mutable.
 */
package com.sonyericsson.twitter;

final class ListItem {
    String label;
    int id;
    boolean selected;
    int width;
    int height;
    
    public ListItem(final String label, final int id, final boolean selected, final int width, final int height) {
        this.label = label;
        this.id = id;
        this.selected = selected;
        this.width = width;
        this.height = height;
    }
}
