/*
 * Stand-in for the Marvin image library (not served by a package registry under these package
 * names): only the members the studio calls, on top of ImageIO.
 */
package org.marvinproject.framework.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.marvinproject.framework.image.MarvinImage;

public class MarvinImageIO {

	/**
	 * Writes the image in the format named by the path's extension.
	 */
	public static void saveImage(MarvinImage image, String path) {
		String format = path.substring(path.lastIndexOf('.') + 1);
		try {
			ImageIO.write(image.getBufferedImage(), format, new File(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
