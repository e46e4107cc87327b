/*
 * Renders every page of a PDF into a BufferedImage at a caller-chosen DPI, returning them in page
 * order.
 */
package dev.pelderex.botTesseract;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

class PdfHandler {
	
	//Converter/Renderer PDF para imagem
	public List<BufferedImage> pdfToImage(File pdfFile, int renderRate) throws IOException{
		
		PDDocument pd = PDDocument.load(pdfFile);
		PDFRenderer pr = new PDFRenderer(pd);
		
		int pageCount = pd.getNumberOfPages();
		List<BufferedImage> pages = new ArrayList<BufferedImage>(pageCount);
		
		try {
			for(int page = 0; page < pageCount; page ++) {
				// Page indexes are zero-based, and the document is closed in finally even if
				// rendering a page fails.
				pages.add(pr.renderImageWithDPI(page, renderRate));
			}
		} finally {
			pd.close();
		}
		
		return pages;
	}


}
