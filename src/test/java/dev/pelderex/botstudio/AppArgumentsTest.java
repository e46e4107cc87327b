/*
 * Tests App's command line. checkParameters is called through reflection with -runtime_env and
 * with a valid .botproj. App.main is called with three bad paths to check its red error lines. out
 * captures System.out while each step runs. tearDown clears the project parameter and applies
 * TestConf again, because main reloads resources.
 */
package dev.pelderex.botstudio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** S2: the command line of App. */
class AppArgumentsTest {

    /**
     * These ANSI escape codes for red and reset wrap each error line.
     */
    private static final String RED = "\u001B[31m", RESET = "\u001B[0m";

    @AfterEach
    void tearDown() throws Exception {
        BotStudio.paramBotProjectFile = null;
        TestConf.apply(); // App.main ran FileController.loadResources
    }

    @Test
    void commandLine() throws Exception {
        TestConf.apply();
        File botproj = new File(TestConf.project("Cli"), "Cli.botproj");

        // -runtime_env and a .botproj through App's check (main would then write the repo's conf/ or sign in)
        String report = out(() -> assertFalse(check("-runtime_env")));
        // The report uses \r\n line ends.
        assertTrue(report.startsWith("OS: ") && report.contains("\r\nStudio Version: '2.10.2'"), report);
        assertTrue(report.contains("server=http://localhost:" + TestConf.PORT), report);
        // A valid .botproj prints nothing, returns true and sets BotStudio.paramBotProjectFile.
        assertEquals("", out(() -> assertTrue(check(botproj.getPath()))));
        assertEquals(botproj, BotStudio.paramBotProjectFile);

        // errors: App.main prints them in red and starts nothing
        BotStudio.paramBotProjectFile = null;
        assertEquals(RED + "Error: The path does not exist." + RESET, out(() -> App.main(new String[] { botproj.getPath() + ".gone" })));
        assertEquals(RED + "Error: The file is not valid (only accept .botproj files)." + RESET,
                out(() -> App.main(new String[] { new File(botproj.getParentFile(), "src/Cli.java").getPath() })));
        // A NUL character in the path triggers the generic parameter error rather than the
        // missing-path one.
        assertEquals(RED + "Error: parameter does not exist." + RESET, out(() -> App.main(new String[] { "bad\0path" })));
        assertNull(BotStudio.paramBotProjectFile);
        // No window is showing afterwards, so none of the three bad arguments started a UI.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
    }

    private static boolean check(String arg) throws Exception {
        Method m = App.class.getDeclaredMethod("checkParameters", String[].class);
        m.setAccessible(true);
        // The array is cast to Object so that invoke passes it as the single String[] argument,
        // instead of spreading it as varargs.
        return (boolean) m.invoke(null, (Object) new String[] { arg });
    }

    interface Run {
        void run() throws Exception;
    }

    private static String out(Run r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream uses autoflush and UTF-8 and is read back in the same charset, after finally
        // has put the old System.out back.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        // strip removes the trailing newline of each printed line.
        return buf.toString("UTF-8").strip();
    }
}
