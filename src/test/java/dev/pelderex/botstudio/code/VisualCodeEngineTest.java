/*
 * Checks how VisualCodeEngine renders source into a JTextPane. Keywords of the current language
 * mode are made bold. A call naming a resource that has a PNG in the export folder gets an inline
 * icon component, and an image comment gets a larger icon on an added line. setUp writes two PNGs
 * into a JUnit temp folder, points the engine at it, and gives it a fresh label-to-style map that
 * the tests read back. A separate test paints VisualInstructionPanel twice to check that the
 * second paint covers the first. The helpers read the bold and embedded-component attributes at a
 * document offset.
 */
package dev.pelderex.botstudio.code;

import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botstudio.component.listimage.ListImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the editor shows code: bold keywords per language, icons for resources that have a PNG. */
class VisualCodeEngineTest {

    @TempDir
    Path resources;

    private JFrame frame;
    private VisualCodeEngine engine;
    private JTextPane pane;
    private ListImage list;

    @BeforeEach
    void setUp() throws Exception {
        // Only btn and shot get a PNG. The Java source also names nopng, which must therefore get
        // no icon.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", resources.resolve("btn.png").toFile());
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", resources.resolve("shot.png").toFile());
        frame = new JFrame();
        engine = new VisualCodeEngine(frame, new MouseAdapter() {});
        engine.setExportDir(resources.toFile());
        // An empty map for each test, so the map holds only the labels made by that test's own
        // refresh.
        engine.mapStylePerLabel = new HashMap<>();
        pane = new JTextPane();
        // The engine fills this list with one label per resource that has a PNG; labels() reads it
        // back.
        list = new ListImage(200, 200);
    }

    @AfterEach
    void tearDown() {
        // Disposes the frame so that each test's window is released.
        frame.dispose();
    }

    @Test
    void javaKeywordsAndResourceIcons() throws Exception {
        engine.modeJava();
        String src = "public class A {\n\tif(!find(\"btn\", 0.97, 1)) {}\n\tfindText(\"nopng\", 230, 1);\n\t// #{image:\"shot\"}\n}\n";
        engine.refreshSourceCode(src, pane, list);
        // Offsets are taken from the pane's text, not from src, because the engine adds a line
        // after the image comment.
        String text = pane.getDocument().getText(0, pane.getDocument().getLength());

        assertTrue(bold(text.indexOf("public ")));
        assertTrue(bold(text.indexOf("class ")));
        assertFalse(bold(text.indexOf("A {")));

        // find( gets an 18 px icon; a name without a PNG gets none; an image comment gets a 300 px
        // icon after "=>" on the next line
        JLabel small = icon(text.indexOf("find(") + 5);
        assertEquals(18, small.getIcon().getIconHeight());
        assertEquals("component", engine.mapStylePerLabel.get(small));
        assertNull(icon(text.indexOf("findText(") + 9));
        // The image comment is followed by a new line holding three tabs and "=> ", and the
        // closing brace comes after it.
        assertTrue(text.contains("// #{image:\"shot\"}\n\t\t\t=> }"), text);
        JLabel big = icon(text.indexOf("=> ") + 2);
        assertEquals(300, big.getIcon().getIconHeight());
        assertEquals("image", engine.mapStylePerLabel.get(big));

        // Resources with a PNG are listed
        assertEquals(List.of("btn", "shot"), labels(list, new ArrayList<>()));
    }

    @Test
    void keywordsPerMode() throws Exception {
        // "public" is a bold word in Java mode but must stay plain in Python mode. The +1 offset
        // lands inside that word.
        String src = "class B(DesktopBot):\n    def run(self):\n        if not self.find(\"btn\", matching=0.97):\n            public = 1\n";
        engine.modePython();
        engine.refreshSourceCode(src, pane, list);
        assertTrue(bold(src.indexOf("def ")));
        assertTrue(bold(src.indexOf("if ")));
        assertFalse(bold(src.indexOf("public ") + 1));
        assertNotNull(icon(src.indexOf("find(") + 5));

        src = "class Bot {\n  async run() { if (await bot.find(\"btn\", 0.97, 1) === null) {} }\n  def = 1;\n}\n";
        // Both modes run on the same source. "class" must be bold, while "def", a Python keyword,
        // must stay plain.
        for (Runnable mode : new Runnable[] { engine::modeJavascript, engine::modeTypescript }) {
            mode.run();
            engine.refreshSourceCode(src, pane, list);
            assertTrue(bold(src.indexOf("class ")));
            assertFalse(bold(pane.getText().indexOf("def ")));
            assertNotNull(icon(src.indexOf("find(") + 5));
        }
    }

    /** A shorter list painted over a longer one leaves no box of the longer one. */
    @Test
    void instructionPanelRepaint() {
        // The size sets the area that paint draws into the 300 by 200 image.
        VisualInstructionPanel panel = new VisualInstructionPanel();
        panel.setSize(300, 200);
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        // Two instructions draw two boxes. After the re-render with one instruction, the area of
        // the second box must show the background.
        panel.render(List.of(new Instruction(Instruction.Type.CLICK_LAST), new Instruction(Instruction.Type.MOVE_LAST)));
        panel.paint(img.getGraphics());
        panel.render(List.of(new Instruction(Instruction.Type.CLICK_LAST)));
        panel.paint(img.getGraphics());
        // Both paints go into the same image without clearing it, so only the panel's own paint
        // can reset this pixel.
        assertEquals(panel.getBackground().getRGB(), img.getRGB(50, 120)); // the second box's left side
    }

    private boolean bold(int offset) {
        return StyleConstants.isBold(pane.getStyledDocument().getCharacterElement(offset).getAttributes());
    }

    /**
     * Returns the component embedded at the offset, or null when there is none. The cast expects
     * every embedded component to be a JLabel.
     */
    private JLabel icon(int offset) {
        StyledDocument doc = pane.getStyledDocument();
        return (JLabel) StyleConstants.getComponent(doc.getCharacterElement(offset).getAttributes());
    }

    /**
     * Walks the component tree depth first and collects every non-empty JLabel text, so the list
     * order follows the order of the component tree.
     */
    private static List<String> labels(Container c, List<String> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && ((JLabel) child).getText() != null && !((JLabel) child).getText().isEmpty()) {
                found.add(((JLabel) child).getText());
            }
            if (child instanceof Container) {
                labels((Container) child, found);
            }
        }
        return found;
    }
}
