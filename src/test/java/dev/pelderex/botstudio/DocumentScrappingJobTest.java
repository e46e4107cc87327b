package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botstudio.ui.PdfModule;
import dev.pelderex.pelderex_document_processing.TestDocuments;
import dev.pelderex.pelderex_document_processing.parser.DocumentParser;
import dev.pelderex.pelderex_document_processing.pdf.PdfReader;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** S9: Documents > Load new Document, search, and anchor + read area giving getFirstEntry/read code. */
class DocumentScrappingJobTest {

    private File project;
    private BotStudio studio;

    @AfterEach
    void tearDown() throws Exception {
        close(studio, project);
    }

    @Test
    void scrapTextPdfAndImage() throws Exception {
        project = copyExample();
        File pdf = TestDocuments.pdf(new File(project, "invoice.pdf"), 24,
                new String[] { "Invoice 4711", "Customer Name", "John Smith", "Total 99.50" },
                new String[] { "Page two", "Total 12.00" });
        studio = start(project);
        edt(() -> { studio.fileSelected(new File(project, "src/HelloBot.java")); return null; });
        Thread.sleep(500); // the studio selects the code tab 300 ms after opening a file
        JTextPane code = find(studio.getContentPane(), JTextPane.class, t -> true);

        PdfModule module = load(pdf);
        JTabbedPane tabs = find(studio.getContentPane(), JTabbedPane.class, t -> t.indexOfComponent(module) >= 0);
        waitFor(() -> tabs.getSelectedComponent() == module);
        assertEquals("/ 2", this.<JLabel>get(module, "totalPages").getText());

        // Pages: next goes to page 2, back to page 1
        JTextField pageField = get(module, "pageField");
        edt(() -> { this.<AbstractButton>get(module, "buttonNextPage").doClick(); return null; });
        assertEquals("2", pageField.getText());
        edt(() -> { this.<AbstractButton>get(module, "buttonBackPage").doClick(); return null; });
        assertEquals("1", pageField.getText());

        // Zoom 200% renders the page twice as tall; back to 100%
        JPanel panel = get(module, "pdfScrapperPanel");
        edt(() -> { this.<JComboBox<?>>get(module, "selectZoom").setSelectedItem("200%"); return null; });
        assertEquals(1584, panel.getPreferredSize().height);
        edt(() -> { this.<JComboBox<?>>get(module, "selectZoom").setSelectedItem("100%"); return null; });
        assertEquals(792, panel.getPreferredSize().height);

        // Word search: counter and page follow the matches, then wrap
        JTextField search = get(module, "searchField");
        JLabel counter = get(module, "totalWords");
        edt(() -> { search.setText("total"); search.postActionEvent(); return null; });
        assertEquals("01/02", counter.getText());
        assertEquals("1", pageField.getText());
        edt(() -> { search.postActionEvent(); return null; });
        assertEquals("02/02", counter.getText());
        assertEquals("2", pageField.getText());
        edt(() -> { search.postActionEvent(); return null; });
        assertEquals("01/02", counter.getText());
        edt(() -> { search.setText("john smith"); search.postActionEvent(); return null; });
        assertEquals("01/01", counter.getText());
        edt(() -> { this.<AbstractButton>get(module, "buttonVisibilityCropAreas").doClick(); return null; });
        assertFalse(this.<Boolean>get(panel, "cropVisibility"));
        edt(() -> { this.<AbstractButton>get(module, "buttonVisibilityCropAreas").doClick(); return null; });

        // Anchor around "Customer Name" (baseline 160 pt), read area around "John Smith" (baseline 220)
        drag(panel, 60, 140, 280, 168);
        drag(panel, 66, 196, 320, 232);
        String text = code.getText();
        assertTrue(text.contains("Entry _customer_name = parser.getFirstEntry(\"Customer Name\");"), text);
        Matcher m = Pattern.compile("parser\\.read\\(_customer_name, ([-\\d.]+), ([-\\d.]+), ([-\\d.]+), ([-\\d.]+)").matcher(text);
        assertTrue(m.find(), text);
        // The inserted code, run by the document library on the same PDF, reads the area
        DocumentParser parser = new PdfReader().readFile(pdf);
        assertEquals("John Smith", parser.read(parser.getFirstEntry("Customer Name"), Double.parseDouble(m.group(1)),
                Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))));

        // On page 2 the anchor's box is found below page 1 in the parser's stacked coordinates
        edt(() -> { this.<AbstractButton>get(module, "buttonNextPage").doClick(); return null; });
        drag(panel, 60, 140, 128, 168);
        drag(panel, 128, 140, 300, 168);
        m = Pattern.compile("Entry _total = parser.getFirstEntry\\(\"Total\"\\);\\s+\\S+ = parser\\.read\\(_total, ([-\\d.]+), ([-\\d.]+), ([-\\d.]+), ([-\\d.]+)").matcher(code.getText());
        assertTrue(m.find(), code.getText());
        assertEquals("12.00", parser.read(parser.getSecondEntry("Total"), Double.parseDouble(m.group(1)),
                Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))));

        // Another PDF is searched anew; a phrase may not run past its last word
        load(TestDocuments.pdf(new File(project, "names.pdf"), 24, new String[] { "John Smith", "John Smith" }));
        edt(() -> { search.setText("john smith"); search.postActionEvent(); return null; });
        assertEquals("01/02", counter.getText());
        edt(() -> { search.setText("smith john"); search.postActionEvent(); return null; });
        assertEquals("01/01", counter.getText());

        // An image has no text layer: search is off and the anchor comes from OCR
        File png = TestDocuments.png(new File(project, "scan.png"), "Invoice 4711", "Total 99.50");
        load(png);
        assertFalse(search.isEnabled());
        drag(panel, 30, 140, 190, 215);
        drag(panel, 180, 140, 420, 215);
        assertTrue(code.getText().contains("Entry _total = parser.getFirstEntry(\"total\");"), code.getText());

        // A scanned PDF (no text layer) is read by OCR on a 400 dpi render of the page
        load(TestDocuments.scannedPdf(new File(project, "scan.pdf"), TestDocuments.image("Invoice 4711", "Customer 99.50")));
        assertFalse(search.isEnabled());
        drag(panel, 14, 70, 150, 108);
        drag(panel, 150, 70, 260, 108);
        assertTrue(code.getText().contains("Entry _customer = parser.getFirstEntry(\"customer\");"), code.getText());
        // A right-to-left drag finds no anchor and leaves the render scale as it was
        drag(panel, 150, 70, 14, 108);
        edt(() -> { this.<JComboBox<?>>get(module, "selectZoom").setSelectedItem("100%"); return null; });
        assertEquals(792, panel.getPreferredSize().height);
    }

    private PdfModule load(File file) throws Exception {
        JMenuItem item = null;
        for (int i = 0; i < studio.getJMenuBar().getMenuCount(); i++) {
            for (Component c : studio.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && "Load new Document".equals(((JMenuItem) c).getText())) item = (JMenuItem) c;
            }
        }
        JMenuItem loadItem = item;
        SwingUtilities.invokeLater(loadItem::doClick);
        JFileChooser chooser = waitFor(() -> {
            JDialog d = window(JDialog.class);
            return find(d, JFileChooser.class, c -> true);
        });
        edt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
        edt(() -> null);
        return find(studio.getContentPane(), PdfModule.class, p -> true);
    }

    /** Press, drag and release in page pixels (the panel centres the page by marginX, set when it paints). */
    private void drag(JPanel panel, int x1, int y1, int x2, int y2) throws Exception {
        edt(() -> {
            Thread.sleep(5);
            panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            int mx = this.<Integer>get(panel, "marginX");
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, x1 + mx, y1, 1));
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_DRAGGED, x2 + mx, y2, 0));
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, x2 + mx, y2, 1));
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
