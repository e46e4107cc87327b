package dev.pelderex.botstudio;

import static org.junit.jupiter.api.Assertions.fail;

import com.github.kwhat.jnativehook.GlobalScreen;

import dev.pelderex.botstudio.controller.FileController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Starts the studio the way a user does (BotStudio.start with a .botproj given) on a copy of the
 * HelloBot example (conf/ redirected by TestConf), and drives its Swing components with events on
 * the event thread.
 */
public final class StudioFixture {

    /** A temp copy of examples/Basics/HelloBot. */
    static File copyExample() throws Exception {
        TestConf.apply();
        File dir = Files.createTempDirectory("hellobot").toFile();
        FileUtils.copyDirectory(new File(FileController.exampleFolder, "Basics/HelloBot"), dir);
        return dir;
    }

    static BotStudio start(File project) throws Exception {
        BotStudio.paramBotProjectFile = new File(project, "HelloBot.botproj");
        BotStudio.start();
        BotStudio studio = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof BotStudio && f.isVisible()) return (BotStudio) f;
            }
            return null;
        });
        edt(() -> null); // the constructor (preLoadProject included) runs in one event-thread task
        return studio;
    }

    static void close(BotStudio studio, File project) throws Exception {
        // The native hook stays registered for the JVM; only this studio stops listening
        if (studio != null) GlobalScreen.removeNativeKeyListener(studio);
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
        FileUtils.deleteQuietly(project);
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> ex = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                ex.set(e);
            }
        });
        if (ex.get() != null) throw ex.get();
        return r.get();
    }

    public static <T> T waitFor(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        return fail("condition not reached");
    }

    /** First component of the type, depth first, that matches. */
    public static <T> T find(Container root, Class<T> type, Predicate<T> p) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static <T extends Window> T window(Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            return null;
        });
    }

    /** The editor's text as the document holds it (an icon is one space). */
    static String text(JTextPane pane) throws Exception {
        return edt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
    }

    /** A key stroke as the keyboard delivers it: pressed, typed (when it has a character), released. */
    static void key(Component c, int code, char ch, int mods) throws Exception {
        edt(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, code, ch));
            if (ch != KeyEvent.CHAR_UNDEFINED) {
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, ch));
            }
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, mods, code, ch));
            return null;
        });
    }

    /** Ctrl+letter: Control down, the letter (typed as its control character), both up. */
    static void ctrl(Component c, int letter) throws Exception {
        edt(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        key(c, letter, (char) (letter - 'A' + 1), KeyEvent.CTRL_DOWN_MASK);
        edt(() -> {
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    static MouseEvent mouse(Component c, int id, int x, int y, int clicks) {
        int mods = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
        return new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, clicks, false, MouseEvent.BUTTON1);
    }
}
