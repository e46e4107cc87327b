package dev.pelderex.botTesseract;

import java.awt.image.BufferedImage;

class ImageOperations {

	/**
	 * Black and white copy of the image: a pixel whose gray level (the mean of red, green and blue)
	 * is below the threshold turns black, any other turns white.
	 */
	public static BufferedImage threshold(BufferedImage image, int threshold) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int gray = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
				out.setRGB(x, y, gray < threshold ? 0xff000000 : 0xffffffff);
			}
		}
		return out;
	}
}
