/*
 * Exercises the editor's version history. Each addVersion stores code with a caret position;
 * getPreviousVersion steps back and getNextVersion steps forward, and each returns null at its
 * end. Adding after a step back discards the forward part. initialize clears the shared instance,
 * and only the twenty most recent versions stay reachable.
 */
package dev.pelderex.botstudio.code;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The editor's undo/redo buffer (Ctrl+Z / Ctrl+Y). */
class CodeVersionsControllerTest {

    /**
     * Returns null for a missing version, so an end of history can be compared directly in an
     * assertion.
     */
    private static String code(CodeVersion v) {
        return v == null ? null : v.getCode();
    }

    @Test
    void undoRedo() {
        CodeVersionsController c = new CodeVersionsController();
        assertNull(c.getPreviousVersion()); // nothing yet
        c.addVersion("v0", 0);
        c.addVersion(null, 9); // ignored
        c.addVersion("v1", 1);
        c.addVersion("v2", 2);

        // v2 is the current state, so the first step back returns v1, the version before it.
        assertEquals("v1", code(c.getPreviousVersion()));
        CodeVersion v0 = c.getPreviousVersion();
        assertEquals("v0", v0.getCode());
        assertEquals(0, v0.getCarretPosition());
        assertNull(c.getPreviousVersion()); // the oldest one stays
        assertEquals("v1", code(c.getNextVersion()));
        assertEquals("v2", code(c.getNextVersion()));
        assertNull(c.getNextVersion()); // past the newest

        // A new version after an undo drops what could be redone
        c = new CodeVersionsController();
        c.addVersion("v0", 0);
        c.addVersion("v1", 1);
        c.addVersion("v2", 2);
        c.getPreviousVersion();
        // v3 replaces v2 as the newest entry, so a step back reaches v1 and a step forward reaches
        // v3.
        c.addVersion("v3", 3);
        assertEquals("v1", code(c.getPreviousVersion()));
        assertEquals("v3", code(c.getNextVersion()));
        assertNull(code(c.getNextVersion()));

        // initialize starts a new history for the next file
        CodeVersionsController.gi().addVersion("old", 0);
        CodeVersionsController.gi().initialize();
        assertNull(CodeVersionsController.gi().getPreviousVersion());
    }

    @Test
    void keepsTheLastTwentyVersions() {
        CodeVersionsController c = new CodeVersionsController();
        // Adds 25 versions, v0 to v24. With twenty kept, the oldest one still reachable is v5 (24
        // - 20 + 1).
        for (int i = 0; i < 25; i++) {
            c.addVersion("v" + i, i);
        }
        String oldest = null;
        for (CodeVersion v = c.getPreviousVersion(); v != null; v = c.getPreviousVersion()) {
            oldest = v.getCode();
        }
        assertEquals("v5", oldest);
        // After the loop has walked back to v5, one step forward returns v6.
        assertEquals("v6", code(c.getNextVersion()));
    }
}
