/*
 * Tests CLIControler.build on a project made by TestConf. build returns the started Process, or
 * null with the reason left in the static BUILD_ERROR. The first test covers a build.sh that
 * cannot run, build.bat chosen when os.name names Windows, and a deleted project. The second runs
 * a build in a folder whose name contains a space.
 */
package dev.pelderex.botstudio.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botstudio.TestConf;
import dev.pelderex.botstudio.model.Project;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/** CLIControler.build: which build file runs, and BUILD_ERROR when none can. */
class CLIControlerTest {

    @Test
    void buildFileAndErrors() throws Exception {
        File dir = TestConf.project("Cli");
        // Fresh properties make this the current project that build works on.
        TestConf.restart("{}").setCurrentProject(new Project("Cli", dir, new File(dir, "src/Cli.java")));

        // a build.sh that cannot be run: the exception's stack trace
        FileUtils.write(new File(dir, "build.sh"), "#!/bin/sh\necho sh\n", UTF_8);
        // build.sh is written without the executable bit, so starting it fails.
        assertNull(CLIControler.build());
        assertTrue(CLIControler.BUILD_ERROR.startsWith("java.io.IOException: Cannot run program"), CLIControler.BUILD_ERROR);

        // Windows runs build.bat (the process class is already initialised by the run above)
        File bat = new File(dir, "build.bat");
        FileUtils.write(bat, "#!/bin/sh\necho bat\n", UTF_8);
        bat.setExecutable(true);
        String os = System.getProperty("os.name");
        Process proc;
        // os.name is changed only around this one call and put back in finally, so later code sees
        // the real value.
        System.setProperty("os.name", "Windows 11");
        try {
            proc = CLIControler.build();
        } finally {
            System.setProperty("os.name", os);
        }
        // The .bat holds a shell script so it can run here. Its echoed "bat" shows that build.bat,
        // not build.sh, was started.
        assertEquals("bat", IOUtils.toString(proc.getInputStream(), UTF_8).trim());
        assertEquals(0, proc.waitFor());
        // a build that starts leaves the last error as it was
        assertTrue(CLIControler.BUILD_ERROR.startsWith("java.io.IOException"));

        // With the project folder deleted, build reports that no project is loaded.
        FileUtils.deleteDirectory(dir);
        assertNull(CLIControler.build());
        assertEquals("Error: Doesn't currently have any project loaded in Studio", CLIControler.BUILD_ERROR);
    }

    @Test
    void buildRunsInAFolderWithASpace() throws Exception {
        File dir = TestConf.project("Cli space"), sh = new File(dir, "build.sh");
        TestConf.restart("{}").setCurrentProject(new Project("Cli space", dir, new File(dir, "src")));
        FileUtils.write(sh, "#!/bin/sh\necho built\n", UTF_8);
        sh.setExecutable(true);
        Process proc = CLIControler.build();
        // BUILD_ERROR is the failure message, so a failed start shows its reason.
        assertNotNull(proc, CLIControler.BUILD_ERROR);
        assertEquals("built", IOUtils.toString(proc.getInputStream(), UTF_8).trim());
    }
}
