package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The DirectGraphics of one Graphics, which it draws on.
 */
public class DirectGraphicsExtension implements DirectGraphics {
	/** The Graphics this extension belongs to. */
	private final Graphics graphics;

	public DirectGraphicsExtension(Graphics graphics) {
		this.graphics = graphics;
	}
}
