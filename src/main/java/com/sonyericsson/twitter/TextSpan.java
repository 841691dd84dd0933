/*
 * Holds one run of text with its start, length, bold flag and color, all stored as the constructor
 * receives them.
 */
package com.sonyericsson.twitter;

final class TextSpan {
    String text;
    int start;
    boolean bold;
    int length;
    int color;

    public TextSpan(final String s, final int start2,
                    final boolean bold2, final int length2,
                    final int color2) {
        text = s;
        start = start2;
        bold = bold2;
        length = length2;
        color = color2;
    }
}
