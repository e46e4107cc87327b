/*
 * Exercises the Tesseract OCR plug-in on inputs the tests draw themselves, using the TestDocuments
 * helpers: PDFs, PNG files and BufferedImages with known text and positions. ocr() builds each
 * plug-in with the tessdata directory and English, and options such as render rate, case and
 * threshold are chained on before reading. The tests cover plain text, word and line boxes,
 * reading a region, text-file output, the pixel threshold rule, and the exceptions thrown for bad
 * input.
 */
package dev.pelderex.botTesseract;

import static dev.pelderex.pelderex_document_processing.TestDocuments.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botTesseract.BotTesseractPlugin.EntryType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L8: the OCR plug-in on PDFs, image files and BufferedImages the tests make. */
class BotTesseractPluginTest {

    @TempDir
    File dir;

    /**
     * Calling this gives a fresh plug-in, so options set in one check do not carry into the next;
     * they carry over only where a single instance is reused.
     */
    private BotTesseractPlugin ocr() {
        return new BotTesseractPlugin().dataset(tessdata()).setLanguage("eng");
    }

    @Test
    void ocrOfPdfImageFileAndBufferedImage() throws Exception {
        // A PDF: one text per page, rendered at the rate set
        File pdf = pdf(new File(dir, "two.pdf"), 28, new String[] { "Invoice 4711" }, new String[] { "Total 99.50" });
        // Each PDF page yields one string, in page order.
        assertEquals(List.of("Invoice 4711", "Total 99.50"), ocr().setRenderRate(150).toListString(pdf));

        // An image file: text, words with their boxes, lines, a region, a text file beside it
        File png = png(new File(dir, "scan.png"), "Invoice 4711", "Total 99.50");
        BotTesseractPlugin ocr = ocr();
        assertEquals("Invoice 4711\nTotal 99.50", ocr.toText(png));
        List<Entry> words = ocr.toTextCoordinates(png, EntryType.WORD);
        // Two lines of two words each give four word entries, and index 2 is the first word of the
        // second line.
        assertEquals(4, words.size());
        Entry total = words.get(2);
        assertEquals("Total", total.getText());
        // drawn from x 40 on baseline 200 at 48 px: the box holds the glyphs
        assertTrue(Math.abs(total.getP1().x - 40) < 8 && total.getP1().y > 150 && total.getP2().y <= 202, total.getP1() + " " + total.getP2());
        assertEquals("Total 99.50", ocr.toTextCoordinates(png, EntryType.LINE).get(1).getText().trim());
        // The region runs from x 0 to 10 px past the right edge of Total, and from y 130 to 230,
        // so only that word falls inside it.
        assertEquals(List.of("Total"), ocr.toTextCoordinates(png, 0, 130, total.getP2().x + 10, 230).stream().map(String::trim).toList());
        // The text file takes the image's base name with .txt, inside the directory given.
        File txt = ocr.toFileTxt(png, dir.getPath());
        assertEquals(new File(dir, "scan.txt"), txt);
        assertEquals("Invoice 4711\nTotal 99.50", Files.readString(txt.toPath(), UTF_8));

        // A BufferedImage: entries as {text, x1,y1, x2,y1, x2,y2, x1,y2}
        @SuppressWarnings("unchecked")
        List<Object[]> entries = (List<Object[]>) ocr.entries(image("Invoice 4711", "Total 99.50"));
        Object[] e = entries.get(2);
        assertEquals("Total", e[0]);
        // The eight numbers are the four corners, starting top-left and going clockwise. They are
        // built from the same p1 and p2 as the WORD entry, so both read paths must agree.
        assertArrayEquals(new Object[] { total.getP1().x, total.getP1().y, total.getP2().x, total.getP1().y,
                total.getP2().x, total.getP2().y, total.getP1().x, total.getP2().y }, java.util.Arrays.copyOfRange(e, 1, 9));
    }

    @Test
    void caseOptionsAndThreshold() throws Exception {
        BufferedImage img = image("Total 99.50");
        BotTesseractPlugin ocr = ocr();
        // The case call returns the plug-in itself, so the option stays set on ocr for the calls
        // that follow.
        assertEquals("TOTAL 99.50", ocr.toUpperCase().toText(img));
        // the last case option wins
        assertEquals("total 99.50", ocr.toLowerCase().toText(img));
        // toListString also applies the lowercase option, giving one string per line.
        assertEquals(List.of("total 99.50"), ocr.toListString(img));

        // Grey (150) ink: a threshold of 100 turns it white, so nothing is read; none reads it
        BufferedImage grey = image(new Color(150, 150, 150), Color.WHITE, "Total 99.50");
        assertEquals("", ocr().setThreshold(100).toText(grey));
        // When nothing is read, toFileTxt returns null.
        assertNull(ocr().setThreshold(100).toFileTxt(grey, dir.getPath()));
        // A null threshold turns thresholding off.
        assertEquals("Total 99.50", ocr().setThreshold(null).toText(grey));
        // With a threshold of 200, the grey value of 150 falls below it and turns black, so the
        // text survives.
        assertEquals("Total 99.50", ocr().setThreshold(200).toText(grey));
    }

    @Test
    void thresholdUsesTheMeanOfRedGreenAndBlue() {
        BufferedImage in = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
        in.setRGB(0, 0, 0x90_00_00); // mean 48
        in.setRGB(1, 0, 0x40_40_40); // mean 64: equal to the threshold
        in.setRGB(2, 0, 0x00_f0_00); // mean 80
        // Pixels with a mean below 64 turn black and those at 64 or above turn white. For example,
        // red 0x90 alone gives (144+0+0)/3 = 48, so that pixel turns black.
        BufferedImage out = ImageOperations.threshold(in, 64);
        // Output pixels are opaque, which is why the alpha byte is ff.
        assertEquals(0xff000000, out.getRGB(0, 0));
        assertEquals(0xffffffff, out.getRGB(1, 0));
        assertEquals(0xffffffff, out.getRGB(2, 0));
    }

    @Test
    void errors() throws Exception {
        File png = png(new File(dir, "a.png"), "Total");
        File text = new File(dir, "a.txt");
        Files.writeString(text.toPath(), "Total");

        // Passing a directory where a file is expected gives an IOException with this message.
        IOException notFile = assertThrows(IOException.class, () -> ocr().toText(dir));
        assertEquals("The object it's not an file!", notFile.getMessage());
        assertThrows(IOException.class, () -> ocr().entries(new File(dir, "missing.png")));
        // A null image gives an IOException rather than a NullPointerException.
        assertThrows(IOException.class, () -> ocr().toText((BufferedImage) null));

        // Without dataset(), reading a file throws a NullPointerException carrying this message,
        // and reading an image throws one as well.
        assertEquals("Dataset path is null!", assertThrows(NullPointerException.class, () -> new BotTesseractPlugin().toText(png)).getMessage());
        assertThrows(NullPointerException.class, () -> new BotTesseractPlugin().toTextCoordinates(image("Total"), EntryType.WORD));

        // A .txt file is refused by both the list read and the region read.
        assertEquals("The file it's not a validy type!", assertThrows(IOException.class, () -> ocr().toListString(text)).getMessage());
        assertThrows(IOException.class, () -> ocr().toTextCoordinates(text, 0, 0, 10, 10));
    }
}
