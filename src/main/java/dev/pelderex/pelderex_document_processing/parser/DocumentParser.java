/*
 * Keeps an ordered list of text fragments, each with four corner points, and answers two kinds of
 * query over it. Search methods find a word or a run of words by case-insensitive comparison,
 * returning either the stored entry or a merged entry whose box spans every matched word. Area
 * readers build a four-point polygon relative to an anchor entry and join the text of every entry
 * lying fully inside it, optionally passing the result through DataTypeMatcher.match. Entries get
 * their list position as index when added, and searches that resume after a found entry depend on
 * that. The read methods dereference their anchor, so a null search result has to be checked
 * before reading.
 */
package dev.pelderex.pelderex_document_processing.parser;

import java.awt.Point;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentParser {
	
	public static void main(String[] args) {
		System.out.println("hello");
	}
	
	/**
	 * Ordered store shared by every search and read; readers emit text in this order, and searches
	 * assume each entry's getIndex equals its position here.
	 */
	private List<Entry> entries;
	
	public DocumentParser() {
		entries = new ArrayList<>();
	}
	
	/**
	 * Empties the list in place, so indices of entries added afterwards restart at 0.
	 */
	public void clear() {
		entries.clear();
	}
	
	/**
	 * Selects the post-processing handed to DataTypeMatcher.match by the read methods; passing
	 * null returns the trimmed raw text instead.
	 */
	public enum DataType {
		NUMBER, YEAR, PHONE, DATE, DATE_MMM_YYYY, DATE_DD_MMM_YYYYY, CITY, STATE, EMAIL, TEXT
	}
	/**
	 * Expects a List of Object[] rows: text at 0, then x,y pairs for p1..p4 at 1-8, and a page
	 * number at 9 only when the row has exactly 10 elements; other element types fail with
	 * ClassCastException.
	 */
	public void loadEntries(Object entries) {
		List<Object[]> listEntries = (List<Object[]>) entries;
		for (Object[] entry : listEntries) {			
			Entry e = new Entry();
			e.setText((String) entry[0]);
			e.p1 = new Point((int)entry[1], (int)entry[2]);
			e.p2 = new Point((int)entry[3], (int) entry[4]);
			e.p3 = new Point((int) entry[5], (int) entry[6]);
			e.p4 = new Point((int) entry[7], (int) entry[8]);
			if (entry.length == 10) {
				e.setPage((int)entry[9]);
			}
			// Going through addEntry gives each row its position as index, which the resuming
			// searches rely on.
			addEntry(e);
		}
	}
	
	public void addEntry(Entry e) {
		e.setIndex(entries.size());
		entries.add(e);
	}
	/**
	 * Returns the internal list itself, so changes made through it affect every later search and
	 * read.
	 */
	public List<Entry> getEntries(){		
		return entries;
	}
	public Entry getFirstEntry() {
		if (entries.size() > 0) {
			return entries.get(0);
		}
		return null;
	}
	public Entry getLastEntry() {
		if (entries.size() > 0) {
			return entries.get(entries.size() - 1);
		}
		return null;
	}
	
	/**
	 * Replaces the list without reindexing, so supplied entries must already carry indices equal
	 * to their positions for the resuming searches to work.
	 */
	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}
	
	/**
	 * Starts at position 1, so the entry at position 0 is never examined by this overload.
	 */
	public Entry getFirstEntryContains(String text) {
		return getFirstEntryContains(1, text);
	}
	
	/**
	 * Matches a single entry whose text contains the given text, ignoring case, and returns the
	 * stored entry itself rather than a merged copy.
	 */
	public Entry getFirstEntryContains(int startPosition, String text) {
		for (int i = startPosition; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (entry.getText().toLowerCase().contains(text.toLowerCase())) {
				return entry;
			}
		}
		return null;		
	}
	
	public Entry getFirstEntryContains(String text, Entry entry) {
		if (entry == null) {
			return null;
		}
		// Resumes one past the given entry, clamped to the last position: with 5 entries and an
		// anchor at index 4, the search restarts at 4 and can return that same entry.
		return getFirstEntryContains(Math.min(entry.getIndex() + 1,entries.size() - 1), text);
	}
	
	/**
	 * Every entry text is followed by one space, so the result keeps a trailing space and is empty
	 * for an empty list.
	 */
	public String getFullText() {
		StringBuilder text = new StringBuilder();		
		for (int i = 0; i < entries.size(); i++) {
			text.append(entries.get(i).getText()+" ");
		}
		return text.toString();
	}
	
	
	public Entry getFirstEntry(String text) {
		return getFirstEntry(text, 0);
	}
	
	public Entry getFirstEntry(String text, Entry entry) {
		if (entry == null) {
			return null;
		}
		return getFirstEntry(text, Math.min(entry.getIndex() + 1,entries.size() - 1));
	}
	
	/**
	 * Splits the phrase on single spaces and requires consecutive entries to equal each word in
	 * turn, ignoring case.
	 */
	public Entry getFirstEntry(String text, int startPosition) {
		String texts[] = text.split(" ");
		Entry first = null;
		int firstIndex = 0;
		int current = 0;
		for (int i = startPosition; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (entry.getText().toLowerCase().equals(texts[current].toLowerCase())){
				if (current == 0) {
					first = entry;
					firstIndex = i;
				}
				current++;
				if (current == texts.length) {
					// The merged entry takes the index of the phrase's last word, so a search
					// resumed from it continues after the whole phrase.
					return combinedEntries(firstIndex, firstIndex + (texts.length - 1));
				}
			} else {
				// Steps back to the start of the failed partial match so the loop's increment
				// retries from the entry after it: for "due date" over "due","due","date", the
				// mismatch at 1 rewinds to 0, the match restarts at 1 and returns entries 1-2.
				i = i - current;
				current = 0;
				first = null;
			}
		}		
		return null;		
	}
	
	/**
	 * Like the phrase search, but only the first word may be a substring of its entry; every later
	 * word must equal its entry exactly, ignoring case.
	 */
	public Entry getFirstEntryContainsSubstring(int startPosition, String text) {
		String texts[] = text.split(" ");
		Entry first = null;
		int firstIndex = 0;
		int current = 0;
		for (int i = startPosition; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			boolean condition; 
			if (current == 0) {
				condition = entry.getText().toLowerCase().contains(texts[current].toLowerCase());
			} else {
				condition = entry.getText().toLowerCase().equals(texts[current].toLowerCase());
			}
			if (condition){
				if (current == 0) {
					first = entry;
					firstIndex = i;
				}
				current++;
				if (current == texts.length) {
					return combinedEntries(firstIndex, firstIndex + (texts.length - 1));
				}
			} else {
				i = i - current;
				current = 0;
				first = null;
			}
		}		
		return null;		
	}
	
	public Entry getFirstEntryContainsSubstring(String text) {
		return getFirstEntryContainsSubstring(1, text);		
	}
	
	public Entry getFirstEntryContainsSubstring(String...textPossibilities) {
		return getFirstEntryContainsSubstring(1, textPossibilities);
	}
	
	/**
	 * Runs the search once per alternative and keeps the hit with the lowest index; for multi-word
	 * hits that index is the phrase's last word, so phrases compete by where they end.
	 */
	public Entry getFirstEntryContainsSubstring(int startIndex, String...textPossibilities) {
		int firstIndex = -1;
		Entry firstEntry = null;
		for (String text : textPossibilities) {
			Entry entry = getFirstEntryContainsSubstring(startIndex, text);
			if (entry != null && (firstIndex == -1 || entry.getIndex() < firstIndex)) {
				firstIndex = entry.getIndex();
				firstEntry = entry;
			}
		}
		return firstEntry;
	}
	
	
	
	/**
	 * Words must appear in order but may have other entries between them; the scan always starts
	 * at position 0.
	 */
	public Entry getFirstSeparatedEntry(String text) {
		String texts[] = text.split(" ");
		Entry first = null;
		int firstIndex = 0;
		int current = 0;
		Entry[] matchedEntries = new Entry[texts.length];		
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			String entryText = entry.getText().toLowerCase();
			// Seeing the first word again after a partial match discards the words matched so far.
			if (current > 0 && entryText.equals(texts[0].toLowerCase())) {
				current = 0; 
			} else if (entryText.equals(texts[current].toLowerCase())){
				matchedEntries[current] = entry;
				current++;
				if (current == texts.length) {
					// This merge takes the index of the first matched word, unlike the range
					// merge, so a search resumed from it starts right after that word.
					return combinedEntries(matchedEntries);
				}
			}
		}		
		return null;		
	}
	
	/**
	 * Tries the alternatives in the given order and returns the first one with a qualifying match,
	 * not the one found earliest in the list.
	 */
	public Entry getSeparatedEntryAtIndex(int matchingIndex, String...textPossibilities) {
		for (String text : textPossibilities) {
			Entry entry = getSeparatedEntryAtIndex(text, matchingIndex);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Counts complete in-order matches, gaps allowed, and returns the matchingIndex-th one
	 * counting from 1; a matchingIndex of 0 or 1 returns the first.
	 */
	public Entry getSeparatedEntryAtIndex(String text, int matchingIndex) {
		String texts[] = text.split(" ");
		int currMatchingIndex = 0;  
		int current = 0;
		Entry[] matchedEntries = new Entry[texts.length];		
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);			
			if (entry.getText().toLowerCase().equals(texts[current].toLowerCase())){
				matchedEntries[current] = entry;
				current++;
				if (current == texts.length) {
					currMatchingIndex++;
					if (currMatchingIndex >= matchingIndex) {
						return combinedEntries(matchedEntries);
					}
					// After a counted match the buffer and word pointer reset, so the next
					// occurrence is gathered from scratch.
					matchedEntries = new Entry[texts.length];
					current = 0;
				}
			}
		}		
		return null;		
	}
	
	
	public Entry getFirstEntry(String...textPossibilities) {
		return getFirstEntry(0, textPossibilities);
	}
	public Entry getFirstEntry(Entry startEntry, String...textPossibilities) {
		if (startEntry == null) return null;
		// Resumes one past startEntry, clamped to the last position, and returns null when no
		// start entry is given.
		return getFirstEntry(Math.min(startEntry.getIndex() + 1,entries.size() - 1), textPossibilities);
	}
	/**
	 * Keeps the hit with the smallest index across alternatives, which for multi-word phrases is
	 * the position of their last word.
	 */
	public Entry getFirstEntry(int startIndex, String...textPossibilities) {
		int firstIndex = -1;
		Entry firstEntry = null;
		for (String text : textPossibilities) {
			Entry entry = getFirstEntry(text, startIndex);
			if (entry != null && (firstIndex == -1 || entry.getIndex() < firstIndex)) {
				firstIndex = entry.getIndex();
				firstEntry = entry;
			}
		}
		return firstEntry;
	}
	
	/**
	 * Priority order: the first alternative with any match from position 0 wins, even if a later
	 * alternative occurs earlier in the list.
	 */
	public Entry getFirstSuitableEntry(String...textPossibilities) {
		for (String text : textPossibilities) {
			Entry entry = getFirstEntry(text);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}
	
	
	/**
	 * The first occurrence of the first word is only counted; the recorded start and adjacent-word
	 * matching begin at its second occurrence, or at a later one after a partial match fails.
	 */
	public Entry getSecondEntry(String text) {
		// count rises on every equal match and never resets; with "total" over
		// "total","x","total", position 0 only counts, position 1 fails, and position 2 becomes
		// the start and is returned as the merged entry 2-2.
		String texts[] = text.split(" ");
		Entry first = null;
		int firstIndex = 0;
		int current = 0;
		int count = 0;
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (entry.getText().toLowerCase().equals(texts[current].toLowerCase())){
				count++;
				if (count >= 2 && current == 0) {
					first = entry;
					firstIndex = i;
				}
				if (count > 1) {
					current++;
				}
				if (current == texts.length) {
					return combinedEntries(firstIndex, firstIndex + (texts.length - 1));
				} 
			} else {
				i = i - current;
				current = 0;
				first = null;
			}
		}		
		return null;		
	}
	
	/**
	 * Returns the result for the first alternative that matches, in argument order.
	 */
	public Entry getSecondEntry(String...textPossibilities) {
		for (String text : textPossibilities) {
			Entry entry = getSecondEntry(text);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}
	
	public Entry getFirstSeparatedEntry(String...textPossibilities) {
		for (String text : textPossibilities) {
			Entry entry = getFirstSeparatedEntry(text);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Builds one entry covering positions start..end inclusive: texts are concatenated with no
	 * separator, the left and top come from the smallest p1.x and p1.y, the right from the largest
	 * p2.x, and the bottom follows the largest p4.y.
	 */
	public Entry combinedEntries(int start, int end) {
		String text = "";
		int x1 = -1;
		int x2 = -1;
		int y1 = -1;
		int y2 = 1;
		for (int i = start; i <= end; i++) {
			Entry e = entries.get(i);
			text+=e.getText();
			if (x1 == -1 || e.p1.x < x1) {
				x1 = e.p1.x;
			}
			if (x2 == -1 || e.p2.x > x2) {
				x2 = e.p2.x;
			}
			if (y1 == -1 || e.p1.y < y1) {
				y1 = e.p1.y;
			}
			if (y2 == -1 || e.p4.y > y2) {
				y2 = e.p4.y;
			}
		}
		Entry entry = new Entry();
		// Index is the last covered position, which the resuming searches use to skip past the
		// matched run.
		entry.setIndex(end);
		entry.setText(text);
		entry.p1 = new Point(x1,y1);
		entry.p2 = new Point(x2,y1);
		entry.p3 = new Point(x2,y2);
		entry.p4 = new Point(x1,y2);
		return entry;
	}
	
	/**
	 * Same bounding box as the range merge, over an arbitrary set of entries; the array must be
	 * non-empty because its first element supplies the index.
	 */
	public Entry combinedEntries(Entry[] entries) {
		String text = "";
		int x1 = -1;
		int x2 = -1;
		int y1 = -1;
		int y2 = 1;
		for (Entry e : entries) {
			text+=e.getText();
			if (x1 == -1 || e.p1.x < x1) {
				x1 = e.p1.x;
			}
			if (x2 == -1 || e.p2.x > x2) {
				x2 = e.p2.x;
			}
			if (y1 == -1 || e.p1.y < y1) {
				y1 = e.p1.y;
			}
			if (y2 == -1 || e.p4.y > y2) {
				y2 = e.p4.y;
			}
		}
		Entry entry = new Entry();
		entry.setIndex(entries[0].getIndex());
		entry.setText(text);
		entry.p1 = new Point(x1,y1);
		entry.p2 = new Point(x2,y1);
		entry.p3 = new Point(x2,y2);
		entry.p4 = new Point(x1,y2);
		return entry;
	}
	
	
	/**
	 * Passes a lineHeight, so this reaches the line-aware readArea that inserts newlines, with no
	 * data-type step.
	 */
	public String readBelow(Entry entry, double marginLeft, double marginRight, double marginBottom, int lineHeight) {
		return readBelow(entry, marginLeft,marginRight, marginBottom, lineHeight, null);
	}
	
	/**
	 * The box starts at the anchor's bottom edge, widened by marginLeft and marginRight times its
	 * width and deepened by marginBottom times its height: for width 100, height 20, bottom
	 * 50..150 at y 120 and margins 0.5,0.5,3, the box spans x 0..200 and y 120..180.
	 */
	public String readBelow(Entry entry, double marginLeft, double marginRight, double marginBottom, int lineHeight, DataType dataType) {
		return readArea(
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y),
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y), 
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y + ((int)(entry.getHeight() * marginBottom))), 
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y + ((int)(entry.getHeight() * marginBottom))), 
				lineHeight, dataType);
		
	}
	
	/**
	 * Without a lineHeight the plain readArea is used, so all inside texts are joined by single
	 * spaces.
	 */
	public String readBelow(Entry entry, double marginLeft, double marginRight, double marginBottom) {
		return readArea(
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y),
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y), 
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y + ((int)(entry.getHeight() * marginBottom))), 
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y + ((int)(entry.getHeight() * marginBottom)))
				);
		
	}
	
	public String readBelow(Entry entry, double marginLeft, double marginRight, double marginBottom, DataType datatype) {
		return readArea(
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y),
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y), 
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y + ((int)(entry.getHeight() * marginBottom))), 
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y + ((int)(entry.getHeight() * marginBottom))), datatype);
		
	}
	
	/**
	 * The bottom edge is the top (p1.y) of bottomReference instead of a multiple of the anchor's
	 * height.
	 */
	public String readBelow(Entry entry, double marginLeft, double marginRight, Entry bottomReference, int lineHeight, DataType dataType) {
		return readArea(
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y),
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y), 
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), bottomReference.p1.y), 
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), bottomReference.p1.y), lineHeight, dataType
				);
	}
	
	/**
	 * The right edge is the left side (p1.x) of rightReference and the bottom edge is the top of
	 * bottomReference.
	 */
	public String readBelow(Entry entry, double marginLeft, Entry rightReference, Entry bottomReference, int lineHeight, DataType dataType) {
		return readArea(
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y),
				new Point(rightReference.p1.x, entry.p3.y), 
				new Point(rightReference.p1.x, bottomReference.p1.y), 
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), bottomReference.p1.y), lineHeight, dataType);
	}
	
	/**
	 * The top edge is pushed down by offset times the anchor's height, while marginBottom is still
	 * measured from the anchor's bottom edge.
	 */
	public String readBelowWithOffset(Entry entry, double marginLeft, double marginRight, double marginBottom, double offset) {
		return readArea(
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y + ((int)(entry.getHeight() * offset))),
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y + ((int)(entry.getHeight() * offset))), 
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y + ((int)(entry.getHeight() * marginBottom))), 
				new Point(entry.p4.x - ((int)(entry.getWidth() * marginLeft)), entry.p4.y + ((int)(entry.getHeight() * marginBottom)))
				);
	}
	
	public String readNext(Entry entry, double marginRight, double marginTop, double marginBottom) {
		return readNext(entry, marginRight, marginTop, marginBottom, null);
	}
	
	public String readNext(Entry entry, double marginRight, double marginTop, double marginBottom, DataType dataType) {
		return readNext(entry, marginRight, marginTop, marginBottom, dataType, false);
	}
	
	/**
	 * The box runs from the anchor's right edge out to marginRight times its width, raised by
	 * marginTop and lowered by marginBottom times its height; with a handwritten flag, entries are
	 * glued unless separated by a wide gap.
	 */
	public String readNext(Entry entry, double marginRight, double marginTop, double marginBottom, DataType dataType, boolean handwritten) {
		return readArea(
				new Point(entry.p2.x, entry.p2.y - ((int)(entry.getHeight() * marginTop))),
				new Point(entry.p2.x + ((int)(entry.getWidth() * marginRight)), entry.p2.y - ((int)(entry.getHeight() * marginTop))), 
				new Point(entry.p3.x + ((int)(entry.getWidth() * marginRight)), entry.p3.y + ((int)(entry.getHeight() * marginBottom))), 
				new Point(entry.p3.x, entry.p3.y + ((int)(entry.getHeight() * marginBottom))), dataType, handwritten);
	}
	
	public String readAbove(Entry entry, double marginLeft, double marginRight, double marginTop) {
		// read above is the same as read below if it is used a negative value for marginBottom
		return readBelow(entry, marginLeft, marginRight, -marginTop);
	}
	
	/**
	 * Grows the anchor's own box on all four sides, each margin being a fraction of its width or
	 * height, so the anchor itself is inside the region.
	 */
	public String readAround(Entry entry, double marginLeft, double marginRight, double marginTop, double marginBottom) {
		Point topLeft = new Point(entry.p1.x - ((int)(marginLeft * entry.getWidth())),entry.p1.y - ((int)(marginTop * entry.getHeight()))); 
		Point topRight = new Point(entry.p2.x + ((int)(marginRight * entry.getWidth())), entry.p2.y - ((int)(marginTop * entry.getHeight())));
		Point bottomRight = new Point(topRight.x, entry.p4.y +((int)(marginBottom * entry.getHeight())));
		Point bottomLeft =  new Point(topLeft.x, entry.p3.y +((int)(marginBottom * entry.getHeight())));
		return readArea(
			topLeft, topRight, bottomRight, bottomLeft
		);
	}
	
	/**
	 * Reads the area to the right of the entry, shifted vertically along a slope.
	 *
	 * @param rateOfChangeY vertical shift applied per unit of horizontal distance from the entry
	 */
	public String readNextWithSlope(Entry entry, double marginLeft, double marginRight, double marginTop, double marginBottom, double rateOfChangeY) {
		// The slope term rateOfChangeY times the width shifts the whole box, and each corner
		// shifts again by its own horizontal offset: for p2 (150,100), p3 (150,120), width 100,
		// height 20, margins 0.1,2,0.5,0.5 and rate 0.05, the corners become (160,95), (350,105),
		// (350,145) and (160,135).
		int width = entry.getWidth();
		int height = entry.getHeight();
		int offL = (int)(width * marginLeft);
		int offR = (int)(width * marginRight);
		int offT = (int)(height * marginTop);
		int offB = (int)(height * marginBottom);
		return readArea(
				new Point(entry.p2.x + offL, (int) (entry.p2.y + (rateOfChangeY * width) - offT + (rateOfChangeY * offL))),
				new Point(entry.p2.x + offR, (int) (entry.p2.y + (rateOfChangeY * width) - offT + (rateOfChangeY * offR))), 
				new Point(entry.p3.x + offR, (int) (entry.p3.y + (rateOfChangeY * width) + offB + (rateOfChangeY * offR))),
				new Point(entry.p3.x + offL, (int)  (entry.p3.y + (rateOfChangeY * width) + offB + (rateOfChangeY * offL)))								
		);		
	}
	
	public String readArea(Point p1, Point p2, Point p3, Point p4) {
		// Plain reading: no debug output, no data-type step, single-space joining.
		return readArea(p1, p2, p3, p4, false, null, false);
	}
	
	public String readArea(Point p1, Point p2, Point p3, Point p4, DataType dataType, boolean handwriten) {
		return readArea(p1, p2, p3, p4, false, dataType, handwriten);
	}
	
	/** 
	 * 
	 * p1 ---------- p2
	 * |				|
	 * |				|
	 * |				|
	 * p4 ---------- p3
	 */
	public String readArea(Point p1, Point p2, Point p3, Point p4, boolean debug, DataType dataType, boolean handwriten){
		// An entry counts only when all four corners are inside the polygon, and texts are
		// appended in list order, not by position on the page.
		String ret = "";
		if (debug) {
			System.out.println("######### trying to read ("+p1.x+","+p1.y+"), ("+p2.x+","+p2.y+"),("+p3.x+","+p3.y+"),("+p4.x+","+p4.y+")");
		}
		
		Polygon polygon = new Polygon();
		polygon.addPoint(p1.x, p1.y);
		polygon.addPoint(p2.x, p2.y);
		polygon.addPoint(p3.x, p3.y);
		polygon.addPoint(p4.x, p4.y);	
		Entry lastEntry = null;
		for (Entry entry : entries) {
			String separation;	
			if (handwriten) {
				separation = "";
			} else {
				separation = " ";
			}
			if (handwriten && lastEntry != null) {
				// In handwritten mode a space is added only when the horizontal gap to the
				// previously taken entry exceeds 0.8 times this entry's height: at height 20, a
				// gap of 17 gets a space and a gap of 16 does not.
				if (entry.p1.x - lastEntry.p2.x > entry.getHeight()* 0.8) {
					separation = " ";
				}
			}
			if (polygon.contains(entry.p1) && polygon.contains(entry.p2) && polygon.contains(entry.p3) && polygon.contains(entry.p4)) {
				ret+=separation+entry.getText();
				// lastEntry tracks only entries taken into the result, so gaps are measured
				// between consecutive included entries.
				lastEntry = entry;
			}
		}		
		if (dataType != null) {
			return DataTypeMatcher.match(ret.trim(), dataType);
		}
		return ret.trim();
	}
	
	public String readArea(Point p1, Point p2, Point p3, Point p4, int lineHeight, DataType dataType) {
		return readArea(p1, p2, p3, p4, lineHeight, false, dataType);
	}
	
	public String readArea(Point p1, Point p2, Point p3, Point p4, int lineHeight) {
		return readArea(p1, p2, p3, p4, lineHeight, false, null);
	}
	
	public String readArea(Point p1, Point p2, Point p3, Point p4, DataType dataType) {		
		return readArea(p1, p2, p3, p4, false, dataType, false);
	}
	
	/**
	 * Joins inside entries in list order and starts a new line when an entry's top lies more than
	 * lineHeight below the top of the current line.
	 */
	public String readArea(Point p1, Point p2, Point p3, Point p4, int lineHeight, boolean debug, DataType dataType) {
		String ret = "";
		if (debug) {
			System.out.println("######### trying to read ("+p1.x+","+p1.y+"), ("+p2.x+","+p2.y+"),("+p3.x+","+p3.y+"),("+p4.x+","+p4.y+")");
		}
		Polygon polygon = new Polygon();
		polygon.addPoint(p1.x, p1.y);
		polygon.addPoint(p2.x, p2.y);
		polygon.addPoint(p3.x, p3.y);
		polygon.addPoint(p4.x, p4.y);
		int currY = -1; 
		for (Entry entry : entries) {
			if (polygon.contains(entry.p1) && polygon.contains(entry.p2) && polygon.contains(entry.p3) && polygon.contains(entry.p4)) {
				String pre;
				// With lineHeight 5 and a first top at 100, a top of 104 continues the line with a
				// space, while 106 gets a newline and becomes the new line top; an entry higher
				// than the current line never starts one.
				if (currY != - 1 && entry.p1.y > currY + lineHeight) {
					pre = "\n";
					currY = entry.p1.y;
				} else {
					pre = " ";
				}
				if (currY == -1) {
					currY = entry.p1.y;
				}
				ret+=pre+entry.getText();
			}
		}
		if (dataType != null) {
			return DataTypeMatcher.match(ret.trim(), dataType);
		}
		return ret.trim();		
	}
	
	/**
	 * Uses lineHeight 0, so any vertical separation between two boxes puts them on different
	 * lines.
	 */
	public String readAreaLineOriented(Point p1, Point p2, Point p3, Point p4) {
		return readAreaLineOriented(p1, p2, p3, p4, 0, null);
	}
	
	public String readAreaLineOriented(Point p1, Point p2, Point p3, Point p4, int lineHeight) {
		return readAreaLineOriented(p1, p2, p3, p4, lineHeight, null);
	}
	
	/**
	 * Collects the entries fully inside the polygon, then reorders them by line and left edge
	 * before joining with spaces, so the output no longer depends on list order.
	 */
	public String readAreaLineOriented(Point p1, Point p2, Point p3, Point p4, int lineHeight, DataType dataType) {		
		Polygon polygon = new Polygon();
		polygon.addPoint(p1.x, p1.y);
		polygon.addPoint(p2.x, p2.y);
		polygon.addPoint(p3.x, p3.y);
		polygon.addPoint(p4.x, p4.y);
		List<Entry> l = new ArrayList<>();
		int currY = -1; 
		for (Entry entry : entries) {
			if (polygon.contains(entry.p1) && polygon.contains(entry.p2) && polygon.contains(entry.p3) && polygon.contains(entry.p4)) {
				l.add(entry);
			} 	
		}					
		// An entry sorts first when its bottom is more than lineHeight above the other's top;
		// entries on the same line sort by their left edge.
		Collections.sort(l, new Comparator<Entry>() {
			// Collections.sort is stable, so entries this comparator treats as equal keep their
			// list order.
			@Override
			public int compare(Entry e1, Entry e2) {								
				// different line
				if (e1.p4.y < e2.p1.y - lineHeight) {
					return -1;
				}
				if (e2.p4.y < e1.p1.y - lineHeight) {
					return 1;
				}
				return Integer.compare(e1.p1.x, e2.p1.x);
			}			
		});
		String ret = "";
		for (Entry e : l) {
			ret +=" "+e.getText();
		}
		ret = ret.trim();
		if (dataType != null) {
			return DataTypeMatcher.match(ret.trim(), dataType);
		}
		return ret.trim();	
	}
	
	/**
	 * The box's top-left is offset from the anchor's p1 by p1DiffX times its width and p1DiffY
	 * times its height; its size is p3DiffX times the width and p3DiffY times the height, measured
	 * from that corner: p1 (50,100), width 100, height 20, diffs 1.2,-0.5,3,2 give x 170..470 and
	 * y 90..130.
	 */
	public String read(Entry entry, double p1DiffX, double p1DiffY, double p3DiffX, double p3DiffY, Integer lineHeight, DataType dataType) {
		int x1 = (int) (entry.p1.x + (entry.getWidth() * p1DiffX));
		int y1 = (int) (entry.p1.y + (entry.getHeight() * p1DiffY));
		// TODO maybe x1 here p2diff
		int x2 = (int) (x1 + (entry.getWidth() * p3DiffX));
		int y2 = (int) (y1 + (entry.getHeight() * p3DiffY));
		Point p1 = new Point(x1,y1);
		Point p2 = new Point(x2,y1);
		Point p3 = new Point(x2,y2);
		Point p4 = new Point(x1,y2);
		// A null lineHeight selects the space-joined reader, and any other value selects the
		// reader that inserts newlines.
		if (lineHeight != null) {
			return readArea(p1,p2,p3,p4, lineHeight, dataType);
		}
		return readArea(p1,p2,p3,p4, dataType);
	}
	
	public String read(Entry entry, double p1DiffX, double p1DiffY, double p3DiffX, double p3DiffY) {
		return read(entry, p1DiffX, p1DiffY, p3DiffX, p3DiffY, null, null);
	}
	
	public String read(Entry entry, double p1DiffX, double p1DiffY, double p3DiffX, double p3DiffY, int lineHeight) {
		return read(entry, p1DiffX, p1DiffY, p3DiffX, p3DiffY, lineHeight, null);
	}
	
	public String read(Entry entry, double p1DiffX, double p1DiffY, double p3DiffX, double p3DiffY, DataType dataType) {
		return read(entry, p1DiffX, p1DiffY, p3DiffX, p3DiffY, null, dataType);
	}
	
	/**
	 * Contains a single %s placeholder, so it needs a format call with one argument before it can
	 * be shown.
	 */
	private static String LICENSE_MESSAGE = "\n"
			+"######\n"
			+"# This is a proprietary library. It was not possible to verify your PeldeRex license or it was not possible to reach http://%s\n"
			+"######";
}
