/*
 * Immutable holder for recognized text and its box, with p1 top-left and p2 bottom-right.
 */
package dev.pelderex.botTesseract;

import java.awt.Point;

public class Entry {
	
	private Point p1;
	private Point p2;
	private String text;
	
	public Entry(Point p1, Point p2, String text) {
		this.p1 = p1;
		this.p2 = p2;
		this.text = text;
	}
	
	public Point getP1() {return p1;}
	public Point getP2() {return p2;}
	public String getText() {return text;}
}
