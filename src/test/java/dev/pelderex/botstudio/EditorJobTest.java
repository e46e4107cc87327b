package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botstudio.component.fileselector.FileSelector;
import dev.pelderex.botstudio.ui.FrameSourceLink;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** S7: the code editor of the studio on the HelloBot example. */
class EditorJobTest {

    private File project;
    private BotStudio studio;

    @AfterEach
    void tearDown() throws Exception {
        close(studio, project);
    }

    @Test
    void codeEditor() throws Exception {
        project = copyExample();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(project, "resources/okButton.png"));
        File java = new File(project, "src/HelloBot.java");
        FileUtils.write(java, "public class HelloBot {\n\tvoid run() {\n\t\tif(!find(\"okButton\", 0.97, 10000)) {}\n\t}\n}\n", UTF_8);
        File py = new File(project, "src/bot.py");
        FileUtils.write(py, "def main():\n    pass\n", UTF_8);

        studio = start(project);
        JTree tree = find(studio.getContentPane(), JTree.class, t -> true);
        JTextPane pane = find(studio.getContentPane(), JTextPane.class, t -> true);

        // Double-click in the file tree opens the file: keywords bold, the resource's icon after find(
        openInTree(tree, "HelloBot.java");
        waitFor(() -> text(pane).contains("class HelloBot"));
        StyledDocument doc = pane.getStyledDocument();
        assertTrue(StyleConstants.isBold(doc.getCharacterElement(text(pane).indexOf("public ")).getAttributes()));
        assertFalse(StyleConstants.isBold(doc.getCharacterElement(text(pane).indexOf("HelloBot")).getAttributes()));
        Element icon = doc.getCharacterElement(text(pane).indexOf("find(") + 5);
        assertInstanceOf(JLabel.class, StyleConstants.getComponent(icon.getAttributes()));

        // Enter keeps the indentation; Ctrl+S writes the file
        edt(() -> { pane.setCaretPosition(text(pane).indexOf("{}") + 2); return null; });
        key(pane, KeyEvent.VK_ENTER, '\n', 0);
        key(pane, KeyEvent.VK_X, 'x', 0);
        assertTrue(text(pane).contains("{}\n\t\tx\n\t}"), text(pane));
        ctrl(pane, KeyEvent.VK_S);
        assertTrue(FileUtils.readFileToString(java, UTF_8).contains("{}\n\t\tx\n\t}"));

        // Ctrl+Z goes back to the file as opened, Ctrl+Y forward to the saved one
        ctrl(pane, KeyEvent.VK_Z);
        assertFalse(text(pane).contains("\t\tx"));
        ctrl(pane, KeyEvent.VK_Y);
        assertTrue(text(pane).contains("{}\n\t\tx\n\t}"));
        // ...and so does Ctrl+Shift+Z; AltGr (a high key code) is taken as any key
        ctrl(pane, KeyEvent.VK_Z);
        shift(pane, KeyEvent.KEY_PRESSED);
        ctrl(pane, KeyEvent.VK_Z);
        shift(pane, KeyEvent.KEY_RELEASED);
        assertTrue(text(pane).contains("{}\n\t\tx\n\t}"), text(pane));
        key(pane, KeyEvent.VK_ALT_GRAPH, KeyEvent.CHAR_UNDEFINED, 0);

        // Python: Tab gives four spaces
        openInTree(tree, "bot.py");
        waitFor(() -> text(pane).startsWith("def main"));
        edt(() -> { pane.setCaretPosition(text(pane).indexOf("    pass")); return null; });
        key(pane, KeyEvent.VK_TAB, '\t', 0);
        assertTrue(text(pane).contains("\n        pass"), text(pane));

        // Ctrl+R reloads from disk
        ctrl(pane, KeyEvent.VK_R);
        assertTrue(text(pane).contains("\n    pass"), text(pane));

