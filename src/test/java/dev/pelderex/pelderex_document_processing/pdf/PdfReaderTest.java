package dev.pelderex.pelderex_document_processing.pdf;

import static dev.pelderex.pelderex_document_processing.TestDocuments.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botTesseract.BotTesseractPlugin;
import dev.pelderex.pelderex_document_processing.parser.DocumentParser;
import dev.pelderex.pelderex_document_processing.parser.Entry;

import java.awt.Point;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L9: a PDF read into positioned words, OCR entries loaded into the parser, then searched and read. */
class PdfReaderTest {

    @TempDir
    File dir;

    @Test
    void readPdfAndOcrEntriesThenSearchAndRead() throws Exception {
        // Lines 30 pt apart; a 12 pt word box is 4 pt tall (baseline less half the ascent)
        File pdf = pdf(new File(dir, "invoice.pdf"), 12, new String[] { "Invoice Number: 4711", "Customer Name", "John Smith", "Total Amount 99.50" });
        DocumentParser parser = new PdfReader().readFile(pdf);
        assertEquals("Invoice Number: 4711 Customer Name John Smith Total Amount 99.50 ", parser.getFullText());

        Entry customer = parser.getFirstEntry("Customer Name");
        assertEquals("John Smith", parser.readBelow(customer, 0, 0.5, 9));
        assertEquals("John Smith\nTotal Amount 99.50", parser.readBelow(customer, 0, 1, 17, 5));
        assertEquals("Invoice Number: 4711", parser.readAbove(customer, 0, 1, 9));
        assertEquals("4711", parser.readNext(parser.getFirstEntry("Number:"), 1, 1, 1));
        assertEquals("John Smith", parser.read(customer, -0.1, 6, 1.5, 3));

        // OCR entries ({text, 4 corners}) of an image are searched and read the same way
        Object entries = new BotTesseractPlugin().dataset(tessdata()).setLanguage("eng").entries(image("Invoice 4711", "Total 99.50"));
        DocumentParser ocr = new DocumentParser();
        ocr.loadEntries(entries);
        Entry total = ocr.getFirstEntry("total");
        assertEquals("99.50", ocr.readNext(total, 2, 0.3, 0.3));
        assertEquals("Total 99.50", ocr.readBelow(ocr.getFirstEntry("Invoice 4711"), 0.1, 0.5, 3));
    }

    @Test
    void wordBoxesAndPageStacking() throws Exception {
        File pdf = pdf(new File(dir, "two.pdf"), 12, new String[] { "Invoice Number: 4711" }, new String[] { "Total 99.50" });
        PdfReader reader = new PdfReader();
        DocumentParser parser = reader.readFile(pdf);
        List<Entry> e = parser.getEntries();
        assertEquals(List.of("Invoice", "Number:", "4711", "Total", "99.50"), e.stream().map(Entry::getText).toList());

        // Baseline 100 pt below the top; Helvetica's ascent 718 at 12 pt: top 100 - 4
        Entry invoice = e.get(0);
        assertEquals(List.of(new Point(72, 96), new Point(110, 96), new Point(110, 100), new Point(72, 100)),
                List.of(invoice.p1, invoice.p2, invoice.p3, invoice.p4));
        assertEquals(113, e.get(1).p1.x);
        assertEquals(0, invoice.getPage());

        // The second page is stacked below the first (792 pt)
        Entry total = e.get(3);
        assertEquals(1, total.getPage());
        assertEquals(new Point(72, 96 + 792), total.p1);
        assertEquals(List.of(0, 1, 2, 3, 4), e.stream().map(Entry::getIndex).toList());

        // A new read starts a new parser; loadEntries adds to the last one read
        reader.loadEntries(List.<Object[]>of(new Object[] { "Due", 72, 900, 90, 900, 90, 904, 72, 904 }));
        assertEquals("Due", parser.getLastEntry().getText());
        assertNotSame(parser, reader.readFile(pdf));

        // PdfParser is itself the parser its PDF is read into, and gives the page size
        PdfParser own = new PdfParser();
        own.read(pdf);
        assertEquals("Invoice Number: 4711 Total 99.50 ", own.getFullText());
        assertEquals(612, own.getPageWidth());
    }
}
