package dev.pelderex.botstudio.component.listimage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A row of ListImage: a label and its image file.
 */
public class ListImageItem {

	// Fits the 30 px row less the FlowLayout gaps.
	private static int ICON_HEIGHT = 20;

	private String label;
	private File image;

	public ListImageItem(String label, File image) {
		this.label = label;
		this.image = image;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The file read fresh (a crop saved again under the same name shows its new content), scaled
	 * to the row height. An unreadable file gives an empty image.
	 */
	public Image getImage() {
		try {
			BufferedImage img = ImageIO.read(image);
			if (img != null) {
				int width = Math.max(1, img.getWidth() * ICON_HEIGHT / img.getHeight());
				return img.getScaledInstance(width, ICON_HEIGHT, Image.SCALE_SMOOTH);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	}
}
