package dev.pelderex.botstudio.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.pelderex.botstudio.controller.FileController;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import maestro.MaestroStandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S15: Window > Add OCR Language against the tessdata page of the HTTPS stand-in (github.com on 127.0.0.1:443
 * through the hosts file and trust store that `bash stubs/https-setup.sh` makes and the pom then passes to the tests).
 */
class ModalDownloadOcrTest {

    @TempDir
    File dir;

    @Test
    void listsMissingLanguagesDownloadsAndCancels() throws Exception {
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs target/https: bash stubs/https-setup.sh");
        File served = new File(dir, "served"), installed = new File(dir, "tesseract");
        served.mkdirs();
        installed.mkdirs();
        byte[] deu = new byte[300_000];
        new Random(1).nextBytes(deu);
        Files.write(new File(served, "deu.traineddata").toPath(), deu);
        Files.write(new File(served, "fra.traineddata").toPath(), deu);
        Files.write(new File(served, "eng.traineddata").toPath(), new byte[10]);
        Files.write(new File(installed, "eng.traineddata").toPath(), new byte[10]);

        Properties settings = new Properties();
        settings.setProperty("tessdata", served.getPath());
        MaestroStandIn standIn = MaestroStandIn.start(0, settings).https(443, Path.of("target/https/keystore.p12"), "changeit");
        File tesseractFolder = FileController.tesseractFolder;
        FileController.tesseractFolder = installed;
        JFrame parent = new JFrame();
        try {
            // The studio fetches the list at start (once a run)
            Field links = ModalDownloadOcr.class.getDeclaredField("LINKS");
            links.setAccessible(true);
            links.set(null, null);
            ModalDownloadOcr.getDownloadLinks();
            waitFor(() -> links.get(null));

            ModalDownloadOcr modal = open(parent);
            JComboBox<?> languages = find(modal, JComboBox.class).get(0);
            assertEquals(List.of("deu", "fra"), List.of(languages.getItemAt(0), languages.getItemAt(1)));
            assertEquals(2, languages.getItemCount());

            // Download: the file lands in tesseract/, the dialog closes
            edt(() -> { languages.setSelectedItem("deu"); button(modal, "Download").doClick(); });
            waitFor(() -> !modal.isShowing());
            assertArrayEquals(deu, Files.readAllBytes(new File(installed, "deu.traineddata").toPath()));
            assertEquals("deu", ModalDownloadOcr.downloadedLanguage);

            // Cancel: no file, the dialog stays open for another try
            ModalDownloadOcr again = open(parent);
            JButton download = button(again, "Download");
            edt(() -> { find(again, JComboBox.class).get(0).setSelectedItem("fra"); download.doClick(); button(again, "Cancel").doClick(); });
            waitFor(() -> download.isEnabled());
            assertTrue(again.isShowing());
            assertFalse(new File(installed, "fra.traineddata").exists());
            assertEquals(0, find(again, JProgressBar.class).get(0).getValue());
            edt(again::dispose);
        } finally {
            FileController.tesseractFolder = tesseractFolder;
            standIn.stop();
            edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        }
    }

    private static ModalDownloadOcr open(JFrame parent) throws Exception {
        SwingUtilities.invokeLater(() -> new ModalDownloadOcr(parent));
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ModalDownloadOcr && w.isShowing()) return (ModalDownloadOcr) w;
            }
            return null;
        });
    }

    private static JButton button(Window w, String text) {
        return find(w, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static <T> List<T> find(java.awt.Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (java.awt.Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof java.awt.Container) found.addAll(find((java.awt.Container) c, type));
        }
        return found;
    }

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static <T> T waitFor(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        return fail("condition not reached");
    }
}