        // Changed on disk (noticed on a click in the editor): reloaded at once without edits...
        changeOnDisk(py, "def main():\n    return 1\n");
        edt(() -> { pane.dispatchEvent(mouse(pane, MouseEvent.MOUSE_PRESSED, 5, 5, 1)); return null; });
        assertTrue(text(pane).contains("return 1"));
        // ...and when the window is activated
        changeOnDisk(py, "def main():\n    return 2\n");
        edt(() -> { studio.windowActivated(new WindowEvent(studio, WindowEvent.WINDOW_ACTIVATED)); return null; });
        assertTrue(text(pane).contains("return 2"));
        // ...offered for reload with unsaved edits: Yes replaces the text
        key(pane, KeyEvent.VK_X, 'x', 0);
        changeOnDisk(py, "# docs at https://docs.example/bots here\n");
        SwingUtilities.invokeLater(() -> pane.dispatchEvent(mouse(pane, MouseEvent.MOUSE_PRESSED, 5, 5, 1)));
        JDialog ask = window(JDialog.class);
        assertNotNull(find(ask.getContentPane(), JOptionPane.class, o -> true));
        edt(() -> { find(ask.getContentPane(), JButton.class, b -> b.getText().equals("Yes")).doClick(); return null; });
        waitFor(() -> text(pane).startsWith("# docs"));

        // A URL clicked in the code opens FrameSourceLink
        edt(() -> {
            pane.setCaretPosition(text(pane).indexOf("docs.example"));
            pane.dispatchEvent(mouse(pane, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
            return null;
        });
        FrameSourceLink link = window(FrameSourceLink.class);
        assertNotNull(find(link.getContentPane(), JButton.class, b -> "https://docs.example/bots".equals(b.getToolTipText())));

        // A save that fails (the file became a folder) is reported
        SwingUtilities.invokeLater(() -> {
            try {
                FileUtils.forceDelete(py);
                py.mkdir();
                ctrl(pane, KeyEvent.VK_S);
            } catch (Exception e) { }
        });
        JOptionPane error = find(window(JDialog.class).getContentPane(), JOptionPane.class, o -> true);
        assertTrue(error.getMessage().toString().startsWith("Error: The file could not be saved."));
    }

    private static void shift(JTextPane pane, int id) throws Exception {
        edt(() -> { pane.dispatchEvent(new KeyEvent(pane, id, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)); return null; });
    }

    private int changes;

    /** Another program writes the file (with a modification time of its own). */
    private void changeOnDisk(File f, String text) throws Exception {
        FileUtils.write(f, text, UTF_8);
        f.setLastModified(f.lastModified() + 5000 * ++changes);
    }

    /** Expands the source folder, selects the file's row and clicks it twice, as TreeListener tells a double-click. */
    private static void openInTree(JTree tree, String name) throws Exception {
        edt(() -> {
            tree.expandRow(0);
            for (int i = 0; i < tree.getRowCount(); i++) {
                TreePath p = tree.getPathForRow(i);
                if (p.getLastPathComponent().toString().equals(name)) tree.setSelectionPath(p);
            }
            tree.dispatchEvent(mouse(tree, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
            tree.dispatchEvent(mouse(tree, MouseEvent.MOUSE_CLICKED, 5, 5, 2));
            return null;
        });
    }

    /** The file tree lists deeper levels as folders expand (names with spaces too), again after a collapse. */
    @Test
    void fileTreeExpandsDeeper() throws Exception {
        project = Files.createTempDirectory("tree").toFile();
        FileUtils.write(new File(project, "my src/a b/Bot.java"), "", UTF_8);
        JTree tree = find(edt(() -> new FileSelector(project.getPath())), JTree.class, t -> true);
        TreePath p = edt(() -> {
            tree.expandRow(0);
            tree.expandRow(1);
            tree.collapseRow(1);
            tree.expandRow(1);
            tree.expandRow(2);
            return tree.getPathForRow(3);
        });
        assertEquals("Bot.java", p.getLastPathComponent().toString());
        for (int i = 1; i < p.getPathCount(); i++) // the rows show the model's nodes
            assertSame(p.getPathComponent(i - 1), ((TreeNode) p.getPathComponent(i)).getParent());
    }
}
