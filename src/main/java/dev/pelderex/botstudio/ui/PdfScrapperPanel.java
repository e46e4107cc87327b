/*
 * Shows a PDF or image document one page at a time and lets the user drag two boxes: first an
 * anchor box around some text, then a read area. Each pair is saved per page as a CropAreaPair,
 * and the read area is reported to the listener as offsets relative to the anchor's size.
 * loadDocumentFile renders the pages with PDFBox. When the PDF has extractable text, words are
 * looked up through the parser's positioned entries; otherwise the text is found by OCR through
 * the Tesseract plugin. Mouse press and release drive a three-state machine, and paint draws the
 * page, the box being dragged and the saved areas, scaled by coef (rendered pixels per document
 * unit). loadDocumentFile must run before paging, zooming or mouse input, because those read
 * documentPages and currentSelectedAreas.
 */
package dev.pelderex.botstudio.ui;

import com.google.gson.Gson;

import dev.pelderex.botTesseract.BotTesseractPlugin;
import dev.pelderex.pelderex_document_processing.parser.DocumentParser;
import dev.pelderex.pelderex_document_processing.parser.Entry;
import dev.pelderex.pelderex_document_processing.pdf.PdfReader;
import dev.pelderex.botstudio.controller.PreferencesController;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.model.CropAreaPair;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.sourceforge.tess4j.TesseractException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

public class PdfScrapperPanel extends JPanel implements PdfScrapperDialogListener, MouseMotionListener, MouseListener {
	
	private static final long serialVersionUID = 1321648684992268563L;
	
	/**
	 * Painting and mouse mapping use this scale; reset puts it back to this default.
	 */
	private static double DEFAULT_ZOOM_FACTOR = 1d;
	
	/**
	 * At 72 DPI one rendered pixel equals one PDF point, so at zoom 1 panel coordinates and PDF
	 * coordinates match.
	 */
	private static int DEFAULT_PDF_DPI = 72;
	
	/**
	 * Resolution used for OCR renders of text-less PDFs, much finer than the display render.
	 */
	private static int DEFAULT_OCR_DPI = 400;
	
	/**
	 * The current image being shown by this panel
	 */
	private BufferedImage currentImage;
	/**
	 * The current page rendered at DEFAULT_OCR_DPI, refreshed by updateImage only for a PDF with a
	 * parser that is read as an image.
	 */
	private BufferedImage currentOcrImage;
	
	/**
	 * Null for plain images and when reading fails; otherwise it supplies the full text and the
	 * positioned word entries.
	 */
	private DocumentParser parser;
		
	/**
	 * The different states of this panel.
	 */
	private enum State {
		/**
		 * SCRAP_ANCCHOR waits for the anchor drag, SCRAP_READ_AREA has an anchor and waits for the
		 * read area, and WORD_SELECTION highlights a word given to selectWord.
		 */
		SCRAP_ANCCHOR, SCRAP_READ_AREA, WORD_SELECTION
	};

	private BotTesseractPlugin tesseractPlugin = new BotTesseractPlugin();
	private PdfReader pdfReader;
	/**
	 * Width of the first zoomed render after a load, set lazily by setZoom; it is the coef
	 * denominator when there is no parser.
	 */
	private Float originalWidht;

	// The last render timestamp.
	private long lastRender = 0;

	// The current image offset
	private int imageX = 0;
	private int imageY = 0;

	// The panel width
	private int width;
	// The panel height
	private int height;
	/**
	 * Width at construction; updateImage never makes the panel narrower than this.
	 */
	private int defaultWidth;

	// zoom property
	private boolean zoom = false;

	// dragging property
	private boolean dragged = false;

	// show the instruction label
	private boolean label = false;

	// The anchor top-left point
	private Point anchorP1 = null;

	// The anchor bottom-right point
	private Point anchorP2 = null;

	// Top left point of the read
	private Point readP1 = null;

	// Bottom right point of the read
	private Point readP2 = null;

	/**
	 * Word highlight corners in document units, multiplied by coef when painted.
	 */
	private Point selectionP1 = null;

	private Point selectionP2 = null;

	// margin
	private static int margin = 0;

	// The zoom factor (1.0 means no zoom)
	private double zoomFactor = DEFAULT_ZOOM_FACTOR;

	//DPI
	private int PDF_DPI = DEFAULT_PDF_DPI;

	// Last mouse position
	private Point lastMousePosition = new Point();

	// Our listener.
	private PdfModuleListener listener;

	// The last time the component painted itself, in milliseconds.
	private long lastComponentPaint = 0;
	
	/**
	 * Re-opened for the content-type check, every zoom, every OCR render and anchor releases on
	 * later pages.
	 */
	private File currentDocumentFile;
	/**
	 * One rendered image per page; a plain image document has a single entry.
	 */
	private List<BufferedImage> documentPages;
	
	private int currentPage = 0;
	
	/**
	 * True for images and for PDFs without text; it makes lookups use OCR instead of the parser.
	 */
	private boolean readAsImage = false;

	/**
	 * Every reset returns the panel to SCRAP_ANCCHOR.
	 */
	private State state = State.SCRAP_ANCCHOR;

