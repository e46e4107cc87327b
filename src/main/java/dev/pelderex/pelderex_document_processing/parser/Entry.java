/*
 * Holds one piece of extracted text with its page, an index and the four corner points of its box;
 * width and height come from the extreme corner coordinates.
 */
package dev.pelderex.pelderex_document_processing.parser;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a Text with positions
 *
 * <pre>
 * A ---------------- B
 * |                  |
 * |                  |
 * |                  |
 * D________________C
 * </pre>
 *
 */
public class Entry {
	
	private Integer index;
	
	/**
	 *  Page number
	 */
	private Integer page;
	
	/**
	 * Text
	 */
	private String text;
		
	/**
	 * A point
	 */
	public Point p1;
	
	/**
	 * B point
	 */
	public Point p2;
	
	/**
	 * C point
	 */
	public Point p3;
	
	/**
	 * D point
	 */
	public Point p4;
	
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
		
	public Integer getPage() {
		return page;
	}
	
	public void setPage(Integer page) {
		this.page = page;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}	
	
	/**
	 * All four points must be set or this throws NullPointerException; with A at (10,5) and C at
	 * (40,20) the width is 40 - 10 = 30.
	 */
	public int getWidth() {
		List<Integer> x = new ArrayList<Integer>();
		x.add(p1.x);
		x.add(p2.x);
		x.add(p3.x);
		x.add(p4.x);
		
		int minX = Collections.min(x);
		int maxX = Collections.max(x);
		
		return maxX - minX;
	}
	
	/**
	 * Same method as getWidth on the y axis; with A.y 5 and C.y 20 the height is 15.
	 */
	public int getHeight() {
		List<Integer> y = new ArrayList<Integer>();
		y.add(p1.y);
		y.add(p2.y);
		y.add(p3.y);
		y.add(p4.y);
		
		int minY = Collections.min(y);
		int maxY = Collections.max(y);
		
		return maxY - minY;
	}
	
	@Override
	public String toString() {
		// Also needs every point set, since each coordinate is read directly.
		return text
				+ ": {("
				+ p1.x + "," + p1.y + "),("
				+ p2.x + "," + p2.y + "),("
				+ p3.x + "," + p3.y + "),("
				+ p4.x + "," + p4.y + ")}";			
	}
	
}
