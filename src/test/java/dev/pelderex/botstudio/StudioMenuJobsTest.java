/*
 * Exercises the studio's menu actions end to end. Each test starts a fresh BotStudio through
 * startStudio on a rewritten or kept properties.json, clicks menu items on the event thread, then
 * checks the windows, Swing components and files on disk that result. The helpers menu, click,
 * button and items walk the menu bar and component trees; loadProject drives the Load Project
 * dialog and its file chooser; buildOutput waits for the Build window's text. tearDown disposes
 * every window after each test.
 */
package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.formdev.flatlaf.FlatDarkLaf;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pelderex.botstudio.component.fileselector.FileNode;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.ProjectController;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.model.BotProject;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.ui.AboutForm;
import dev.pelderex.botstudio.ui.CheckedComboBox;
import dev.pelderex.botstudio.ui.CreateProjectForm;
import dev.pelderex.botstudio.ui.LoadProjectForm;
import dev.pelderex.botstudio.ui.ModalPreferences;
import dev.pelderex.botstudio.ui.TextScrollForm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S3, S4, S5, S6, S10, S14, S16, S18: the studio's local menu jobs, clicked as a user does. */
class StudioMenuJobsTest {

    /**
     * The studio the current test started; tearDown hands it to close, which also removes it as a
     * native key listener.
     */
    private BotStudio studio;

    @BeforeEach
    void conf() throws Exception {
        // Applies TestConf before each test, so FileController folders and properties point at the
        // test home before any test reads them.
        TestConf.apply();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Runs even when a test fails, so later tests do not find its windows; studio is still
        // null if startStudio failed before assigning it.
        close(studio, null);
    }

    @Test
    void runtimeEnvironment() throws Exception { // S3
        // An empty properties.json, so the studio opens with no current project.
        studio = startStudio("{}");
        click("Help", "Runtime Environment");
        TextScrollForm form = window(TextScrollForm.class);
        String text = edt(() -> find(form.getContentPane(), JTextArea.class, a -> true).getText());
        assertEquals("Runtime Environment", form.getTitle());
        // The report is expected to use \r\n line endings, so the checks include them.
        assertTrue(text.contains("\r\nStudio Version: '2.10.2'\r\n"), text);
        assertTrue(text.contains("\"souce_font_size\": 16"), text); // properties.json
        assertTrue(text.contains("server=http://localhost:" + TestConf.PORT), text); // conf.bcf
        assertTrue(text.contains("\r\nMaestro API connection: {"), text);
    }

    @Test
    void newProject() throws Exception { // S4
        studio = startStudio("{}");
        // nanoTime keeps the folder name unique, so the form creates a folder that does not exist
        // yet.
        File dir = new File(TestConf.HOME, "new" + System.nanoTime());
        click("File", "New Project");
        CreateProjectForm form = window(CreateProjectForm.class);
        edt(() -> {
            // Each pass fills the first field that is still empty, so the four values land in
            // name, project folder, source and resource fields in the form's component order.
            for (String v : new String[] { "NewBot", dir.getPath(), dir + "/src", dir + "/resources" })
                find(form.getContentPane(), JTextField.class, f -> f.getText().isEmpty()).setText(v);
            button(form, "Create").doClick();
            return null;
        });
        // doClick ran on the event thread, so Create has finished and closed the form before this
        // check.
        assertFalse(form.isDisplayable());
        BotProject proj = new Gson().fromJson(FileUtils.readFileToString(new File(dir, "NewBot.botproj"), UTF_8), BotProject.class);
        assertEquals("NewBot", proj.getName());
        // Source and resource folders are stored relative to the project folder, with a slash at
        // both ends.
        assertEquals("/src/", proj.getSourceDirPath());
        assertEquals("/resources/", proj.getResourceDirPath());
        assertEquals("NewBot", PropertiesController.gi().getCurrentProject().getName());
        assertEquals(dir, PropertiesController.gi().getCurrentProject().getProjectFile());
        // The file tree is rooted at the new project's source folder.
        assertEquals(new File(dir, "src"), edt(this::treeRoot));
    }

