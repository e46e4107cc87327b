package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.BotStudio;

import java.awt.image.BufferedImage;

/**
 * Receives what is done on the ImagePanel. All coordinates are in image pixels.
 */
public interface ImagePanelListener {

	/**
	 * A rectangle was dragged over the image.
	 */
	void crop(int x, int y, int w, int h, BufferedImage image);

	void mouseMoved(int x, int y);

	BotStudio.Action getAction();

	/**
	 * The click made in CLICK_RELATIVE, as an offset from the top-left corner of the last crop.
	 */
	void setClickRelative(int xdiff, int ydiff);
}
