package dev.pelderex.pelderex_document_processing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/** Documents the tests make: text PDFs written by PDFBox and images drawn by Java2D. */
public final class TestDocuments {

    /** Letter pages (612 x 792 pt) of Helvetica lines, from x 72 and baseline 100 pt below the top, 2.5 sizes apart. */
    public static File pdf(File file, float size, String[]... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setFont(PDType1Font.HELVETICA, size);
                    for (int i = 0; i < lines.length; i++) {
                        cs.beginText();
                        cs.newLineAtOffset(72, 792 - 100 - i * size * 2.5f);
                        cs.showText(lines[i]);
                        cs.endText();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** Black bold 48 px lines on white, from x 40, baselines 100 px apart starting at 100. */
    public static BufferedImage image(Color ink, Color paper, String... lines) {
        BufferedImage img = new BufferedImage(900, 100 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(paper);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(ink);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 100 + 100 * i);
        }
        g.dispose();
        return img;
    }

    public static BufferedImage image(String... lines) {
        return image(Color.BLACK, Color.WHITE, lines);
    }

    public static File png(File file, String... lines) throws IOException {
        ImageIO.write(image(lines), "png", file);
        return file;
    }

    /** A PDF with no text layer: the image at half size (72 dpi: 2 px a point) at the top left of a letter page. */
    public static File scannedPdf(File file, BufferedImage image) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, image), 0, 792 - image.getHeight() / 2f, image.getWidth() / 2f, image.getHeight() / 2f);
            }
            doc.save(file);
        }
        return file;
    }

    /** The tesseract/ folder of the project (eng and por traineddata). */
    public static String tessdata() {
        return new File("tesseract").getAbsolutePath();
    }
}
