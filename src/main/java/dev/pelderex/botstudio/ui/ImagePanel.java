package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.BotStudio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows the screenshot of the UI tab at the zoom factor. A drag selects a rectangle, which is
 * handed to the listener in image pixels. While the listener's action is CLICK_RELATIVE, the next
 * click is handed over as an offset from the top-left corner of the last crop, the point the
 * generated find code makes the current element's position.
 */
public class ImagePanel extends JPanel implements MouseMotionListener, MouseListener {

	private static final long serialVersionUID = 4721356178231482381L;

	private static double DEFAULT_ZOOM_FACTOR = 1d;

	/**
	 * The current image being shown by this panel
	 */
	private BufferedImage currentImage;

	// The current image offset
	private int imageX = 0;
	private int imageY = 0;

	// The panel width
	private int width;
	// The panel height
	private int height;

	// dragging property
	private boolean dragged = false;

	// The selection start point, in image pixels
	private Point selectionP1 = null;

	// The last crop, in image pixels. Kept over reset(): BotStudio resets the panel after the crop
	// and before the click that is relative to it.
	private Rectangle lastCrop = null;

	// The zoom factor (1.0 means no zoom)
	private double zoomFactor = DEFAULT_ZOOM_FACTOR;

	// Last mouse position
	private Point lastMousePosition = new Point();

	// Our listener.
	private ImagePanelListener listener;

	/**
	 * Creates a new ImagePanel of the given size.
	 * 
	 * @param width    The width
	 * @param height   The height
	 * @param listener The listener for this panel.
	 */
	public ImagePanel(int width, int height, ImagePanelListener listener) {
		this.width = width;
		this.height = height;
		this.listener = listener;
		setPreferredSize(new Dimension(width, height));
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	public void updateImage(BufferedImage newImage) {
		this.currentImage = newImage;
		reset();
	}

	/**
	 * Back to no zoom, dropping any selection in progress.
	 */
	public void reset() {
		imageX = 0;
		imageY = 0;
		zoomFactor = DEFAULT_ZOOM_FACTOR;
		dragged = false;
		selectionP1 = null;
		updateSize();
		repaint();
	}

	/**
	 * Sets the desired zoom factor for this image. A value of 1.0 means no zoom.
	 * 
	 * @param zoom The zoom factor.
	 */
	public void setZoomFactor(double zoom) {
		this.zoomFactor = zoom;
		updateSize();
	}

	// The panel never gets smaller than its constructed size; it grows with the zoomed image so
	// the scroll pane can reach all of it.
	private void updateSize() {
		int w = width;
		int h = height;
		if (currentImage != null) {
			w = Math.max(w, (int) (currentImage.getWidth() * zoomFactor));
			h = Math.max(h, (int) (currentImage.getHeight() * zoomFactor));
		}
		setPreferredSize(new Dimension(w, h));
		revalidate();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (currentImage == null) {
			return;
		}

		g.drawImage(currentImage, imageX, imageY,
				(int) (currentImage.getWidth() * zoomFactor),
				(int) (currentImage.getHeight() * zoomFactor), null);

		g.setColor(Color.red);
		if (selectionP1 != null && dragged) {
			int x1 = (int) (imageX + selectionP1.x * zoomFactor);
			int y1 = (int) (imageY + selectionP1.y * zoomFactor);
			int x2 = lastMousePosition.x;
			int y2 = lastMousePosition.y;
			g.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		}

		// While waiting for the relative click, the element it is relative to stays outlined.
		if (listener.getAction() == BotStudio.Action.CLICK_RELATIVE && lastCrop != null) {
			g.drawRect((int) (imageX + lastCrop.x * zoomFactor), (int) (imageY + lastCrop.y * zoomFactor),
					(int) (lastCrop.width * zoomFactor), (int) (lastCrop.height * zoomFactor));
		}
	}

	// Converts a panel position to image pixels by removing the offset and zoom.
	private Point toImage(MouseEvent e) {
		int x = (int) Math.ceil((e.getX() - imageX) / zoomFactor);
		int y = (int) Math.ceil((e.getY() - imageY) / zoomFactor);
		return new Point(x, y);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		dragged = true;
		lastMousePosition.x = e.getX();
		lastMousePosition.y = e.getY();
		Point p = toImage(e);
		listener.mouseMoved(p.x, p.y);
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		lastMousePosition.x = e.getX();
		lastMousePosition.y = e.getY();
		Point p = toImage(e);
		listener.mouseMoved(p.x, p.y);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		dragged = false;
		selectionP1 = null;
		if (currentImage != null && listener.getAction() != BotStudio.Action.CLICK_RELATIVE) {
			selectionP1 = toImage(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (currentImage == null) {
			return;
		}
		Point p = toImage(e);

		if (listener.getAction() == BotStudio.Action.CLICK_RELATIVE) {
			if (lastCrop != null) {
				listener.setClickRelative(p.x - lastCrop.x, p.y - lastCrop.y);
			}
			reset();
			return;
		}

		if (selectionP1 != null && dragged) {
			// Any drag direction; the part outside the image is left out.
			Rectangle rect = new Rectangle(Math.min(selectionP1.x, p.x), Math.min(selectionP1.y, p.y),
					Math.abs(p.x - selectionP1.x), Math.abs(p.y - selectionP1.y));
			rect = rect.intersection(new Rectangle(0, 0, currentImage.getWidth(), currentImage.getHeight()));
			if (!rect.isEmpty()) {
				lastCrop = rect;
				// The listener may open a modal dialog and reset this panel before it returns.
				listener.crop(rect.x, rect.y, rect.width, rect.height, currentImage);
				return;
			}
		}
		selectionP1 = null;
		dragged = false;
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}
}
