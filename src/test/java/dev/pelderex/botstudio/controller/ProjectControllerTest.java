/*
 * Checks how ProjectController.create writes a .botproj and how load reads it back. The listener
 * records the three files that load reports, and each test asserts on the loaded array. BeforeEach
 * restarts the properties from empty JSON. Folders inside the project folder are stored as
 * relative "/src/"-style paths with their flags set. Folders elsewhere keep their full paths with
 * the flags cleared. A .botproj that cannot be read makes load report nothing.
 */
package dev.pelderex.botstudio.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import dev.pelderex.botstudio.TestConf;
import dev.pelderex.botstudio.model.BotProject;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.ui.LoadProjectListener;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ProjectController.create / load: the .botproj paths, relative inside the project folder, absolute outside it. */
class ProjectControllerTest {

    /**
     * Index 0 is the source folder, 1 the resources folder and 2 the current source file. All
     * three stay null if the listener is never called.
     */
    private final File[] loaded = new File[3];
    private final LoadProjectListener listener = (src, res, current) -> {
        loaded[0] = src;
        loaded[1] = res;
        loaded[2] = current;
    };

    @BeforeEach
    void conf() throws Exception {
        // Each test starts with no current project and no recent projects.
        TestConf.restart("{}");
    }

    @Test
    void foldersInsideTheProjectAreRelative() throws Exception {
        File dir = TestConf.project("Rel"), main = new File(dir, "src/Rel.java");
        BotProject proj = read(new File(dir, "Rel.botproj"));
        assertEquals("Rel", proj.getName());
        assertEquals("/src/", proj.getSourceDirPath());
        assertEquals("/resources/", proj.getResourceDirPath());
        assertTrue(proj.isSourceDirRelative() && proj.isResourceDirRelative());

        // load also makes this the current project in the properties, as the next assertion
        // checks.
        ProjectController.gi().load(new Project("Rel", dir, main), listener);
        assertArrayEquals(new File[] { new File(dir, "src"), new File(dir, "resources"), main }, loaded);
        assertEquals(dir, PropertiesController.gi().getCurrentProject().getProjectFile());

        // a .botproj without the flags is relative: joined to its folder even where the path exists as it is
        new File(dir, "tmp").mkdir();
        FileUtils.write(new File(dir, "Rel.botproj"), "{\"name\":\"Rel\",\"sourceDirPath\":\"/tmp/\",\"resourceDirPath\":\"/resources/\"}", UTF_8);
        ProjectController.gi().load(new Project("Rel", dir, main), listener);
        // The stored "/tmp/" is joined to the project folder and is not used as an absolute path.
        assertEquals(new File(dir, "tmp"), loaded[0]);
    }

    @Test
    void foldersOutsideTheProjectKeepTheirAbsolutePath() throws Exception {
        File dir = TestConf.project("Abs");
        // Both folders are made under HOME, not under dir, so they lie outside the project folder.
        File src = Files.createTempDirectory(TestConf.HOME.toPath(), "abs-src").toFile();
        File res = Files.createTempDirectory(TestConf.HOME.toPath(), "abs-res").toFile();
        ProjectController.gi().create("Abs", src, res, dir);
        BotProject proj = read(new File(dir, "Abs.botproj"));
        // The stored value is the given File's getPath, unchanged.
        assertEquals(src.getPath(), proj.getSourceDirPath());
        assertEquals(res.getPath(), proj.getResourceDirPath());
        assertFalse(proj.isSourceDirRelative() || proj.isResourceDirRelative());

        ProjectController.gi().load(new Project("Abs", dir, new File(src, "Abs.java")), listener);
        assertEquals(src, loaded[0]);
        assertEquals(res, loaded[1]);
    }

    /**
     * Parses the .botproj JSON with Gson into a BotProject to check the stored fields.
     */
    private static BotProject read(File f) throws Exception {
        return new Gson().fromJson(FileUtils.readFileToString(f, UTF_8), BotProject.class);
    }

    @Test
    void unreadableBotprojLoadsNothing() throws Exception {
        File dir = TestConf.project("Bad"), botproj = new File(dir, "Bad.botproj");
        botproj.delete();
        botproj.mkdir(); // a folder: reading it fails
        ProjectController.gi().load(new Project("Bad", dir, new File(dir, "src")), listener);
        // The listener is never called, so loaded keeps its three nulls.
        assertArrayEquals(new File[3], loaded);
    }
}
