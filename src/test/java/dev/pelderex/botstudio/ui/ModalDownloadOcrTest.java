package dev.pelderex.botstudio.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static dev.pelderex.botstudio.StudioFixture.edt;
import static dev.pelderex.botstudio.StudioFixture.find;
import static dev.pelderex.botstudio.StudioFixture.waitFor;
import static dev.pelderex.botstudio.StudioFixture.window;

import dev.pelderex.botstudio.controller.FileController;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;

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
        // This is an assumption, not an assertion, so without the hosts file property the test is
        // skipped rather than failed.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs target/https: bash stubs/https-setup.sh");
        File served = new File(dir, "served"), installed = new File(dir, "tesseract");
        served.mkdirs();
        installed.mkdirs();
        // A fixed seed makes the served bytes the same on every run, so the downloaded copy can be
        // compared byte for byte.
        byte[] deu = new byte[300_000];
        new Random(1).nextBytes(deu);
        Files.write(new File(served, "deu.traineddata").toPath(), deu);
        Files.write(new File(served, "fra.traineddata").toPath(), deu);
        Files.write(new File(served, "eng.traineddata").toPath(), new byte[10]);
        // eng is both served and installed, so only deu and fra count as missing.
        Files.write(new File(installed, "eng.traineddata").toPath(), new byte[10]);

        Properties settings = new Properties();
        settings.setProperty("tessdata", served.getPath());
        // HTTP goes to any free port; HTTPS listens on 443 with the keystore that the setup script
        // writes.
        MaestroStandIn standIn = MaestroStandIn.start(0, settings).https(443, Path.of("target/https/keystore.p12"), "changeit");
        File tesseractFolder = FileController.tesseractFolder;
        FileController.tesseractFolder = installed;
        JFrame parent = new JFrame();
        try {
            // The studio fetches the list at start (once a run)
            Field links = ModalDownloadOcr.class.getDeclaredField("LINKS");
            links.setAccessible(true);
            // Clearing the static list makes the next dialog behave as if the startup fetch had
            // not finished yet.
            links.set(null, null);
            // Opened before the list came: nothing to download; closing it records no language
            ModalDownloadOcr.downloadedLanguage = null;
            ModalDownloadOcr early = open(parent);
            // Download and close run in one event-thread task, so the dialog is closed with the
            // list still empty.
            edt(() -> { button(early, "Download").doClick(); early.dispatchEvent(new WindowEvent(early, WindowEvent.WINDOW_CLOSING)); return null; });
            // Closing without a download records the empty string, not null.
            waitFor(() -> "".equals(ModalDownloadOcr.downloadedLanguage));
            ModalDownloadOcr.getDownloadLinks();
            // Waits until the fetch has filled LINKS before a dialog is opened again.
            waitFor(() -> links.get(null));

            ModalDownloadOcr modal = open(parent);
            JComboBox<?> languages = find(modal, JComboBox.class, c -> true);
            assertEquals(List.of("deu", "fra"), List.of(languages.getItemAt(0), languages.getItemAt(1)));
            // The combo box holds exactly the served languages that are not installed.
            assertEquals(2, languages.getItemCount());

            // Download: the file lands in tesseract/, the dialog closes
            edt(() -> { languages.setSelectedItem("deu"); button(modal, "Download").doClick(); return null; });
            waitFor(() -> !modal.isShowing());
            assertArrayEquals(deu, Files.readAllBytes(new File(installed, "deu.traineddata").toPath()));
            assertEquals("deu", ModalDownloadOcr.downloadedLanguage);

            // Cancel: no file, the dialog stays open for another try
            ModalDownloadOcr again = open(parent);
            JButton download = button(again, "Download");
            // Cancel is pressed in the same event-thread task as Download, so it arrives before
            // the download can finish.
            edt(() -> { find(again, JComboBox.class, c -> true).setSelectedItem("fra"); download.doClick(); button(again, "Cancel").doClick(); return null; });
            // The Download button is enabled again once the cancelled transfer has ended.
            waitFor(() -> edt(download::isEnabled));
            assertTrue(again.isShowing());
            assertFalse(new File(installed, "fra.traineddata").exists());
            // The progress bar goes back to 0 after a cancel.
            assertEquals(0, find(again, JProgressBar.class, c -> true).getValue());

            // A disk error (no tesseract/ folder): an alert, the dialog stays, nothing recorded; closing the alert closes only it
            FileController.tesseractFolder = new File(dir, "none");
            edt(() -> { download.doClick(); return null; });
            // The alert is taken to be any showing frame other than the test's parent frame.
            JFrame alert = waitFor(() -> { for (Frame f : Frame.getFrames()) if (f != parent && f.isShowing()) return (JFrame) f; return null; });
            waitFor(() -> edt(download::isEnabled));
            assertTrue(again.isShowing());
            // A failed write leaves the language from the last successful download in place.
            assertEquals("deu", ModalDownloadOcr.downloadedLanguage);
            assertEquals(JFrame.DISPOSE_ON_CLOSE, alert.getDefaultCloseOperation());
            edt(() -> { alert.dispatchEvent(new WindowEvent(alert, WindowEvent.WINDOW_CLOSING)); return null; });
            // Because the alert uses DISPOSE_ON_CLOSE, closing it disposes only that frame.
            assertFalse(alert.isDisplayable());
            edt(() -> { again.dispose(); return null; });
        } finally {
            // Restored first, so a failure here still leaves other tests the original folder.
            FileController.tesseractFolder = tesseractFolder;
            standIn.stop();
            edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
        }
    }

    private static ModalDownloadOcr open(JFrame parent) throws Exception {
        // The constructor runs on the event thread through invokeLater, so this thread is not held
        // while it runs; the dialog is then found by its class.
        SwingUtilities.invokeLater(() -> new ModalDownloadOcr(parent));
        return window(ModalDownloadOcr.class);
    }

    private static JButton button(Window w, String text) {
        return find(w, JButton.class, b -> text.equals(b.getText()));
    }
}
