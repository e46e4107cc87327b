/*
 * Turns a PDF into a DocumentParser of word entries by extending the PDFBox text stripper.
 * readFile creates a fresh parser, and read parses the file and runs the stripper one page at a
 * time, stopping at the first page that yields empty text. For every text run PDFBox calls
 * writeString, which splits the run into words and turns each word into an Entry whose box is
 * shifted down by the page index times the page height. The target parser and the current page
 * number are shared state between read and the callbacks.
 */
package dev.pelderex.pelderex_document_processing.pdf;

import dev.pelderex.pelderex_document_processing.parser.DocumentParser;
import dev.pelderex.pelderex_document_processing.parser.Entry;

import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfReader extends PDFTextStripper {
	private DocumentParser reading;
	
	private int currentPageInReadingMode;
	
	public PdfReader() throws IOException {
		
	}
	
	/**
	 * The string returned by read is ignored; the filled parser is the result.
	 */
	public DocumentParser readFile(File file) throws FileNotFoundException, IOException {
		reading = new DocumentParser();
		read(file);
		return reading;
	}
	
	/**
	 * When no parser is set, writeString still writes text but records no entries.
	 */
	public void setReading(DocumentParser reading) {
		this.reading = reading;
	}
	
	/**
	 * Only meaningful while a page is being processed, since it reads the stripper's current page.
	 */
	public float getPageWidth() {
		return this.getCurrentPage().getMediaBox().getWidth();
	}
	
	public float getPageHeight() {
		return this.getCurrentPage().getMediaBox().getHeight();
	}
	
    String read(File file) throws FileNotFoundException, IOException {		
		if (reading != null) {
			// Clearing here drops any entries left over from a previously read file.
			reading.clear();
		}
		
    	PDDocument pdDoc = null;
        COSDocument cosDoc = null;
        RandomAccessFile source = new RandomAccessFile(file,"r" );
        String ret = "";
        try {
			PDFParser parser = new PDFParser(source);
		
			parser.parse();
			cosDoc = parser.getDocument();
			pdDoc = new PDDocument(cosDoc);
		
			// Page numbers start at 1 for setStartPage, while entries store them starting at 0.
			int page = 1;       

			// Extract page by page until a page yields no text
			while (true) {
				// Stored so that loadEntry, run from inside getText, knows which page it is on.
				currentPageInReadingMode = page;
			
				setStartPage(page);
				setEndPage(page);
			
				String str = getText(pdDoc);
				// A blank page in the middle also ends the loop, so later pages are not read.
				if (str.equals("")) {
					break;
				}
				page++;
			}
        } finally {
			// The document does not close the file it was parsed from, so both are closed here.
			if (pdDoc != null) {
				pdDoc.close();
			}
			// The file was opened before the try block, so it is closed even when parsing fails.
			source.close();
        }
        return ret;        
    }
	
	/**
	 * For each position whose first character code is one of the three listed values, a second
	 * reference to the same position is inserted before it, changing the list PDFBox passed in.
	 * splitWords pairs text.charAt(i) with textPositions.get(i), so each insert shifts every later
	 * position by one in that pairing.
	 */
	private void handleNonAscii(List<TextPosition> textPositions) {
		// Texto ligado (kangaroo) no pdf pode ser lido de forma diferentetorna texto diferente
		// "Investimento Imobiliário"
		for (int i = 0; i < textPositions.size(); i++) {
			if (textPositions.get(i).getCharacterCodes()[0] == 1831 ||
				textPositions.get(i).getCharacterCodes()[0] == 64257 ||
				textPositions.get(i).getCharacterCodes()[0] == 64258) {
				
				textPositions.add(i, textPositions.get(i));						
				// Skips the inserted copy; without this the original, now at i + 1, would match
				// again and the loop would never end.
				i++;
			}
			
		}
	}
	
	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		// Texto ligado (kangaroo) no pdf pode ser lido de forma diferentetorna texto diferente
		// "Investimento Imobiliário"
		handleNonAscii(textPositions);
		
		if (reading != null) {
			List<List<TextPosition>> listListPositions = splitWords(text, textPositions);
			
			for (List<TextPosition> listPositions : listListPositions) {
				Entry e = loadEntry(listPositions);
				if (e.getText().equals("")) continue;		
				
				reading.addEntry(e);
			}
		}
		
		// The text must still reach the output, because read ends when getText returns an empty
		// string.
		output.write(text);		
    }
	
	/**
	 * Point A takes the smallest x and top y and point C the largest right edge and baseline,
	 * starting from -1 as an unset mark. The top is the baseline minus half the ascent: with a
	 * descriptor ascent of 800 and font size 12, ascent is 9.6 and y = 100 gives a top of 96.
	 * Spaces and glyphs with no font descriptor are skipped, so a word made only of them keeps -1
	 * plus the page offset.
	 */
	private Entry loadEntry(List<TextPosition> listPositions) {
		Entry ret = new Entry(); 
		ret.setPage(currentPageInReadingMode - 1);
		
		ret.p1 = new Point(-1,-1);
		ret.p3 = new Point(-1,-1);
		
		ret.setText(listTextPositionToText(listPositions));	
		
		// Pages are stacked in one tall strip: the third page of a 792-high document starts at y =
		// 1584.
		int startY = ((int) listPositions.get(0).getPageHeight()) * (currentPageInReadingMode-1) ;
		
		float ascent = 0;
		
		for (TextPosition tp : listPositions) {
			if (tp.getUnicode().equals(" ")) continue;
			int x = (int) tp.getX();
			int x_w = (int) (tp.getX() + tp.getWidth());
			
			try {
				ascent = (tp.getFont().getFontDescriptor().getAscent() / 1000) * tp.getFontSize();
			} catch (NullPointerException ex) {
				continue;
			}
			
			int y_h = (int) tp.getY();
			
			int y = (int) tp.getY() - (int) (ascent / 2);	
			
			// With a size of 1 the point size is used: ascent 0.8 at 12 pt gives (int)(0.8 * 12 /
			// 2) = 4.
			if (tp.getFontSize() == 1) {
				int char_fontsize = (int) tp.getFontSizeInPt();
				int font_size = (int) (ascent * char_fontsize / 2);
				y = (int) tp.getY() - font_size;				
			}		
										
			if (ret.p1.x == -1 || ret.p1.x > x) ret.p1.x = x;
			if (ret.p1.y == -1 || ret.p1.y > y) ret.p1.y = y;
			
			if (ret.p3.x == -1 || ret.p3.x < x_w) ret.p3.x = x_w;
			if (ret.p3.y == -1 || ret.p3.y < y_h ) ret.p3.y = y_h;	
		}
		
		ret.p1.y += startY;
		ret.p3.y += startY;
		
		// B and D are built from A and C, so the box is always axis-aligned.
		ret.p2 = new Point(ret.p3.x, ret.p1.y);
		ret.p4 = new Point(ret.p1.x, ret.p3.y);
		
		return ret;
	}
	
	private String listTextPositionToText(List<TextPosition> textPositions) {
		StringBuilder builder = new StringBuilder();
		for (TextPosition tp : textPositions) {
			if (tp.getUnicode().equals(" ")) continue;
			builder.append(tp.getUnicode());
		}
		return builder.toString().trim();
	}
	
	/**
	 * Walks the text and positions in step and cuts before a space, a character 160 or a glyph
	 * that is too far from the previous one. A cut happens only when start != i, so no group is
	 * empty, which loadEntry needs for its get(0). A space starts the following group: "ab cd"
	 * gives [a,b] and [space,c,d]. The groups are views backed by the original list.
	 */
	private List<List<TextPosition>> splitWords(String text, List<TextPosition> textPositions) {
		List<List<TextPosition>> ret = new ArrayList<List<TextPosition>>();
    	int start = 0;
    	
    	TextPosition lastPos = null;
    	
    	int i;
    	
    	for (i = 0; i < text.length(); i++) {
    		if (i >= textPositions.size()) {
    			break;
    		}
    		
    		if ((text.charAt(i) == ' ' || text.charAt(i) == 160 || (lastPos != null && !validDistance(lastPos, textPositions.get(i)))) && start != i) {
    			List<TextPosition> l = textPositions.subList(start, i);    			    			
    			ret.add(l);
        		start = i;
        	}
    		
    		lastPos = textPositions.get(i);
    	}
    	    	
    	if (start != i) {
    		List<TextPosition> l = textPositions.subList(start, i);
			ret.add(l);
    	}
    		
    	return ret;
	}
	
	/**
	 * Measures from the end of the first glyph to the start of the next and compares with the
	 * first glyph's font size: ends at (50,100), next at (53,100), size 10 gives 3 < 10, the same
	 * word.
	 */
	private boolean validDistance(TextPosition tp1, TextPosition tp2) {
		double p1x = tp1.getX() + tp1.getIndividualWidths()[0];
		double p1y = tp1.getY();
		double p2x = tp2.getX();
		double p2y = tp2.getY();
		
		double height = tp1.getFontSize();
		
		return Point.distance(p1x, p1y, p2x, p2y) < height;
	}

	/**
	 * Expects a list of nine-element arrays: the text, then x and y for A, B, C and D, all as
	 * Integer; any other shape throws ClassCastException. Page and index are left unset, and a
	 * parser must already be set.
	 */
	public void loadEntries(Object entries) {
		@SuppressWarnings("unchecked")
		List<Object[]> listEntries = (List<Object[]>) entries;
		
		for (Object[] entry : listEntries) {
			Entry e = new Entry();
			e.setText((String)entry[0]);
			e.p1 = new Point((int)entry[1], (int)entry[2]);
			e.p2 = new Point((int)entry[3], (int)entry[4]);
			e.p3 = new Point((int)entry[5], (int)entry[6]);
			e.p4 = new Point((int)entry[7], (int)entry[8]);
			
			reading.addEntry(e);
		}
	}
}
