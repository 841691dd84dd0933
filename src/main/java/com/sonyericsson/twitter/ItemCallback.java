/*
 * Declares a single callback that receives an item's start position and its text.
 */
package com.sonyericsson.twitter;

public interface ItemCallback {
    void onItem(int start, String text);
}
