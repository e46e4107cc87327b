package dev.pelderex.botstudio.model;

import java.awt.Point;

/**
 * An anchor area and the area read beside it, each given by two corners.
 */
public class CropAreaPair {

	private Point[] anchor = new Point[2];
	private Point[] read = new Point[2];

	public Point[] getAnchor() {
		return anchor;
	}

	public void setAnchor(Point[] anchor) {
		this.anchor = anchor;
	}

	public Point[] getRead() {
		return read;
	}

	public void setRead(Point[] read) {
		this.read = read;
	}
}
