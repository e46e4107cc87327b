/*
 * Runs Tesseract OCR on image files, on PDFs (whose pages are first rendered to images) and on
 * in-memory images. Chained setters store options in fields (render DPI, optional threshold, case
 * conversion, tessdata path) or pass the language straight to the shared engine. Each OCR method
 * checks its input, hands the data path to the engine, and loads the pages. It then optionally
 * thresholds each page and returns plain text, per-page strings, boxed words or Entry objects, or
 * writes a text file. dataset must be called before any OCR method, and the engine and options
 * carry over between calls on one instance.
 */
package dev.pelderex.botTesseract;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI.TessOcrEngineMode;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.Word;

import org.apache.commons.io.FilenameUtils;

public class BotTesseractPlugin {
	
	/**
	 * Dots per inch at which PDF pages are rendered before OCR; it plays no part for image files
	 * or BufferedImage input.
	 */
	private int renderRate = 72;
	/**
	 * At most one of the two case flags is true, because toUpperCase and toLowerCase each clear
	 * the other; with both false, Tesseract's text is returned as is.
	 */
	private boolean toUpperCase = false;
	private boolean toLowerCase = false;
	/**
	 * When null no thresholding is done; otherwise each page image is replaced by what
	 * ImageOperations.threshold returns for this value before recognition.
	 */
	private Integer threshold = null;
	/**
	 * Tessdata directory set on the engine at the start of each OCR call; every OCR method throws
	 * NullPointerException while it is still null.
	 */
	private String dataPath = null;
	
	/**
	 * Single engine shared by all calls, so a language set through setLanguage stays in effect for
	 * every later recognition.
	 */
	private ITesseract tess = new Tesseract();
	
	public BotTesseractPlugin() {
		// OEM_DEFAULT lets Tesseract choose the engine mode from what the loaded language data
		// supports.
		tess.setOcrEngineMode(TessOcrEngineMode.OEM_DEFAULT);
	}
	
	//Methods
	public BotTesseractPlugin setRenderRate(Integer renderRate) {
		this.renderRate = renderRate;
		return this;
	}
	
	public BotTesseractPlugin setThreshold(Integer threshold) {
		this.threshold = threshold;
		return this;
	}
	
	public BotTesseractPlugin dataset(String pathDataset) {
		dataPath = pathDataset;
		return this;
	}
	
	public BotTesseractPlugin setLanguage(String language){
		tess.setLanguage(language);
		return this;
	}
	
	public BotTesseractPlugin toUpperCase() {
		toUpperCase = true;
		toLowerCase = false;
		return this;
	}
	
	public BotTesseractPlugin toLowerCase() {
		toUpperCase = false;
		toLowerCase = true;
		return this;
	}
	
