package com.nokia.mid.ui;

/**
 * The Nokia drawing extension of a Graphics, as DirectUtils.getDirectGraphics hands it out.
 */
public interface DirectGraphics {
}
