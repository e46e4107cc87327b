package dev.pelderex.botstudio.process;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's check for a file changed on disk by another program. */
class FileMonitoringTest {

    @TempDir
    Path dir;

    @Test
    void changedSinceTheCheckpoint() throws Exception {
        FileMonitoring m = new FileMonitoring();
        assertFalse(m.hasChangedFromAnotherSource()); // no file
        m.checkpoint();
        assertFalse(m.hasChangedFromAnotherSource());

        File f = Files.writeString(dir.resolve("Bot.java"), "a").toFile();
        m.setFile(f);
        assertFalse(m.hasChangedFromAnotherSource());
        f.setLastModified(f.lastModified() + 5000);
        assertTrue(m.hasChangedFromAnotherSource());
        assertTrue(m.hasChangedFromAnotherSource()); // stays changed until seen
        m.checkpoint();
        assertFalse(m.hasChangedFromAnotherSource());

        f.setLastModified(f.lastModified() - 10000); // any other time counts, older too
        assertTrue(m.hasChangedFromAnotherSource());
    }
}
