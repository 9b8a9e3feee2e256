package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the one call the
 * MIDlet makes.
 */
public interface DirectGraphics {
    /**
     * Fills the polygon of nPoints corners with argbColor, blended by its alpha.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
