/*
 * Stand-in for the Marvin image library (not served by a package registry under these package
 * names): only the members the studio calls, on top of Java2D.
 */
package org.marvinproject.framework.image;

import java.awt.image.BufferedImage;

public class MarvinImage {

	private BufferedImage image;

	public MarvinImage(BufferedImage image) {
		this.image = image;
	}

	public MarvinImage(int width, int height) {
		this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public void setBufferedImage(BufferedImage image) {
		this.image = image;
	}
}