	/**
	 * Text found under the anchor; it is passed to the listener together with the read-area
	 * offsets.
	 */
	private String anchorText;
	
	private List<Entry> currentEntries;
	
	/**
	 * Indexed by page number, with one list per page created in loadDocumentFile.
	 */
	private List<List<CropAreaPair>> currentSelectedAreas;

	private CropAreaPair currentArea;

	private boolean cropVisibility = true;

	/**
	 * Document coordinates are multiplied by coef to paint them, and panel coordinates are divided
	 * by it before they are stored.
	 */
	private float coef = 1;

	/**
	 * Set by setZoom just before updateImage so that the OCR re-render is skipped; updateImage
	 * clears it.
	 */
	private boolean isZoom = false;

	// Horizontal offset used to center the image in the panel
	int marginX;
	
	/**
	 * Creates a new PdfScrapperPanel of the given size.
	 * 
	 * @param width    The width
	 * @param height   The height
	 * @param listener The listener for this panel.
	 */
	public PdfScrapperPanel(int width, int height, PdfModuleListener listener) {
		this.width = width;
		this.defaultWidth = width;
		this.height = height;
		this.listener = listener;
		setPreferredSize(new Dimension(width, height));
		addMouseMotionListener(this);
		this.addMouseListener(this);
		// If the reader cannot be created, pdfReader stays null and the error is only printed.
		try {
			this.pdfReader = new PdfReader();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public int getCurrentPage() {
		return this.currentPage;
	}
	
	public void updateImage(BufferedImage newImage) {
		
		// The OCR image depends only on the page, so it is refreshed on page changes and loads but
		// not during a zoom of the same page.
		if (!isZoom && this.parser != null && this.readAsImage) {
			try {
				this.renderOcrImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.isZoom = false;
		this.currentImage = newImage;
		
		// Takes the larger of the image width and defaultWidth, so a 612 px page in an 800 px
		// panel keeps 800; the height always follows the image.
		this.width = newImage.getWidth() > this.defaultWidth ? newImage.getWidth() : this.defaultWidth;
		this.height = newImage.getHeight();
		setPreferredSize(new Dimension(this.width, this.height));
		// Clears any half-drawn box and the state, so a page change or zoom never keeps a
		// selection made at the old scale.
		reset();
	}
	
	/**
	 * Valid only after loadDocumentFile has filled documentPages.
	 */
	public Integer getNumberOfPages() {
		return this.documentPages.size();
	}
	
	public void loadDocumentFile(File file) {
		this.currentPage = 0;
		this.currentDocumentFile = file;	
	
		// Cleared so the next setZoom records the width of the new document.
		this.originalWidht = null;
		
		// The first render is at zoom 1, which is PDF_DPI.
		int zoom = 1;
	
		try {
			
			// Any type string containing pdf is rendered with PDFBox; everything else is read as a
			// single image.
			String mimetype = currentDocumentContentType();

			this.parser = null;
			
			if (mimetype.contains("pdf")) {

				this.documentPages = PDFtoImage(zoom);

				
				try {
					// A read failure leaves parser null, which then forces OCR.
					this.parser = this.pdfReader.readFile(this.currentDocumentFile);
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// A PDF with no extractable text, or whose text cannot be read, is handled by OCR like
				// an image.
				readAsImage = this.parser == null || this.parser.getFullText().equals("");	
				
				// getText switches PDF_DPI to the OCR value only temporarily; this makes sure a
				// new PDF starts at the display DPI.
				PDF_DPI = DEFAULT_PDF_DPI;
		
			} else {
				this.readAsImage = true;
				this.documentPages = new ArrayList<>();
				this.documentPages.add(ImageIO.read(file));
			}

			// Page 0 is shown first; for a text-less PDF this also produces its OCR image.
			updateImage(this.documentPages.get(this.currentPage));
			// Page-relative entries exist only for text PDFs; for everything else they are null.
			if(this.parser != null && !this.readAsImage) {
				this.currentEntries();
			}else {
				this.currentEntries = null;
			}
				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Built after the try, with one empty list per page, so areas saved for the previous
		// document are dropped.
		this.currentSelectedAreas = new ArrayList<>();
		
		for(int i = 0; i < documentPages.size(); i++) {
			this.currentSelectedAreas.add(new ArrayList<CropAreaPair>());
		}

		
	}

	public void setZoom(float zoom) {
	
		
		// A PDF is re-rendered page by page at PDF_DPI times zoom, so zoom 1.5 gives 108 DPI; an
		// image is rescaled from the file.
		try {
			String mimetype = currentDocumentContentType();
			
			
			if (mimetype.contains("pdf")) {

				this.documentPages = PDFtoImage(zoom);
				
			} else {
				
				this.documentPages = new ArrayList<>();
				this.documentPages.add(resizeImage(zoom));
				
			}
			
			// Only the first zoom after a load sets this, so that zoom level acts as scale 1: a
			// first render 800 px wide followed by one 1600 px wide gives coef 2.
			if(this.originalWidht == null) {
				this.originalWidht = (float)this.documentPages.get(this.currentPage).getWidth();	
			}
			
			this.isZoom = true;
		
			updateImage(this.documentPages.get(this.currentPage));
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		BufferedImage imagePdf = documentPages.get(this.currentPage);
		
		// With a parser, coef is the rendered width over the reader's page width; a 612-point page
		// at zoom 2 renders 1224 px wide, so coef is 2.
		this.coef = imagePdf == null ? 1f : this.coefCoordinate(imagePdf, this.parser);
		
		
	}
	
	public void setPage(int page) {
		// Asking for the page already shown does nothing, so its selections survive; any other
		// page goes through updateImage, which resets them.
		if (page != this.currentPage) {

			this.currentPage = page;

			updateImage(this.documentPages.get(this.currentPage));
		}

	}
	
	/**
	 * Entries whose corners are relative to their own page; null for images and text-less PDFs.
	 */
	public List<Entry> getCurrentEntries() {
		return this.currentEntries;
	}
	
	private BufferedImage resizeImage(float zoom) throws IOException {
		
		// Always scales the file's original pixels, so repeated zooms do not compound; the
		// TYPE_INT_RGB result has no alpha.
		BufferedImage image = ImageIO.read(this.currentDocumentFile);
		
		int width = (int) (image.getWidth() * zoom);
		int height = (int) (image.getHeight() * zoom);

		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2D = bufferedImage.createGraphics();

		graphics2D.setComposite(AlphaComposite.Src);
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		graphics2D.drawImage(image, 0, 0, width, height, null);
		graphics2D.dispose();

		return bufferedImage;
	}

	/**
	 * Reading the content type opens the file, so its stream is closed here.
	 */
	private String currentDocumentContentType() throws IOException {
		URLConnection connection = currentDocumentFile.toURI().toURL().openConnection();
		String mimetype = connection.getContentType();
		connection.getInputStream().close();
		return mimetype;
	}

	private List<BufferedImage> PDFtoImage(float zoom) throws Exception {
		
		List<BufferedImage> pages;
		// Each call loads the document fresh and renders every page; try-with-resources closes it
		// afterwards.
		try (PDDocument pd = PDDocument.load(this.currentDocumentFile)) {
			PDFRenderer pr = new PDFRenderer(pd);
			
			int pageCount = pd.getNumberOfPages();
			pages = new ArrayList<>(pageCount);
			
			for (int page = 0; page < pageCount; ++page) {
				pages.add(pr.renderImageWithDPI(page, PDF_DPI * zoom));
			}
		}
		
		return pages;
	}
	
	/**
	 * Without a parser, the result depends on originalWidht, which setZoom fills in before it
	 * calls this method.
	 */
	private float coefCoordinate(BufferedImage imagePdf, DocumentParser parser) {
		
		float width = imagePdf.getWidth();
		float originalWidht = this.originalWidht;
		
		if(parser != null) {	
			return width / this.pdfReader.getPageWidth();
		}else {
			return width / originalWidht;
		}
		
	}
	
	/**
	 * Display width over OCR width: a 612 px page rendered 3400 px wide at 400 DPI gives coef
	 * 0.18; getText restores both fields afterwards.
	 */
	private void coefCoodinatesPdfAsImage() throws Exception {
		this.PDF_DPI = DEFAULT_OCR_DPI;
		float width = this.documentPages.get(this.currentPage).getWidth();
		float originalWidht = this.currentOcrImage.getWidth();
		
		this.coef = width / originalWidht;
	}
	
	private void renderOcrImage() throws IOException {
		
		try (PDDocument pd = PDDocument.load(this.currentDocumentFile)) {
			PDFRenderer pr = new PDFRenderer(pd);

			int pageCount = pd.getNumberOfPages();

			// Only currentPage is rendered; the loop stops as soon as it has done so.
			for (int page = 0; page < pageCount; ++page) {
				if (page == this.currentPage) {
					this.currentOcrImage = pr.renderImageWithDPI(page, DEFAULT_OCR_DPI);
					break;
				}
			}
		}
	}
	

	/**
	 * OCR lookup: crops the selection out of a page image, runs Tesseract on the crop and returns
	 * the first block with its corners in display coordinates, or null when nothing is recognized.
	 */
	private Entry getText(int x1, int y1, int x2, int y2) throws Exception {

		BufferedImage image;
		
		boolean finded = false;

		List<dev.pelderex.botTesseract.Entry> words;
		Entry ret = new Entry();
		
		image = this.documentPages.get(this.currentPage);
		int tempDPI = PDF_DPI;
		float tempCoef = coef;
		try {
			// For a text-less PDF the selection is mapped onto the 400 DPI image by dividing by
			// coef, so x 100 with coef 0.18 becomes 555; plain images are cropped straight from
			// the displayed image.
			if(this.parser != null && this.readAsImage) {
			
				this.coefCoodinatesPdfAsImage();
			
				image = this.currentOcrImage;

				x1 = (int)(x1 / coef);
				y1 = (int)(y1 / coef);
				x2 = (int)(x2 / coef);
				y2 = (int)(y2 / coef);
			
			}
		
			// The crop needs x2 greater than x1, y2 greater than y1 and a rectangle inside the
			// image; otherwise getSubimage throws, and mouseReleased catches it.
			image = image.getSubimage(x1, y1, x2 - x1, y2 - y1);
		

			String language = PreferencesController.gi().getOcrLanguage();
			String tessdataPath = PropertiesController.TESSDATA_PATH;
	
	
			// Block entries come back in coordinates relative to the crop, and only the first
			// block is used.
			words = this.tesseractPlugin
					.dataset(tessdataPath)
					.toLowerCase()
					.setLanguage(language)
					.toTextCoordinates(image,BotTesseractPlugin.EntryType.BLOCK);
	

			if (words.size() > 0)
				finded = true;

			if (!finded) {
				return null;
			}

			ret.setText(words.get(0).getText());
			ret.p1 = words.get(0).getP1();
			ret.p3 = words.get(0).getP2();
		
			// Adding the crop origin turns crop-relative corners into page-image coordinates.
			ret.p1.x = x1 + ret.p1.x;
			ret.p1.y = y1 + ret.p1.y;
		
			ret.p3.x = x1 + ret.p3.x;
			ret.p3.y = y1 + ret.p3.y;

			// Multiplying by coef scales the corners from the OCR image back to the displayed
			// page.
			if(this.parser != null && this.readAsImage) {
				ret.p1.x = Math.round(ret.p1.x * coef);
				ret.p1.y = Math.round(ret.p1.y * coef);
			
				ret.p3.x = Math.round(ret.p3.x * coef);
				ret.p3.y = Math.round(ret.p3.y * coef);
			}

			return finded ? ret : null;
		} finally {
			// Restores the display scale even when the crop or the OCR fails.
			this.PDF_DPI = tempDPI;
			this.coef = tempCoef;
		}
		
	}
	
	
	/**
	 * Parser lookup: panel coordinates are divided by coef into PDF units, and the page's start y
	 * is added because the parser stacks all pages vertically. For page index 2 of 792-point
	 * pages, that start is 1584.
	 */
	private Entry getText(int x1, int y1, int x2, int y2, DocumentParser parser) {		
		
		int pageHeightCordinate = Math.round(this.currentPage * this.pdfReader.getPageHeight());

		x1 = Math.round((float)x1 / this.coef);
		y1 = Math.round((float)y1 / this.coef) + pageHeightCordinate;
		x2 = Math.round((float)x2 / this.coef);
		y2 = Math.round((float)y2 / this.coef) + pageHeightCordinate;

		List<Entry> entries = parser.getEntries();
		
		// Sorts the parser's own list in place by top edge so partGetText meets words in reading
		// order, line by line; Collections.sort is stable, so words with equal tops keep their
		// order.
		Collections.sort(entries, new Comparator<Entry>() {			
			@Override
			public int compare(Entry u1, Entry u2) {
				return u2.p1.y == u1.p1.y ? 0 : u2.p1.y < u1.p1.y ? 1 : -1;
			}
		});

		return partGetText(entries, x1, y1, x2, y2);
		
	}

	/**
	 * Joins the text of every entry that touches the selection and has at least half its area
	 * inside it, and grows one bounding box over them. The value -1 marks a corner not yet set.
	 */
	private Entry partGetText(List<Entry> entries, int x1, int y1, int x2, int y2) {

		boolean finded = false;
		Entry ret = new Entry();
		ret.setText("");
		ret.p1 = new Point(-1,-1);
		ret.p3 = new Point(-1,-1);		
		
		int lastLineTop = 0;
		int lastLineBottom = 0;
		int lastWordEnd = 0;

		for (Entry e : entries) {
			if (doOverlap(x1, y1, x2, y2, e) && overlappingArea(x1, y1, x2, y2, e, 50)) {
				
				// Gap from the previous word's right edge; for the first word it is measured from
				// 0.
				int spaceSize = e.p1.x - lastWordEnd;
				
				// Space count scales with line height: a 12-unit-high word gives fontScale 2, and
				// a 30-unit gap then gives 30/5/2 = 3 spaces using integer division.
				int fontScale = (e.p3.y - e.p1.y) / 6;
				fontScale = fontScale < 1 ? 1 : Math.round(fontScale);
				
				String spaces = repeatText(" ", spaceSize <= 5 ? 1 : Math.round( spaceSize / 5 / fontScale));
				// Equal top and bottom mean the same line, so spaces are used; any other entry
				// starts a CRLF line. The leading break this usually gives is trimmed by
				// mouseReleased.
				String str = (lastLineTop == e.p1.y && lastLineBottom == e.p3.y ? spaces : "\r\n") + e.getText();
				

				ret.setText(ret.getText() + str);

				if (ret.p1.x == -1 || ret.p1.x > e.p1.x) {
					ret.p1.x = e.p1.x;
				}

				if (ret.p1.y == -1 || ret.p1.y > e.p1.y) {
					ret.p1.y = e.p1.y;
				}

				if (ret.p3.x == -1 || ret.p3.x < e.p3.x) {
					ret.p3.x = e.p3.x;
				}

				if (ret.p3.y == -1 || ret.p3.y < e.p3.y) {
					ret.p3.y = e.p3.y;
				}
				
				lastLineTop = e.p1.y;
				lastLineBottom = e.p3.y;
				lastWordEnd = e.p3.x;
				finded = true;
			}
		}		
		
		return finded ? ret : null;
		
	}
	
	/**
	 * A count of zero or less returns an empty string.
	 */
	private String repeatText(String element, int count) {
		String ret = "";
		for(int i = 0; i < count; i ++) {
			ret += element;
		}
		return ret;
	}

	/**
	 * The margin is static, so setting it affects every panel.
	 */
	public void setMargin(int margin) {
		PdfScrapperPanel.margin = margin;
	}

	/**
	 * Rectangle overlap test, touching edges included, after nudging the selection: the left edge
	 * gains margin, the top margin+1, the right loses margin+2 and the bottom gains margin. With
	 * margin 0, x 10-50 becomes 10-48.
	 */
	private static boolean doOverlap(int x1, int y1, int x2, int y2, Entry e) {

		x1 = x1 + margin;
		y1 = y1 + margin + 1;
		x2 = x2 - (margin + 2);
		y2 = y2 + margin;

		if (x1 <= e.p3.x && x2 >= e.p1.x) {
			if (e.p1.y <= y2 && e.p3.y >= y1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}
	
	/**
	 * Measures the share of the entry's own area that lies inside the selection; 50 means at least
	 * half the word. A zero-area entry gives NaN, and the comparison fails.
	 */
	private boolean overlappingArea(int x1, int y1, int x2, int y2, Entry e, int acceptedPercentage) {
		
		Polygon readArea = createPolygonFromBounds(x1, y1, x2, y2);
		Polygon entryCoord = createPolygonFromBounds(e.p1.x, e.p1.y, e.p3.x, e.p3.y);
		
		Geometry intersect = readArea.intersection(entryCoord);
		double percentage = (100 * intersect.getArea()) / entryCoord.getArea();
		
		return percentage >= acceptedPercentage;
	}
	
	public static Polygon createPolygonFromBounds(double minX, double minY, double maxX, double maxY) {
		
	    // JTS polygons need a closed ring, so the first corner is repeated as the fifth
	    // coordinate.
	    Coordinate[] c = {
	        new Coordinate(minX, minY),
	        new Coordinate(minX, maxY),
	        new Coordinate(maxX, maxY),
	        new Coordinate(maxX, minY),
	        new Coordinate(minX, minY)
	    };
	    
	    return new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createPolygon(c);
	}
	
	/**
	 * Returns where line ab meets line pq, solving the two line equations with Cramer's rule;
	 * parallel lines give det 0 and so infinite or NaN components.
	 */
	private double[] intersection(double a[],double b[],double p[],double q[]) {

	    double A1=b[1]-a[1];
	    double B1=a[0]-b[0];
	    double C1=A1*a[0]+B1*a[1];

	    double A2=q[1]-p[1];
	    double B2=p[0]-q[0];
	    double C2=A2*p[0]+B2*p[1];

	    double det=A1*B2-A2*B1;
	    double x=(B2*C1-B1*C2)/det;
	    double y=(A1*C2-A2*C1)/det;
	    
	    return new double[] {x,y};
	}

	/**
	 * Saved areas, pages and coef are left untouched; only the in-progress selection, the view
	 * offset and the state are cleared.
	 */
	public void reset() {

		lastRender = 0;
		imageX = 0;
		imageY = 0;
		zoomFactor = DEFAULT_ZOOM_FACTOR;
		zoom = false;
		anchorP1 = null;
		anchorP2 = null;
		readP1 = null;
		readP2 = null;
		selectionP1 = null;
		selectionP2 = null;
		state = State.SCRAP_ANCCHOR;

		repaint();
		validate();

	}

	/**
	 * Sets the desired zoom factor for this image. A value of 1.0 means no zoom.
	 * 
	 * @param zoom The zoom factor.
	 */
	public void setZoomFactor(double zoom) {
		this.zoomFactor = zoom;
	}

	/**
	 * Paint method as a Java2D application
	 */
	@Override
	public void paint(Graphics g) {
		// Repaints requested within 2 ms of the last one draw nothing.
		long time = System.currentTimeMillis();
		if (time - lastRender > 2) {
			
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			
			if (currentImage != null) {
				if (zoom) {
					g.drawImage(currentImage,
							imageX, imageY,
							(int)(currentImage.getWidth() * zoomFactor),
							(int)(currentImage.getHeight() * zoomFactor), null);
				} else {
					// Centers the page horizontally; mouse handlers subtract the same marginX to
					// turn panel x into image x.
					this.marginX = (this.getWidth() - currentImage.getWidth(null)) / 2;
					g.drawImage(currentImage, imageX + this.marginX, imageY, null);

				}
			}

			lastRender = time;

			switch (state) {
				
			case SCRAP_ANCCHOR:
				
				// Box from the fixed corner to the mouse, with a 5 px square marking the moving
				// corner.
				if (anchorP1 != null && anchorP2 == null) {
					g.setColor(Color.red);
					int x1 = (int) (imageX + anchorP1.getX() * zoomFactor);
					int y1 = (int) (imageY + anchorP1.getY() * zoomFactor);
					x1 += this.marginX;
					int x2 = lastMousePosition.x;
					int y2 = lastMousePosition.y;

					g.drawRect(x1, y1, x2 - x1, y2 - y1);
					g.fillRect(x2, y2, 5, 5);

				} else if (anchorP1 == null && anchorP2 != null) {

					g.setColor(Color.red);
					int x1 = lastMousePosition.x;
					int y1 = lastMousePosition.y;
					int x2 = (int) (imageX + anchorP2.getX() * zoomFactor);
					int y2 = (int) (imageY + anchorP2.getY() * zoomFactor);

					g.drawRect(x1, y1, x2 - x1, y2 - y1);
					g.fillRect(x2, y2, 5, 5);

				}
				break;
			case SCRAP_READ_AREA:
				
				g.setColor(Color.red);

				if (anchorP1 != null && anchorP2 != null) {
					// readP1 is stored image-relative, so marginX is added back before drawing.
					g.drawRect(anchorP1.x + this.marginX, anchorP1.y, anchorP2.x - anchorP1.x, anchorP2.y - anchorP1.y);

					g.setColor(Color.blue);

					if (readP1 != null) {
						int x1 = 0;
						int x2 = 0;

						int y1 = 0;
						int y2 = 0;

						x1 = readP1.x;
						y1 = readP1.y;

						x2 = lastMousePosition.x;
						y2 = lastMousePosition.y;

						g.drawRect(x1 + this.marginX, y1, x2 - (x1 + this.marginX), y2 - y1);
					}
					break;
				}

			case WORD_SELECTION:
				
				g.setColor(new Color(0, 0, 149, 85));
				
				// Local 6 px pad that widens the highlight to the right and downward; it is
				// separate from the static margin field.
				int margin = 6;
				
				// Computed here from the current size instead of using marginX, with the same
				// centering result.
				int mg = (int)((this.getSize().getWidth() - this.currentImage.getWidth()) / 2d);
				
				if (selectionP1 != null && selectionP2 != null) {
					int x1 = (int)(mg + selectionP1.getX() * coef) + margin;
					int y1 = (int)(selectionP1.getY() * coef);
					int x2 = (int)(mg + selectionP2.getX() * coef) + margin;
					int y2 = (int)(selectionP2.getY() * coef) + margin;

					g.fillRect(x1, y1, x2 - x1, y2 - y1);
				}
				break;
				
			default:
				break;
			}
			
			// Saved areas are drawn after the page and the active box, so they stay on top.
			this.drawAreas(g);

			if (label) {

				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setColor(Color.RED);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.drawString("Drag with the mouse to crop the image", lastMousePosition.x, lastMousePosition.y);
			}

		}
	}
	
	/**
	 * Draws the current page's saved pairs, stored in document units, scaled by coef and shifted
	 * by marginX. Anchors are red and read areas blue, each labelled with its 1-based index to the
	 * left, moved 5 px further left for each extra digit.
	 */
	private void drawAreas(Graphics g) {
		if(this.cropVisibility) {
			
			int margin = 6;
			 
			float[] dash1 = {10f};
			
		    final BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
			
			Graphics2D g2d = (Graphics2D) g.create();
			
			int i = 1;
			
			for (CropAreaPair a: this.currentSelectedAreas.get(this.currentPage)) {
				if(a.getAnchor()[0] != null && a.getAnchor()[1] != null) {
					
					int x1 = (int)(a.getAnchor()[0].x * coef) + this.marginX;
					int y1 = (int)(a.getAnchor()[0].y * coef);
					int x2 = (int)(a.getAnchor()[1].x * coef) + this.marginX;
					int y2 = (int)(a.getAnchor()[1].y * coef);
					
					g.setColor(new Color(149, 0, 0, 25));
					// The anchor fill and outline extend margin-1 px below the stored bottom edge;
					// read areas are drawn at their exact height.
					g.fillRect(x1, y1, x2 - x1, y2 - y1 + margin - 1);			
					
					g2d.setColor(Color.RED);
					g2d.setStroke(dashed);
					
					g2d.drawRect(x1, y1, x2 - x1, y2 - y1 + margin - 1);
					
					String text = "" + i;
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
					g2d.drawString(text, x1 - 10 - 5 * (text.length() - 1), y1 + ((y2 - y1 )  / 2) + 5);
					
				}
				
				if(a.getRead()[0] != null && a.getRead()[1] != null) {
					
					int x1 = (int)(a.getRead()[0].x * coef) + this.marginX;
					int y1 = (int)(a.getRead()[0].y * coef);
					int x2 = (int)(a.getRead()[1].x * coef) + this.marginX;
					int y2 = (int)(a.getRead()[1].y * coef);
					
					g.setColor(new Color(0, 0, 149, 25));
					g.fillRect(x1, y1, x2 - x1, y2 - y1);	
					
					g2d.setColor(Color.BLUE);
					g2d.setStroke(dashed);
					
					g2d.drawRect(x1, y1, x2 - x1, y2 - y1);
					
					String text = "" + i;
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
					g2d.drawString(text, x1 - 10 - 5 * (text.length() - 1), y1 + ((y2 - y1 )  / 2) + 5);
					
				}
				
				i++;
				
			}
				
			g2d.dispose();
			
		}
		
	}
	
	/**
	 * Configure if crop areas should be visible on the image
	 * @param enable
	 */
	public void setCropVisibility(boolean enable) {
		this.cropVisibility = enable;
		// reset also repaints, so the change shows at once.
		this.reset();
	}
	
	public void selectWord(Point p1, Point p2) {
		
		// Clears any pending anchor; the highlight lasts until the next press or click returns the
		// panel to SCRAP_ANCCHOR.
		reset();
		
		this.state = State.WORD_SELECTION;
		
		selectionP1 = p1;
		selectionP2 = p2;
		
		this.repaint();
		
	}

	/**
	 * MouseMotionListener implementation. Tracks the mouse position while
	 * dragging and repaints the selection.
	 * 
	 * @param e The mouse event.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		// mouseReleased accepts a box only when this flag shows that a drag happened.
		dragged = true;
		label = false;

		lastMousePosition.x = e.getX();
		lastMousePosition.y = e.getY();

		// Throttle repaints while dragging.
		if (System.currentTimeMillis() - lastComponentPaint > 60) {
			repaint();
			// The time is taken after the repaint request, so a drag repaints about 16 times a
			// second at most.
			lastComponentPaint = System.currentTimeMillis();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Only records the position; nothing is repainted until the next drag or click.
		dragged = false;
		lastMousePosition.x = e.getX();
		lastMousePosition.y = e.getY();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		dragged = false;
		
		if(state == State.WORD_SELECTION) state = State.SCRAP_ANCCHOR;
		
		label = true;
		// One-shot Swing timer hides the hint after 8 seconds; its action runs on the event
		// thread, and the hint disappears at the next repaint.
		Timer timer = new Timer(8000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				label = false;
			}
		});
		timer.setRepeats(false);
		timer.start();

		repaint();
	}
	
	private void firstClickReadArea(int x, int y) {
		readP1 = new Point(x, y);
	}
	
	/**
	 * Offsets are relative to the anchor size. An anchor 100x20 at (50,40) and a read area from
	 * (60,80) to (260,100) give p1 (0.1, 2.0) and p3 (2.0, 1.0).
	 */
	private void secondClickReadArea(int x, int y) {
		
		readP2 = new Point(x, y);
		
		double anchorWidth = this.anchorP2.x - anchorP1.x;
		double anchorHeight = this.anchorP2.y - anchorP1.y;
		
		double p1_diffX = (readP1.x - this.anchorP1.x) / anchorWidth;
		double p1_diffY = (readP1.y - this.anchorP1.y) / anchorHeight;
		
		double p3_diffX = (readP2.x - this.readP1.x) / anchorWidth;
		double p3_diffY = (readP2.y - this.readP1.y) / anchorHeight;
		
		// Stored in document units by dividing by coef, so drawAreas can redraw the pair at any
		// later zoom.
		int a_x1 = (int)(this.anchorP1.x / this.coef);
		int a_y1 = (int)(this.anchorP1.y / this.coef);
		int a_x2 = (int)(this.anchorP2.x / this.coef);
		int a_y2 = (int)(this.anchorP2.y / this.coef);
		
		int r_x1 = (int)(this.readP1.x / this.coef);
		int r_y1 = (int)(this.readP1.y / this.coef);
		int r_x2 = (int)(this.readP2.x / this.coef);
		int r_y2 = (int)(this.readP2.y / this.coef);
		
		
		this.currentArea = new CropAreaPair();
		
		this.currentArea.setAnchor(new Point[] {new Point(a_x1, a_y1), new Point(a_x2, a_y2)});
		this.currentArea.setRead(new Point[] {new Point(r_x1, r_y1), new Point(r_x2, r_y2)});
		
		// Appended to the current page's list; its position plus one is the label painted next to
		// it.
		this.currentSelectedAreas.get(this.currentPage).add(this.currentArea);
		
		listener.pdfScrapper(this.anchorText, p1_diffX, p1_diffY, p3_diffX, p3_diffY);
		
		// Returns to anchor mode so the next pair can begin.
		reset();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		dragged = false;
		
		if(state == State.WORD_SELECTION) state = State.SCRAP_ANCCHOR;

		int x, y;
		switch (state) {
		case SCRAP_ANCCHOR:
			
			// Removes the view offset and the zoom, and marginX is taken off below: a press at x
			// 300 with zoom 1 and marginX 94 stores 206.
			x = (int) Math.ceil((e.getX() - imageX) / zoomFactor);
			y = (int) Math.ceil((e.getY() - imageY) / zoomFactor);

			// A press while a corner is already set cancels the selection instead of starting a
			// new one.
			if (anchorP1 == null && anchorP2 == null) {
				anchorP1 = new Point(x - this.marginX, y);
			} else {
				anchorP1 = null;
				anchorP2 = null;
			}
			
			break;

		case SCRAP_READ_AREA:
			
			x = (int) Math.ceil((e.getX() - imageX) / zoomFactor);
			y = (int) Math.ceil((e.getY() - imageY) / zoomFactor);

			if (readP1 == null && readP2 == null) {
				
				this.firstClickReadArea(x - this.marginX, y);
			}else{
				readP1 = null;
				readP2 = null;
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
		int x, y, previousPageHeight;
		
		switch (state) {
		case SCRAP_ANCCHOR:
			
			Entry tempEntry = null;

			x = (int) Math.ceil((e.getX() - imageX) / zoomFactor);
			y = (int) Math.ceil((e.getY() - imageY) / zoomFactor);

			// Only a real drag that ends at a different x and a different y is kept; a click or a
			// flat box clears the anchor.
			if (anchorP1 != null && anchorP2 == null && anchorP1.x != x - this.marginX && anchorP1.y != y && dragged) {
				
				anchorP2 = new Point(x - this.marginX, y); // auxiliary area coordinates
				
				previousPageHeight = 0;
				
				// On later pages of a text PDF, the media-box heights of the earlier pages are
				// summed so the parser's stacked y can be turned back into page y; for text-less
				// files it stays 0.
				if(this.documentPages.size() > 1) {
					if(this.currentPage > 0) {
						try (PDDocument document = PDDocument.load(this.currentDocumentFile)) {
							
							PDPageTree allPages = document.getDocumentCatalog().getPages();
							
							if(!this.readAsImage) {
								for(int i = 0; i < this.currentPage; i++) {
									PDRectangle bbox = allPages.get(i).getMediaBox();
									previousPageHeight += (int)bbox.getHeight();
								}
							}
							
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				
				if(!this.readAsImage) {
			
					// The box of the text found replaces the dragged box, so the anchor snaps to
					// the words; it is then scaled by coef into panel units.
					tempEntry = getText(anchorP1.x, anchorP1.y, anchorP2.x, anchorP2.y, parser);
					
					if(tempEntry != null) {
			
						anchorP1.x = tempEntry.p1.x;
						anchorP1.y = tempEntry.p1.y - previousPageHeight;
						
						anchorP2.x = tempEntry.p3.x;
						anchorP2.y = tempEntry.p3.y - previousPageHeight;
						
						anchorP1.x = Math.round(anchorP1.x * coef);
						anchorP1.y = Math.round(anchorP1.y * coef);
						anchorP2.x = Math.round(anchorP2.x * coef);
						anchorP2.y = Math.round(anchorP2.y * coef);
						
					}
					
				}else {
					
					try {
		
						// The OCR path already returns display-scale corners, so no coef scaling
						// follows.
						tempEntry = getText(anchorP1.x, anchorP1.y, anchorP2.x, anchorP2.y);
						
						if(tempEntry != null) {
							
							anchorP1.x = tempEntry.p1.x;
							anchorP1.y = tempEntry.p1.y - previousPageHeight;
							
							anchorP2.x = tempEntry.p3.x;
							anchorP2.y = tempEntry.p3.y - previousPageHeight;
							
						}
						
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
				}

				if(tempEntry != null) {
					// Line breaks and runs of spaces collapse to single spaces; the text then
					// moves the panel to SCRAP_READ_AREA.
					tempEntry.setText(tempEntry.getText().replaceAll("\n", " ").replaceAll("\r", " ").replaceAll(" +", " ").trim());
					pdfScrapperAction(tempEntry.getText());
				}else {
					// No text under the box means no anchor, and the panel stays in anchor mode.
					anchorP1 = null;
					anchorP2 = null;
				}

				this.repaint();
				break;
			
			} else {
				anchorP1 = null;
				anchorP2 = null;
			}
			break;
		case SCRAP_READ_AREA:
			x = (int) Math.ceil((e.getX() - imageX) / zoomFactor);
			y = (int) Math.ceil((e.getY() - imageY) / zoomFactor);
			
			// The same real-drag rule applies to the read area before the pair is saved.
			if (readP1 != null && readP2 == null && readP1.x != x - this.marginX && readP1.y != y && dragged) {
				
				this.secondClickReadArea(x - this.marginX, y);
			} else {
				readP1 = null;
				readP2 = null;
			}
			break;
		default:
			break;
		}
		// Cleared so the next press is not taken for a drag.
		dragged = false;
	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void pdfScrapperAction(String text) {
		anchorText = text;
		this.state = State.SCRAP_READ_AREA;
	}
	
	/**
	 * Builds page-relative copies of the parser's entries: a Gson round trip copies each entry so
	 * the parser's own points stay unchanged. The page comes from the top y over the reader's page
	 * height, and that page's start offset is subtracted from all four corners.
	 */
	private void currentEntries() throws IOException, TesseractException {
		
		List<Entry> entries = null;
		
		if(this.parser != null && !this.readAsImage) {
			
			Gson gson = new Gson();
			entries = new ArrayList<>();
			
			for(Entry e: this.parser.getEntries()) {
				
				int page = (int)Math.ceil(e.p1.y / this.pdfReader.getPageHeight()) - 1;
				int dif = (int)(page * this.pdfReader.getPageHeight());
				
				Entry word = gson.fromJson(gson.toJson(e), Entry.class);
				word.setPage(page);
				
				word.p1 = new Point(e.p1.x, e.p1.y - dif);
				word.p2 = new Point(e.p2.x, e.p2.y - dif);
				word.p3 = new Point(e.p3.x, e.p3.y - dif);
				word.p4 = new Point(e.p4.x, e.p4.y - dif);
				
				entries.add(word);
				
			}
			
		}
		
		this.currentEntries = entries;
		
	}
	
}
