/*
 * Checks how PropertiesController handles properties.json through TestConf.restart, which clears
 * the in-memory project state and loads the file again. The tests cover defaults for a missing
 * file, partial JSON merged with defaults while unknown members survive, the order and cap of the
 * recent-project list, dropping projects whose folder or .botproj is gone, choosing the source
 * file to open, and whether repeated writes leave the file open. Preferences are read through
 * PreferencesController after each load.
 */
package dev.pelderex.botstudio.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pelderex.botstudio.TestConf;
import dev.pelderex.botstudio.model.Project;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** properties.json: defaults, the recent projects, the source file picked for a project. */
class PropertiesControllerTest {

    @Test
    void defaultsComeFromJsonBase() throws Exception {
        // Deleting the file first makes restart(null) load from nothing, so the defaults must be
        // written back and the file must exist again.
        File file = TestConf.properties();
        file.delete();
        PropertiesController p = TestConf.restart(null);
        PreferencesController pref = PreferencesController.gi();
        assertTrue(file.exists());
        assertEquals("por", pref.getOcrLanguage());
        assertEquals("light", pref.getTheme());
        assertEquals(16, pref.getFontSizeSource());
        assertArrayEquals(new Integer[] { 25, 29, 42 }, pref.getCustomPrintShortcut());
        assertTrue(pref.isTipVisible("scrapping_tip"));
        assertEquals("./", p.getLastDocumentFolder());
        assertTrue(p.getLastProjects().isEmpty());
        assertNull(p.getCurrentProject());

        // missing members take the defaults; members the studio does not manage are kept
        TestConf.restart("{\"preferences\":{\"theme\":\"dark\"},\"window\":7}");
        assertEquals("dark", pref.getTheme());
        assertEquals("por", pref.getOcrLanguage());
        JsonObject json = read(file);
        assertEquals(7, json.get("window").getAsInt());
        // The rewritten file also holds the filled-in defaults, under the key names it uses on
        // disk.
        assertEquals(16, json.getAsJsonObject("preferences").get("souce_font_size").getAsInt());
    }

    @Test
    void recentProjectsNewestFirstAtMostTen() throws Exception {
        PropertiesController p = TestConf.restart("{}");
        List<File> dirs = new ArrayList<>();
        // Eleven projects, P0 to P10, are opened in order. With at most ten kept, P0, the oldest,
        // is dropped.
        for (int i = 0; i <= 10; i++) {
            dirs.add(TestConf.project("P" + i));
            p.setCurrentProject(new Project("P" + i, dirs.get(i), new File(dirs.get(i), "src/P" + i + ".java")));
        }
        assertEquals(List.of("P10", "P9", "P8", "P7", "P6", "P5", "P4", "P3", "P2", "P1"), names(p.getLastProjects()));

        // a known project moves to the front and keeps its stored source file
        p.setCurrentProject(new Project("P5", dirs.get(5), new File(dirs.get(5), "src")));
        List<String> expected = List.of("P5", "P10", "P9", "P8", "P7", "P6", "P4", "P3", "P2", "P1");
        assertEquals(expected, names(p.getLastProjects()));
        assertEquals(new File(dirs.get(5), "src/P5.java"), p.getCurrentProject().getCurrentSourceFile());
        p.setCurrentSourceFile(new File(dirs.get(5), "src/Missing.java")); // ignored: no such file
        // The order and the stored source file survive a reload from disk.
        assertEquals(expected, names(TestConf.restart(null).getLastProjects()));
        assertEquals(new File(dirs.get(5), "src/P5.java"), PropertiesController.gi().getCurrentProject().getCurrentSourceFile());
    }

    @Test
    void loadDropsProjectsThatAreGone() throws Exception {
        PropertiesController p = TestConf.restart("{}");
        File keep = TestConf.project("Keep"), gone = TestConf.project("Gone"), noBotproj = TestConf.project("NoBotproj");
        // Projects are opened in this order so that Keep, opened last, ends up as the current
        // project.
        for (File dir : new File[] { noBotproj, gone, keep })
            p.setCurrentProject(new Project(dir.getName(), dir, new File(dir, "src")));
        // Gone loses its whole folder and NoBotproj loses only its .botproj. Both are dropped at
        // the next load.
        FileUtils.deleteDirectory(gone);
        new File(noBotproj, "NoBotproj.botproj").delete();

        p = TestConf.restart(null);
        assertEquals(List.of(keep.getName()), names(p.getLastProjects()));
        assertEquals(keep, p.getCurrentProject().getProjectFile());
        // The pruned list is also written back, so the file's last_projects holds one entry.
        assertEquals(1, read(TestConf.properties()).getAsJsonArray("last_projects").size());
    }

    @Test
    void sourceFileToOpenIsTheFirstFileFoundDepthFirst() throws Exception {
        // nanoTime gives a new folder name inside the shared HOME on each run.
        File dir = new File(TestConf.HOME, "pick" + System.nanoTime()), bot = new File(dir, "pkg/sub/Bot.java");
        new File(dir, "empty").mkdirs();
        FileUtils.write(bot, "", UTF_8);
        // The only file, two levels deep in pkg/sub, is the one returned.
        assertEquals(bot, PropertiesController.getTempSourceFile(dir));
        // A folder with no files inside gives back the folder itself.
        assertEquals(new File(dir, "empty"), PropertiesController.getTempSourceFile(new File(dir, "empty")));
        // A path that does not exist gives null.
        assertNull(PropertiesController.getTempSourceFile(new File(dir, "none")));
    }

    private static List<String> names(List<Project> projects) {
        List<String> l = new ArrayList<>();
        projects.forEach(pr -> l.add(pr.getName()));
        return l;
    }

    private static JsonObject read(File f) throws Exception {
        return JsonParser.parseString(FileUtils.readFileToString(f, UTF_8)).getAsJsonObject();
    }

    @Test
    void updatesLeaveNoOpenFile() throws Exception {
        PropertiesController p = TestConf.restart("{}");
        for (int i = 0; i < 5; i++)
            p.upadteJsonFile();
        Path props = TestConf.properties().toPath().toRealPath();
        // /proc/self/fd exists on Linux and lists this process's open descriptors as symbolic
        // links to their targets. No descriptor may point at properties.json.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds)
                assertNotEquals(props, Files.isSymbolicLink(fd) ? Files.readSymbolicLink(fd) : null);
        }
    }
}