    @Test
    void loadProjectThenReopenAtNextStart() throws Exception { // S5
        File alpha = TestConf.project("Alpha"), beta = TestConf.project("Beta");
        studio = startStudio("{}");
        // loadProject returns the list shown before browsing: empty for the first project, then
        // only Alpha once Beta is browsed, with Beta added ahead of it.
        assertEquals(List.of(), loadProject(new File(alpha, "Alpha.botproj"), List.of("Alpha")));
        assertEquals("public class Alpha {}", edt(this::editorText));
        assertEquals(List.of("Alpha"), loadProject(new File(beta, "Beta.botproj"), List.of("Beta", "Alpha")));
        assertEquals("public class Beta {}", edt(this::editorText));
        // last_projects holds the most recent project first, together with the file that was open
        // in its editor.
        JsonObject last = JsonParser.parseString(FileUtils.readFileToString(TestConf.properties(), UTF_8)).getAsJsonObject()
                .getAsJsonArray("last_projects").get(0).getAsJsonObject();
        assertEquals("Beta", last.get("name").getAsString());
        assertEquals(new File(beta, "src/Beta.java").getPath(), last.getAsJsonObject("currentSourceFile").get("path").getAsString());

        close(studio, null);
        // null keeps the properties.json saved above, so this start reads last_projects instead of
        // an empty file.
        studio = startStudio(null); // the next start opens the last project and its file
        assertEquals("public class Beta {}", edt(this::editorText));
        assertEquals(new File(beta, "src"), edt(this::treeRoot));
    }

    @Test
    void examplesMenu() throws Exception { // S6
        studio = startStudio("{}");
        List<String> entries = new ArrayList<>();
        // Separators are recorded as "-" so the whole menu layout can be compared in one
        // assertion.
        for (Component c : menu("Examples").getMenuComponents())
            entries.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
        assertEquals(List.of("Basics", "-", "More Examples..."), entries);
        click("Examples", "Basics", "HelloBot");
        File hello = new File(FileController.exampleFolder, "Basics/HelloBot").getCanonicalFile();
        // The project loads after the click returns, so the test polls; canonical paths make the
        // example folder compare equal however it was written.
        waitFor(() -> PropertiesController.gi().getCurrentProject() != null
                && hello.equals(PropertiesController.gi().getCurrentProject().getProjectFile().getCanonicalFile()));
        assertEquals(new File(hello, "src"), edt(this::treeRoot).getCanonicalFile());
    }

