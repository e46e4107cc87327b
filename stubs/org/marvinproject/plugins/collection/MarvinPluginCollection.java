/*
 * Stand-in for the Marvin image library (not served by a package registry under these package
 * names): only the members the studio calls, on top of Java2D.
 */
package org.marvinproject.plugins.collection;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.marvinproject.framework.image.MarvinImage;

public class MarvinPluginCollection {

	/**
	 * Makes out a width x height copy of the region of in that starts at x, y.
	 */
	public static void crop(MarvinImage in, MarvinImage out, int x, int y, int width, int height) {
		BufferedImage region = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = region.createGraphics();
		g.drawImage(in.getBufferedImage().getSubimage(x, y, width, height), 0, 0, null);
		g.dispose();
		out.setBufferedImage(region);
	}
}
