package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

import dev.pelderex.botstudio.ui.ImagePanel;
import dev.pelderex.botstudio.ui.ModalCrop;
import dev.pelderex.botstudio.ui.ScrappingTipForm;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** S8: UI scrapping in the studio, in a JavaScript file of the HelloBot example. */
class ScrappingJobTest {

    private File project;
    private BotStudio studio;

    @AfterEach
    void tearDown() throws Exception {
        close(studio, project);
    }

    @Test
    void uiScrapping() throws Exception {
        project = copyExample();
        File js = new File(project, "src/bot.js");
        FileUtils.write(js, "async function main() {\n}\n", UTF_8);
        studio = start(project);
        edt(() -> { studio.fileSelected(js); return null; });
        JTextPane pane = find(studio.getContentPane(), JTextPane.class, t -> true);
        ImagePanel panel = find(studio.getContentPane(), ImagePanel.class, p -> true);
        JTabbedPane tabs = find(studio.getContentPane(), JTabbedPane.class, t -> true);

        // Something on the screen to find again in the crop: a red window that is not a frame
        Window red = edt(() -> {
            Window w = new Window(null);
            w.setBackground(Color.RED);
            w.setBounds(0, 0, 300, 200);
            w.setVisible(true);
            return w;
        });
        Thread.sleep(300);

        // Toolbar screenshot: the UI tab comes forward with the capture, and the tip is shown
        JButton shot = find(studio.getContentPane(), JButton.class, b -> "Screenshot".equals(b.getToolTipText()));
        edt(() -> { shot.doClick(); return null; });
        waitFor(() -> edt(() -> "UI".equals(tabs.getTitleAt(tabs.getSelectedIndex()))));
        ScrappingTipForm tip = window(ScrappingTipForm.class);
        edt(() -> { tip.dispose(); red.dispose(); return null; });

        // At 200% zoom the mouse is reported in image pixels, and so is the crop
        JComboBox<?> zoom = find(studio.getContentPane(), JComboBox.class, c -> "50%".equals(c.getItemAt(0)));
        JLabel coords = find(studio.getContentPane(), JLabel.class, l -> l.getText().startsWith("X: "));
        edt(() -> {
            zoom.setSelectedItem("200%");
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_MOVED, 40, 20, 0));
            return null;
        });
        assertEquals("X: 20, Y:10", edt(coords::getText));

        // A dragged rectangle opens ModalCrop; an empty name keeps it open; Click saves and inserts
        ModalCrop crop = drag(panel, 20, 20, 100, 80);
        JButton submit = find(crop.getContentPane(), JButton.class, b -> b.getText().equals("Submit"));
        edt(() -> { submit.doClick(); return null; });
        assertTrue(edt(crop::isShowing));
        edt(() -> {
            find(crop.getContentPane(), JTextField.class, f -> true).setText("okButton");
            find(crop.getContentPane(), JComboBox.class, c -> true).setSelectedItem(ModalCrop.CropActions.CLICK);
            submit.doClick();
            return null;
        });
        waitFor(() -> text(pane).contains("await bot.click();"));
        assertTrue(text(pane).contains("if (await bot.find("), text(pane));
        assertTrue(text(pane).contains("\"okButton\", 0.97, 10000) === null)"));
        BufferedImage png = ImageIO.read(new File(project, "resources/okButton.png"));
        assertEquals(40, png.getWidth());
        assertEquals(30, png.getHeight());
        assertEquals(Color.RED.getRGB(), png.getRGB(5, 5));

        // Click_relative: no code until a second click, then find plus clickRelative from the crop
        ModalCrop relative = drag(panel, 100, 100, 140, 120);
        edt(() -> {
            find(relative.getContentPane(), JTextField.class, f -> true).setText("field");
            find(relative.getContentPane(), JComboBox.class, c -> true).setSelectedItem(ModalCrop.CropActions.CLICK_RELATIVE);
            find(relative.getContentPane(), JButton.class, b -> b.getText().equals("Submit")).doClick();
            return null;
        });
        waitFor(() -> studio.getAction() == BotStudio.Action.CLICK_RELATIVE);
        assertFalse(text(pane).contains("\"field\""));
        edt(() -> {
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, 150, 130, 1));
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, 150, 130, 1));
            return null;
        });
        waitFor(() -> text(pane).contains("await bot.clickRelative(50, 30)"));
        assertTrue(text(pane).contains("\"field\", 0.97, 10000)"));

        // Documentation button: the crop becomes an image comment with its URL
        JButton doc = find(studio.getContentPane(), JButton.class, b -> b.getToolTipText() != null && b.getToolTipText().contains("documentation"));
        edt(() -> { doc.doClick(); return null; });
        ModalCrop screen = drag(panel, 0, 0, 60, 60);
        edt(() -> {
            find(screen.getContentPane(), JTextField.class, f -> true).setText("loginScreen");
            find(screen.getContentPane(), JTextField.class, f -> f.getText().isEmpty()).setText("https://docs.example/login");
            find(screen.getContentPane(), JButton.class, b -> b.getText().equals("Submit")).doClick();
            return null;
        });
        waitFor(() -> text(pane).contains("// #{image:\"loginScreen\", url: \"https://docs.example/login\"}"));
        assertTrue(new File(project, "resources/loginScreen.png").exists());
        waitFor(() -> edt(() -> "Code".equals(tabs.getTitleAt(tabs.getSelectedIndex()))));

        // Print Screen, as the native hook hands it over on its own thread, takes a screenshot as
        // well (a hook registered again in one JVM, as each start() does, delivers no X events),
        // and puts back on the clipboard the text copied with Ctrl+C before it
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        clip.setContents(new StringSelection("copied"), null);
        for (int code : new int[] { NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_C }) hook(NativeKeyEvent.NATIVE_KEY_PRESSED, code);
        for (int code : new int[] { NativeKeyEvent.VC_C, NativeKeyEvent.VC_CONTROL }) hook(NativeKeyEvent.NATIVE_KEY_RELEASED, code);
        clip.setContents(new StringSelection("other"), null);
        hook(NativeKeyEvent.NATIVE_KEY_PRESSED, NativeKeyEvent.VC_PRINTSCREEN);
        hook(NativeKeyEvent.NATIVE_KEY_RELEASED, NativeKeyEvent.VC_PRINTSCREEN);
        waitFor(() -> edt(() -> "UI".equals(tabs.getTitleAt(tabs.getSelectedIndex()))));
        assertNotSame(tip, window(ScrappingTipForm.class));
        assertEquals("copied", clip.getData(DataFlavor.stringFlavor));
    }

    private void hook(int id, int code) {
        NativeKeyEvent e = new NativeKeyEvent(id, 0, 0, code, NativeKeyEvent.CHAR_UNDEFINED);
        if (id == NativeKeyEvent.NATIVE_KEY_PRESSED) studio.nativeKeyPressed(e);
        else studio.nativeKeyReleased(e);
    }

    /** Drags on the panel; the release opens the modal ModalCrop, returned once it shows. */
    private static ModalCrop drag(ImagePanel panel, int x1, int y1, int x2, int y2) throws Exception {
        SwingUtilities.invokeLater(() -> {
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, x1, y1, 1));
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_DRAGGED, x2, y2, 0));
            panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, x2, y2, 1));
        });
        return window(ModalCrop.class);
    }
}