    @Test
    void build() throws Exception { // S10
        studio = startStudio("{}");
        click("Project", "Build");
        // The warning's dialog class is not known, so every showing window is searched for a
        // JOptionPane.
        JOptionPane warning = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find((Container) w, JOptionPane.class, p -> true) != null)
                    return find((Container) w, JOptionPane.class, p -> true);
            return null;
        });
        assertEquals("Warning: Don't have a project loaded to Build.", warning.getMessage());
        edt(() -> {
            // Clicking the pane's first button dismisses the warning before the next Build click.
            find(warning, JButton.class, b -> true).doClick();
            return null;
        });

        File dir = TestConf.project("Builder");
        edt(() -> { // what Launch does
            ProjectController.gi().load(new Project("Builder", dir, new File(dir, "src/Builder.java")), studio);
            return null;
        });
        click("Project", "Build");
        // With neither a .bat nor a .sh file in the project, the Build window shows only this
        // error.
        assertEquals("Error: The project doesn't have a build file(.bat -> windows, .sh -> unix) inside the project.",
                buildOutput(s -> !s.isEmpty()));

        File sh = new File(dir, "build.sh");
        // The script prints the folder it runs in and writes a line to stderr, so the test checks
        // both the working directory and that stderr reaches the window.
        FileUtils.write(sh, "#!/bin/sh\necho compiled in $(basename \"$PWD\")\necho careful >&2\n", UTF_8);
        sh.setExecutable(true);
        click("Project", "Build");
        // Output can arrive in parts, so the wait ends only once both the stderr line and the
        // stdout line appear.
        String out = buildOutput(s -> s.contains("careful\n") && s.contains("compiled"));
        assertTrue(out.contains("compiled in " + dir.getName() + "\n"), out);
    }

    @Test
    void preferences() throws Exception { // S14
        studio = startStudio("{}");
        click("Window", "Preferences");
        ModalPreferences form = window(ModalPreferences.class);
        edt(() -> {
            // The first toggle button found is selected; the saved theme is checked below as
            // "dark".
            find(form.getContentPane(), JToggleButton.class, b -> true).setSelected(true);
            find(form.getContentPane(), JComboBox.class, c -> items(c).contains("eng")).setSelectedItem("eng");
            find(form.getContentPane(), JComboBox.class, c -> items(c).contains("20")).setSelectedItem("20");
            CheckedComboBox<?> keys = find(form.getContentPane(), CheckedComboBox.class, c -> true);
            // Every item is set, so any key checked beforehand is cleared unless it is one of the
            // three.
            for (int i = 0; i < keys.getItemCount(); i++) // Ctrl + Shift + S
                keys.getItemAt(i).setSelected(Set.of(29, 42, 31).contains(keys.getItemAt(i).getData()));
            button(form, "Save").doClick();
            return null;
        });
        // The test waits until Save has disposed the form before reading the file it wrote.
        waitFor(() -> !form.isDisplayable());
        JsonObject prefs = JsonParser.parseString(FileUtils.readFileToString(TestConf.properties(), UTF_8)).getAsJsonObject()
                .getAsJsonObject("preferences");
        assertEquals("dark", prefs.get("theme").getAsString());
        assertEquals("eng", prefs.get("ocr_language").getAsString());
        // souce_font_size is the key as written in properties.json, and the runtime report test
        // checks the same key.
        assertEquals(20, prefs.get("souce_font_size").getAsInt());
        Set<Integer> shortcut = new HashSet<>();
        prefs.getAsJsonArray("custom_print_shortcut").forEach(k -> shortcut.add(k.getAsInt()));
        assertEquals(Set.of(29, 42, 31), shortcut);
        // Saving applies the dark look and feel right away, without a restart.
        assertTrue(UIManager.getLookAndFeel() instanceof FlatDarkLaf);
        JTextPane editor = find(studio.getContentPane(), JTextPane.class, p -> true);
        // The font size can reach the editor after Save returns, so it is polled.
        waitFor(() -> editor.getFont().getSize() == 20); // the editor takes the saved font size
    }

    @Test
    void about() throws Exception { // S16
        studio = startStudio("{}");
        click("Help", "About");
        AboutForm about = window(AboutForm.class);
        // About must be modal, which is why click opens it with invokeLater.
        assertTrue(about.isModal());
        assertNotNull(edt(() -> find(about.getContentPane(), JLabel.class, l -> l.getText().equals("Automation Studio"))));
        // The version label must match Definitions.VERSION, so it follows the build's constant.
        assertNotNull(edt(() -> find(about.getContentPane(), JLabel.class, l -> l.getText().equals("Version " + Definitions.VERSION))));
    }

    @Test
    void logoutRemovesCookieAndExitStoresTheOpenFile() throws Exception { // S18
        File dir = TestConf.project("Quit");
        File outside = new File(TestConf.HOME, "outside" + System.nanoTime()), open = new File(outside, "Outside.java");
        FileUtils.write(open, "class Outside {}\n", UTF_8);
        // The project's sources live in a folder outside the project folder, so the file opened
        // below is not inside it.
        ProjectController.gi().create("Quit", outside, new File(dir, "resources"), dir); // sources outside the project folder
        // Rewrites properties.json from scratch and makes Quit the current project with its own
        // Quit.java as the open file.
        TestConf.restart("{}").setCurrentProject(new Project("Quit", dir, new File(dir, "src/Quit.java")));
        studio = startStudio(null);
        edt(() -> {
            studio.fileSelected(open); // a double-click in the tree; outside the project folder it is not stored yet
            return null;
        });
        // Opening the outside file has not changed the stored source file yet.
        assertEquals(new File(dir, "src/Quit.java"), PropertiesController.gi().getCurrentProject().getCurrentSourceFile());
        // A cookie is written so the test can show that Logout deletes it.
        App.writeCookie("saved-cookie");
        File cookie = new File(FileController.confFolder, ".cookie");
        assertTrue(cookie.exists());
        // EXIT_ON_CLOSE would end the test JVM: only the exit itself is left untested
        studio.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Logout disposes the studio instead of exiting, since the close operation was changed
        // above.
        click("File", "Logout");
        waitFor(() -> !studio.isDisplayable());
        assertFalse(cookie.exists());
        // Reloading properties.json without rewriting it shows that closing stored the outside
        // file as the open source file.
        assertEquals(open, TestConf.restart(null).getCurrentProject().getCurrentSourceFile());
    }

    /** A new start of the studio (BotStudio.start) on properties.json (rewritten unless null). */
    private static BotStudio startStudio(String propertiesJson) throws Exception {
        // null keeps the existing properties.json, which lets a test reopen the studio on what a
        // previous start saved.
        TestConf.restart(propertiesJson);
        BotStudio.paramBotProjectFile = null;
        // Frames from earlier starts remain in Frame.getFrames, so only a visible BotStudio that
        // was not there before counts.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        BotStudio.start();
        BotStudio s = waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof BotStudio && f.isVisible() && !before.contains(f))
                    return (BotStudio) f;
            return null;
        });
        // An empty event-thread task returns only after the tasks queued during start, such as the
        // constructor's, have run.
        edt(() -> null);
        return s;
    }

    private JMenu menu(String name) {
        for (int i = 0; i < studio.getJMenuBar().getMenuCount(); i++)
            if (name.equals(studio.getJMenuBar().getMenu(i).getText()))
                return studio.getJMenuBar().getMenu(i);
        // fail throws, and its generic return type lets it stand as this method's result.
        return fail("no menu " + name);
    }

    /** Clicks the menu path later on the event thread (menu items may open modal dialogs). */
    private void click(String menu, String... path) throws Exception {
        JMenuItem item = menu(menu);
        // Every name but the last must name a submenu, or the cast to JMenu fails; orElseThrow
        // fails the test when an item is missing.
        for (String name : path)
            item = (JMenuItem) Arrays.stream(((JMenu) item).getMenuComponents())
                    .filter(c -> c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())).findFirst().orElseThrow();
        // invokeLater keeps a modal dialog opened by the item from blocking the test thread; the
        // empty edt task then returns once the click has run or its modal dialog is pumping
        // events.
        SwingUtilities.invokeLater(item::doClick);
        edt(() -> null);
    }

    private static JButton button(Container c, String text) {
        return find(c, JButton.class, b -> text.equals(b.getText()));
    }

    private static List<Object> items(JComboBox<?> box) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++)
            l.add(box.getItemAt(i));
        return l;
    }

    private String editorText() {
        // trim drops surrounding whitespace, so the comparison is with the source text alone.
        return find(studio.getContentPane(), JTextPane.class, p -> true).getText().trim();
    }

    private File treeRoot() {
        JTree tree = find(studio.getContentPane(), JTree.class, t -> true);
        // The tree root's user object is a FileNode; its file is the folder the tree shows.
        return ((FileNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject()).getFile();
    }

    /** File > Load Project: the recent projects listed, then Browse to the .botproj and Launch. */
    private List<Object> loadProject(File botproj, List<Object> listedAfterBrowse) throws Exception {
        click("File", "Load Project");
        LoadProjectForm form = window(LoadProjectForm.class);
        JComboBox<?> projects = edt(() -> find(form.getContentPane(), JComboBox.class, c -> true));
        // The recent projects are read before browsing, which is what the method returns.
        List<Object> recent = edt(() -> items(projects));
        // Browse opens a modal file chooser, so it is clicked later on the event thread and the
        // chooser is polled for among showing dialogs.
        SwingUtilities.invokeLater(button(form, "Browse")::doClick);
        JFileChooser chooser = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JFileChooser.class, c -> true) != null)
                    return find((JDialog) w, JFileChooser.class, c -> true);
            return null;
        });
        edt(() -> {
            chooser.setSelectedFile(botproj);
            // approveSelection confirms the chosen .botproj as if the user pressed the chooser's
            // approve button.
            chooser.approveSelection();
            return null;
        });
        // The combo box is refreshed after the chooser closes, so the test polls until its items
        // equal the expected list.
        waitFor(() -> edt(() -> items(projects)).equals(listedAfterBrowse));
        edt(() -> {
            assertTrue(button(form, "Launch").isEnabled());
            return null;
        });
        // Launch may load the project and show other windows, so it is clicked later on the event
        // thread and the test waits for the form to close.
        SwingUtilities.invokeLater(button(form, "Launch")::doClick);
        waitFor(() -> !form.isDisplayable());
        return recent;
    }

    /** Text of the Build window once it matches; the window is closed. */
    private String buildOutput(Predicate<String> done) throws Exception {
        TextScrollForm form = window(TextScrollForm.class);
        // The same TextScrollForm class is used for other reports, so the title confirms this is
        // the Build window.
        assertEquals("Build", form.getTitle());
        JTextArea area = edt(() -> find(form.getContentPane(), JTextArea.class, a -> true));
        // The build runs while the window shows, so its text is polled until the predicate accepts
        // it.
        String text = waitFor(() -> {
            String s = edt(area::getText);
            return done.test(s) ? s : null;
        });
        edt(() -> {
            // Disposing the window lets the next buildOutput call find the next Build window
            // instead of this one, since window returns the first showing match.
            form.dispose();
            return null;
        });
        return text;
    }

    @Test
    void preferencesWithoutOcrLanguages() throws Exception { // S14, empty tesseract/
        // tesseractFolder is static, so the finally block restores it for the tests that follow.
        File tesseract = FileController.tesseractFolder;
        FileController.tesseractFolder = new File(TestConf.HOME, "empty");
        try {
            studio = startStudio("{}");
            click("Window", "Preferences");
            ModalPreferences form = window(ModalPreferences.class);
            edt(() -> { button(form, "Save").doClick(); return null; });
            assertFalse(form.isDisplayable());
            // With no OCR languages found, Save still writes "por" as ocr_language.
            assertTrue(FileUtils.readFileToString(TestConf.properties(), UTF_8).contains("\"ocr_language\": \"por\""));
        } finally {
            FileController.tesseractFolder = tesseract;
        }
    }
}
