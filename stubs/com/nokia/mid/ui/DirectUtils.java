/*
 * Gives a Graphics a DirectGraphics whose fillPolygon paints the polygon's pixels, chosen by the
 * even-odd rule at pixel centres over its bounding box, into an alpha RGB image, and draws that
 * image so the colour blends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
 * a MIDP 2 image with alpha (Image.createRGBImage), which drawImage blends; MicroEmulator's
 * drawRGB writes the alpha through instead of blending.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE;
                int top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int w = right - left;
                int h = bottom - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                // Even-odd rule at each pixel centre.
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    double y = top + row + 0.5;
                    for (int col = 0; col < w; col++) {
                        double x = left + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i];
                            int yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j];
                            int yj = yPoints[yOffset + j];
                            if ((yi > y) != (yj > y) && x < xi + (double) (xj - xi) * (y - yi) / (yj - yi)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[row * w + col] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
