/*
 * Stand-in for the Nokia UI API's DirectUtils, which no served package has.
 * getDirectGraphics wraps a plain MIDP Graphics: ARGB polygons are filled through an
 * alpha image, horizontal flips are drawn as mirrored regions.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    minX = Math.min(minX, xs[xOff + i]);
                    maxX = Math.max(maxX, xs[xOff + i]);
                    minY = Math.min(minY, ys[yOff + i]);
                    maxY = Math.max(maxY, ys[yOff + i]);
                }
                int w = maxX - minX, h = maxY - minY;
                if (n < 3 || w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (inside(xs, xOff, ys, yOff, n, minX + x + 0.5, minY + y + 0.5)) {
                            rgb[y * w + x] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (anchor == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                // Only FLIP_HORIZONTAL takes effect in this stub; the Nokia API's other
                // manipulations, such as FLIP_VERTICAL and the ROTATE values, are ignored and the
                // image is drawn unturned.
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }

    private static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, double px, double py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
