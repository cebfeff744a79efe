/*
 * One callback passing two ints: the laid-out row's width, then its height.
 */
package net.dravafen.papertrell.interfaces;

/**
 * Told the total size a horizontal row of titles takes once it is laid out.
 */
public interface SetWidthListener {
    void setDimensions(int width, int height);
}
