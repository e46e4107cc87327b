package dev.pelderex.pelderex_document_processing.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Searches and reads of DocumentParser on entries loaded as OCR gives them. */
class DocumentParserTest {

    /** Lines 20 px apart (line n from y 20 + 20n, 10 tall); words 50 wide, 60 apart from x 10. */
    private static final String[][] PAGE = {
            { "Name:", "John", "Smith" },
            { "Total", "Amount", "99.50" },
            { "Name:", "Mary", "Jones" },
            { "Total", "Amount", "12.00" },
            { "Due", "Due", "Date" } };

    private static DocumentParser parser(String[][] lines) {
        List<Object[]> entries = new ArrayList<>();
        for (int l = 0; l < lines.length; l++) {
            for (int w = 0; w < lines[l].length; w++) {
                int x = 10 + 60 * w, y = 20 + 20 * l;
                entries.add(new Object[] { lines[l][w], x, y, x + 50, y, x + 50, y + 10, x, y + 10, l / 3 });
            }
        }
        DocumentParser p = new DocumentParser();
        p.loadEntries(entries);
        return p;
    }

    private static String box(Entry e) {
        return e.getText() + "#" + e.getIndex() + " " + e.p1.x + "," + e.p1.y + "-" + e.p3.x + "," + e.p3.y;
    }

    @Test
    void searches() {
        DocumentParser p = parser(PAGE);
        assertEquals(1, p.getEntries().get(9).getPage());

        // Whole words in consecutive entries, any case: one box, the last word's index
        Entry total = p.getFirstEntry("total amount");
        assertEquals("TotalAmount#4 10,40-120,50", box(total));
        assertEquals("TotalAmount#10 10,80-120,90", box(p.getFirstEntry("total amount", total)));
        assertNull(p.getFirstEntry("Total 12.00"));
        // a failed partial match is retried from the next word
        assertEquals("DueDate#14 70,100-180,110", box(p.getFirstEntry("Due Date")));
        // of several texts, the one found first in the document
        assertEquals("Name:Mary#7", box(p.getFirstEntry("Amount 12.00", "Name: Mary")).split(" ")[0]);
        assertEquals("Amount12.00#11", box(p.getFirstSuitableEntry("Amount 12.00", "Name: Mary")).split(" ")[0]);

        // contains: the first word may be part of an entry
        assertEquals("Mary#7", box(p.getFirstEntryContains("ARY")).split(" ")[0]);
        assertEquals("TotalAmount#4", box(p.getFirstEntryContainsSubstring("otal Amount")).split(" ")[0]);
        assertEquals("Amount12.00#11", box(p.getFirstEntryContainsSubstring("mount 12.00", "otal Mary")).split(" ")[0]);

        // the second occurrence
        assertEquals("TotalAmount#10 10,80-120,90", box(p.getSecondEntry("Total Amount")));
        assertEquals("Name:Mary#7", box(p.getSecondEntry("Due Total", "Name: Mary")).split(" ")[0]);
        // (a second occurrence not followed by the rest does not stay the start)
        assertEquals("DueDate#4", box(parser(new String[][] { { "Due", "Due", "x", "Due", "Date" } }).getSecondEntry("Due Date")).split(" ")[0]);

        // separated: in order, not adjacent; at index: the n-th complete sequence
        assertEquals("Name:Smith#0 10,20-180,30", box(p.getFirstSeparatedEntry("Name: Smith")));
        assertEquals("Name:99.50#0 10,20-180,50", box(p.getFirstSeparatedEntry("Name: 99.50")));
        assertEquals("TotalAmount#9 10,80-120,90", box(p.getSeparatedEntryAtIndex("Total Amount", 2)));
        assertEquals("TotalAmount#3", box(p.getSeparatedEntryAtIndex("Total Amount", 1)).split(" ")[0]);
        assertEquals("TotalAmount#9", box(p.getSeparatedEntryAtIndex(2, "Due Date", "Total Amount")).split(" ")[0]);
        assertNull(p.getSeparatedEntryAtIndex("Total Amount", 3));
    }

    @Test
    void reads() {
        DocumentParser p = parser(PAGE);
        Entry name = p.getFirstEntry("Name:");
        Entry total = p.getFirstEntry("Total");

        assertEquals("Total Amount", p.readBelow(name, 0, 2, 2.5));
        assertEquals("Total Amount 99.50\nName: Mary Jones", p.readBelow(name, 0, 3, 4.5, 5));
        assertEquals("Amount 99.50", p.readNext(total, 3, 0.5, 0.5));
        assertEquals("Name:", p.readAbove(p.getSecondEntry("Total"), 0, 0.2, 3.5));
        assertEquals("John Smith", p.readAround(p.getFirstEntry("John"), 0.2, 1.4, 0.5, 0.5));
        assertEquals("John Smith", p.read(name, 1.2, -0.5, 2.5, 2));

        // An entry is read only with its four corners inside: the right and bottom edges are outside
        assertEquals("", p.readArea(new Point(10, 20), new Point(60, 20), new Point(60, 30), new Point(10, 30)));
        assertEquals("Name:", p.readArea(new Point(10, 20), new Point(61, 20), new Point(61, 31), new Point(10, 31)));

        // With a line height, a new line when a top is more than it below the line's top
        Point a = new Point(0, 35), b = new Point(200, 35), c = new Point(200, 95), d = new Point(0, 95);
        assertEquals("Total Amount 99.50 Name: Mary Jones Total Amount 12.00", p.readArea(a, b, c, d));
        assertEquals("Total Amount 99.50\nName: Mary Jones\nTotal Amount 12.00", p.readArea(a, b, c, d, 5));
        // (the line's top moves only when a new line starts)
        assertEquals("Total Amount 99.50 Name: Mary Jones\nTotal Amount 12.00", p.readArea(a, b, c, d, 20));
        assertEquals("John Smith\nAmount 99.50", p.read(name, 1.2, -0.5, 2.5, 4, 5));

        // Line oriented: by line, then left to right, whatever the order of the entries
        DocumentParser shuffled = parser(new String[][] { { "c" } });
        shuffled.loadEntries(List.<Object[]>of(new Object[] { "b", 70, 0, 120, 0, 120, 10, 70, 10 },
                new Object[] { "a", 10, 0, 60, 0, 60, 10, 10, 10 }));
        Point q1 = new Point(0, -5), q2 = new Point(200, -5), q3 = new Point(200, 40), q4 = new Point(0, 40);
        assertEquals("c b a", shuffled.readArea(q1, q2, q3, q4));
        assertEquals("a b c", shuffled.readAreaLineOriented(q1, q2, q3, q4));
        // entries lineHeight apart share a line, whatever their order
        DocumentParser near = new DocumentParser();
        near.loadEntries(List.<Object[]>of(new Object[] { "a", 70, 0, 120, 0, 120, 10, 70, 10 }, new Object[] { "b", 10, 20, 60, 20, 60, 30, 10, 30 }));
        assertEquals("b a", near.readAreaLineOriented(q1, q2, q3, q4, 10));
    }
}