	/**
	 * Recognizes words on every page of a PDF or image file and returns them, in page order, as a
	 * List of Object arrays. Each array holds the text, then the four corners of its box clockwise
	 * from top-left: a box at (10,20) of width 30 and height 5 gives
	 * {text,10,20,40,20,40,25,10,25}.
	 */
	public Object entries(File file) throws IOException, TesseractException {
		List<Object[]> entries = new ArrayList<Object[]>();
		
		// Both checks run before the engine is touched, so a bad argument fails without changing
		// the data path.
		if(!file.isFile()) {
			throw new IOException("The object it's not an file!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		System.out.println("Start: "+file.getName());
		PdfHandler p = new PdfHandler();
		
		List<BufferedImage> lstImages = null;
		// The type comes from the file URL connection. Any type containing pdf takes the render
		// path; anything else must have the major type image or the call fails.
		String mimetype = file.toURL().openConnection().getContentType();
		if(mimetype.contains("pdf")) {
			lstImages = p.pdfToImage(file, renderRate);
		} else {
			String type = mimetype.split("/")[0];
			if(!type.equals("image")) {
				throw new IOException("The file it's not a validy type!");
			}
			lstImages = new ArrayList<BufferedImage>();
			lstImages.add(readImage(file));
		}
		
		for(int k=0;k<lstImages.size();k++) {
			
			BufferedImage temp = lstImages.get(k);
			// Thresholding happens per page just before recognition, so it also covers PDF pages
			// rendered at renderRate.
			if(threshold != null) {
				temp = ImageOperations.threshold(lstImages.get(k), threshold);
			}
			List<Word> words = tess.getWords(temp, TessPageIteratorLevel.RIL_WORD);
			for(Word word: words) { 
				String text;
				text = word.getText();
				// Both case checks run, but the setters keep the flags exclusive, so at most one
				// conversion applies.
				if(toLowerCase) {
					text = text.toLowerCase();
				}
				if(toUpperCase) {
					text = text.toUpperCase();
				}
				Point p1 = word.getBoundingBox().getLocation();
				Object[] o = new Object[] {text, p1.x, p1.y, p1.x + word.getBoundingBox().width, p1.y, p1.x + word.getBoundingBox().width, p1.y + word.getBoundingBox().height, p1.x, p1.y + word.getBoundingBox().height};
				entries.add(o);

			}
			
		}
		
		return entries;
	}
	
	/**
	 * Same word boxes as the File overload, for a single in-memory image; the parameter is
	 * reassigned to the thresholded result when a threshold is set.
	 */
	public Object entries(BufferedImage image) throws IOException, TesseractException {
		List<Object[]> entries = new ArrayList<Object[]>();
		
		if(image == null) {
			throw new IOException("The object it's null!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
			
		if(threshold != null) {
			image = ImageOperations.threshold(image, threshold);
		}
		List<Word> words = tess.getWords(image, TessPageIteratorLevel.RIL_WORD);
		for(Word word: words) { 
			String text;
			text = word.getText();
			if(toLowerCase) {
				text = text.toLowerCase();
			}
			if(toUpperCase) {
				text = text.toUpperCase();
			}
			Point p1 = word.getBoundingBox().getLocation();
			Object[] o = new Object[] {text, p1.x, p1.y, p1.x + word.getBoundingBox().width, p1.y, p1.x + word.getBoundingBox().width, p1.y + word.getBoundingBox().height, p1.x, p1.y + word.getBoundingBox().height};
			entries.add(o);

		}
		return entries;
	}
	
	/**
	 * Recognizes every page and joins the trimmed page texts with no separator, so pages reading
	 * "ab\n" and " cd" give "abcd"; toListString keeps pages apart instead.
	 */
	public String toText(File file) throws TesseractException, IOException {	
		
		if(!file.isFile()) {
			throw new IOException("The object it's not an file!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		System.out.println("Start: "+file.getName());
		PdfHandler p = new PdfHandler();
		
		List<BufferedImage> lstImages = null;
		String mimetype = file.toURL().openConnection().getContentType();
		if(mimetype.contains("pdf")) {
			lstImages = p.pdfToImage(file, renderRate);
		} else {
			String type = mimetype.split("/")[0];
			if(!type.equals("image")) {
				throw new IOException("The file it's not a validy type!");
			}
			lstImages = new ArrayList<BufferedImage>();
			lstImages.add(readImage(file));
		}
		
		String textToWrite = "";
		for(int k=0;k<lstImages.size();k++) {
			BufferedImage temp = lstImages.get(k);
			if(threshold != null) {
				temp = ImageOperations.threshold(lstImages.get(k), threshold);
			}
			String text = tess.doOCR(temp).trim();
			if(toLowerCase) {
				text = text.toLowerCase();
			}
			if(toUpperCase) {
				text = text.toUpperCase();
			}
			textToWrite = textToWrite + text;
		}
		
		
		return textToWrite;
	}
	
	/**
	 * Single-image form of toText: returns the trimmed, case-converted text of the whole image.
	 */
	public String toText(BufferedImage image) throws TesseractException, IOException {	
		
		if(image == null) {
			throw new IOException("The object it's null!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		
		String textToWrite = "";
		if(threshold != null) {
			image = ImageOperations.threshold(image, threshold);
		}
		String text = tess.doOCR(image).trim();
		if(toLowerCase) {
			text = text.toLowerCase();
		}
		if(toUpperCase) {
			text = text.toUpperCase();
		}
		textToWrite = textToWrite + text;
		return textToWrite;
	}
		
	/**
	 * Writes the toText result of fileIn and returns the written file, or returns null without
	 * writing when the recognized text is empty. A directory pathOut receives the input's name
	 * with its extension replaced by .txt, so scan.pdf becomes scan.txt. Any other pathOut is used
	 * as the file path itself and is overwritten.
	 */
	public File toFileTxt(File fileIn, String pathOut) throws TesseractException, IOException {
		File ret = null;
		String textToWrite = toText(fileIn);
		if(!textToWrite.equals("")) {
			String fileNameWithOutExt = FilenameUtils.removeExtension(fileIn.getName());
			BufferedWriter writer;
			if(new File(pathOut).isDirectory()) {
				writer = new BufferedWriter(new FileWriter(pathOut + "/" + fileNameWithOutExt + ".txt"));
			} else {
				writer = new BufferedWriter(new FileWriter(pathOut));
			}
			// The finally block closes the writer even when writing throws, and closing also
			// flushes the buffered text to disk.
			try {
				writer.write(textToWrite);
			} finally {
				writer.close();
			}
			// The directory test is repeated here to rebuild the same path that was just written.
			ret = new File(pathOut).isDirectory() ? new File(pathOut + "/" + fileNameWithOutExt + ".txt") : new File(pathOut);
		}
		textToWrite = "";
		System.out.println("End");
		return ret;
	}
	
	/**
	 * Works like the File overload, but an image carries no name, so a fixed base name is used and
	 * made unique inside a directory pathOut.
	 */
	public File toFileTxt(BufferedImage image, String pathOut) throws TesseractException, IOException {
		File ret = null;
		String textToWrite = toText(image);
		if(!textToWrite.equals("")) {
			String fileNameWithOutExt = "pelderex-ocr-output";
			int i = 1;
			// Picks the first unused name: pelderex-ocr-output.txt, then pelderex-ocr-output
			// (1).txt, (2) and so on. This only affects the result when pathOut is a directory.
			while(new File(pathOut + "/" + fileNameWithOutExt + ".txt").exists()) {
				fileNameWithOutExt = "pelderex-ocr-output (" + i + ")";
				i = i + 1;
			}
			BufferedWriter writer;
			if(new File(pathOut).isDirectory()) {
				writer = new BufferedWriter(new FileWriter(pathOut + "/" + fileNameWithOutExt + ".txt"));
			} else {
				writer = new BufferedWriter(new FileWriter(pathOut));
			}
			try {
				writer.write(textToWrite);
			} finally {
				writer.close();
			}
			ret = new File(pathOut).isDirectory() ? new File(pathOut + "/" + fileNameWithOutExt + ".txt") : new File(pathOut);
		}
		textToWrite = "";
		System.out.println("End");
		return ret;
	}

	/**
	 * BLOCK = 0
	 * PARAGRAPH = 1
	 * LINE = 2
	 * WORD = 3
	 * CHARACTER = 4
	 * */
	public enum EntryType{
		/**
		 * toTextCoordinates maps each constant to a Tesseract page-iterator level: BLOCK to
		 * RIL_BLOCK, PARAGRAPH to RIL_PARA, LINE to RIL_TEXTLINE, WORD to RIL_WORD and CHARACTER
		 * to RIL_SYMBOL.
		 */
		BLOCK,PARAGRAPH,LINE,WORD,CHARACTER;
	}
	
	/**
	 * Performs OCR in a file and return a list of strings, each page in a position
	 * 
	 * @param file: The page or document to perform OCR
	 * 
	 * @return A list of strings
	 * */
	public List<String> toListString(File file) throws IOException, TesseractException{
		if(!file.isFile()) {
			throw new IOException("The object it's not an file!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		List<String> ret = new ArrayList<String>();
		System.out.println("Start: "+file.getName());
		PdfHandler p = new PdfHandler();
		
		List<BufferedImage> lstImages = null;
		String mimetype = file.toURL().openConnection().getContentType();
		if(mimetype.contains("pdf")) {
			lstImages = p.pdfToImage(file, renderRate);
		} else {
			String mtype = mimetype.split("/")[0];
			if(!mtype.equals("image")) {
				throw new IOException("The file it's not a validy type!");
			}
			lstImages = new ArrayList<BufferedImage>();
			lstImages.add(readImage(file));
		}
		
		for(int k=0;k<lstImages.size();k++) {
			BufferedImage temp = lstImages.get(k);
			if(threshold != null) {
				temp = ImageOperations.threshold(lstImages.get(k), threshold);
			}
			String text = tess.doOCR(temp).trim();
			if(toLowerCase) {
				text = text.toLowerCase();
			}
			if(toUpperCase) {
				text = text.toUpperCase();
			}
			// One element per page in page order, so an image file always yields a one-element
			// list.
			ret.add(text);
		}
		
		return ret;
	}
	
	/**
	 * Performs OCR in a image and return a list holding the recognized text
	 * 
	 * @param image: The image to perform OCR
	 * 
	 * @return A list of strings
	 * */
	public List<String> toListString(BufferedImage image) throws IOException, TesseractException{
		if(image == null) {
			throw new IOException("The object it's null!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		List<String> ret = new ArrayList<String>();
		
		if(threshold != null) {
			image = ImageOperations.threshold(image, threshold);
		}
		String text = tess.doOCR(image).trim();
		if(toLowerCase) {
			text = text.toLowerCase();
		}
		if(toUpperCase) {
			text = text.toUpperCase();
		}
		// The list always holds exactly one element, the text of the whole image.
		ret.add(text);
		
		
		return ret;
	}
	
	/**
	 * Performs OCR in a file and return a list of Entries
	 * 
	 * @param file: The page or document to perform OCR
	 * @param entryType: The type of entry to look for, use the EntryType enum
	 * 
	 * @return A list of entries
	 * */
	public List<Entry> toTextCoordinates(File file, EntryType entryType) throws IOException, TesseractException{
		if(!file.isFile()) {
			throw new IOException("The object it's not an file!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		// Overwritten by the switch below, which covers every EntryType constant.
		int textType = 0;
		
		switch (entryType) {
		case BLOCK:
			textType = TessPageIteratorLevel.RIL_BLOCK;
			break;
		case PARAGRAPH:
			textType = TessPageIteratorLevel.RIL_PARA;
			break;
		case LINE:
			textType = TessPageIteratorLevel.RIL_TEXTLINE;
			break;
		case WORD:
			textType = TessPageIteratorLevel.RIL_WORD;
			break;
		case CHARACTER:
			textType = TessPageIteratorLevel.RIL_SYMBOL;
			break;
		}
		
		List<Entry> ret = new ArrayList<Entry>();
		System.out.println("Start: "+file.getName());
		PdfHandler p = new PdfHandler();
		
		List<BufferedImage> lstImages = null;
		String mimetype = file.toURL().openConnection().getContentType();
		if(mimetype.contains("pdf")) {
			lstImages = p.pdfToImage(file, renderRate);
		} else {
			String type = mimetype.split("/")[0];
			if(!type.equals("image")) {
				throw new IOException("The file it's not a validy type!");
			}
			lstImages = new ArrayList<BufferedImage>();
			lstImages.add(readImage(file));
		}
		
		for(int k=0;k<lstImages.size();k++) {
			
			BufferedImage temp = lstImages.get(k);
			if(threshold != null) {
				temp = ImageOperations.threshold(lstImages.get(k), threshold);
			}
			// Items at the chosen level come back with their boxes. p1 is the top-left corner and
			// p2 the bottom-right, so a box at (10,20) sized 30 by 5 gives p2 (40,25).
			List<Word> words = tess.getWords(temp, textType);
			for(Word word: words) { 
				String text;
				text = word.getText();
				if(toLowerCase) {
					text = text.toLowerCase();
				}
				if(toUpperCase) {
					text = text.toUpperCase();
				}
				Point p1 = word.getBoundingBox().getLocation();
				Point p2 = new Point(p1.x + word.getBoundingBox().width, p1.y + word.getBoundingBox().height);
				Entry e = new Entry(p1, p2, text);
				ret.add(e);

			}
			
		}
		
		return ret;
	}
	
	/**
	 * Performs OCR in a image and return a list of Entries
	 * 
	 * @param image: The image to perform OCR
	 * @param entryType: The type of entry to look for, use the EntryType enum
	 * 
	 * @return A list of entries
	 * */
	public List<Entry> toTextCoordinates(BufferedImage image, EntryType entryType) throws IOException, TesseractException{
		if(image == null) {
			throw new IOException("The object is null!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		int textType = 0;
		
		switch (entryType) {
		case BLOCK:
			textType = TessPageIteratorLevel.RIL_BLOCK;
			break;
		case PARAGRAPH:
			textType = TessPageIteratorLevel.RIL_PARA;
			break;
		case LINE:
			textType = TessPageIteratorLevel.RIL_TEXTLINE;
			break;
		case WORD:
			textType = TessPageIteratorLevel.RIL_WORD;
			break;
		case CHARACTER:
			textType = TessPageIteratorLevel.RIL_SYMBOL;
			break;
		}
		
		List<Entry> ret = new ArrayList<Entry>();
		PdfHandler p = new PdfHandler();
			
		if(threshold != null) {
			image = ImageOperations.threshold(image, threshold);
		}
		List<Word> words = tess.getWords(image, textType);
		for(Word word: words) { 
			String text;
			text = word.getText();
			if(toLowerCase) {
				text = text.toLowerCase();
			}
			if(toUpperCase) {
				text = text.toUpperCase();
			}
			Point p1 = word.getBoundingBox().getLocation();
			Point p2 = new Point(p1.x + word.getBoundingBox().width, p1.y + word.getBoundingBox().height);
			Entry e = new Entry(p1, p2, text);
			ret.add(e);

		}
		
		return ret;
	}
	
	/**
	 * Performs OCR in a region of each page of a file and return a list of strings
	 * 
	 * @param file: The page or document to perform OCR
	 * @param x1: Point x of top-left corner
	 * @param y1: Point y of top-left corner
	 * @param x2: Point x of bottom-right corner
	 * @param y2: Point y of bottom-rigth corner
	 * 
	 * @return A list of strings
	 * */
	public List<String> toTextCoordinates(File file, int x1, int y1, int x2, int y2) throws IOException, TesseractException{
		if(!file.isFile()) {
			throw new IOException("The object it's not an file!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		List<String> ret = new ArrayList<String>();
		System.out.println("Start: "+file.getName());
		PdfHandler p = new PdfHandler();
		
		List<BufferedImage> lstImages = null;
		String mimetype = file.toURL().openConnection().getContentType();
		if(mimetype.contains("pdf")) {
			lstImages = p.pdfToImage(file, renderRate);
		} else {
			String type = mimetype.split("/")[0];
			if(!type.equals("image")) {
				throw new IOException("The file it's not a validy type!");
			}
			lstImages = new ArrayList<BufferedImage>();
			lstImages.add(readImage(file));
		}
		
		for(int k=0;k<lstImages.size();k++) {
			BufferedImage temp = lstImages.get(k);
			if(threshold != null) {
				temp = ImageOperations.threshold(lstImages.get(k), threshold);
			}
			// The corners become a Rectangle of width x2-x1 and height y2-y1, so (10,20)-(110,70)
			// reads a 100 by 50 region at (10,20) on every page. For PDFs the coordinates are
			// pixels of the rendered page and depend on renderRate. Unlike the other methods, the
			// text here is neither trimmed nor case-converted.
			ret.add(tess.doOCR(temp, new Rectangle(x1, y1, x2-x1, y2-y1)));
		}
		
		return ret;
	}
	
	/**
	 * Performs OCR in a region of a image and return a list of strings
	 * 
	 * @param image: The image to perform OCR
	 * @param x1: Point x of top-left corner
	 * @param y1: Point y of top-left corner
	 * @param x2: Point x of bottom-right corner
	 * @param y2: Point y of bottom-rigth corner
	 * 
	 * @return A list of strings
	 * */
	public List<String> toTextCoordinates(BufferedImage image, int x1, int y1, int x2, int y2) throws IOException, TesseractException{
		if(image == null) {
			throw new IOException("The object it null!");
		}
		if(dataPath == null) {
			throw new NullPointerException("Dataset path is null!");
		}
		
		tess.setDatapath(dataPath);
		List<String> ret = new ArrayList<String>();
			
		if(threshold != null) {
			image = ImageOperations.threshold(image, threshold);
		}
		// Same region rule as the File overload, applied to the possibly thresholded image; the
		// list has a single element.
		ret.add(tess.doOCR(image, new Rectangle(x1, y1, x2-x1, y2-y1)));
		
		return ret;
	}

	/**
	 * An image file that no ImageIO decoder reads is not a valid type.
	 */
	private static BufferedImage readImage(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		// ImageIO.read returns null instead of throwing when no installed reader recognizes the
		// data, so that case becomes the same IOException as an unsupported type.
		if(image == null) {
			throw new IOException("The file it's not a validy type!");
		}
		return image;
	}
}
