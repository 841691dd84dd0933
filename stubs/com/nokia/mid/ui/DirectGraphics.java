/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no served package has.
 * Only the members the program calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
