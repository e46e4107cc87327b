/*
 * Checks the runtime report text that SnapshotController.run builds. The test opens a project,
 * writes a cookie, and starts a local HTTP server on TestConf.PORT, the port conf.bcf names as the
 * server. The server answers the version path with whatever string the AtomicReference holds, so
 * one server serves several cases. Report lines end in \r\n and the assertions match exact
 * fragments. The helper at the end extracts the JSON shown after the connection label. After the
 * server stops and the cookie and properties are deleted, the report shows its placeholders.
 */
package dev.pelderex.botstudio.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import dev.pelderex.botstudio.App;
import dev.pelderex.botstudio.TestConf;
import dev.pelderex.botstudio.model.Project;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The runtime report (Help > Runtime Environment, -runtime_env). */
class SnapshotControllerTest {

    @Test
    void report() throws Exception {
        File dir = TestConf.project("Snap"), open = new File(dir, "src/Snap.java");
        TestConf.restart("{}").setCurrentProject(new Project("Snap", dir, open));
        App.writeCookie("cookie-xyz");
        // The handler reads the answer on each request, so the test can change the reply between
        // runs without restarting the server.
        AtomicReference<String> answer = new AtomicReference<>("{\"version\":\"7.1\"}");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", TestConf.PORT), 0);
        server.createContext("/api/v2/maestro/version", ex -> {
            byte[] body = answer.get().getBytes(UTF_8);
            // The content length is the byte count of the UTF-8 body, not its character count.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String report = new SnapshotController().run();
            assertTrue(report.startsWith("OS: " + System.getProperty("os.name") + "\r\nOS Version: "), report);
            // The report shows the absolute paths of the project folder and of the current source
            // file.
            assertTrue(report.contains("\r\nProject path: " + dir.getAbsolutePath() + "\r\nCurrent source file path: " + open.getAbsolutePath() + "\r\n"), report);
            assertTrue(report.contains("\r\nCookie:  cookie-xyz\r\nRead permission: YES\r\nWrite permission: YES\r\nMaestro API connection: {\"version\":\"7.1\"}\r\n"), report);
            // The content of conf.bcf is copied into the report under a header.
            assertTrue(report.contains("Conf.bcf (file):\r\n---------------------\r\nserver=http://localhost:" + TestConf.PORT), report);

            // an answer without a version (an error body): local time for its timestamp, no path
            answer.set("{\"timestamp\":\"2020-01-01T00:00:00Z\",\"status\":404,\"path\":\"/api/v2/maestro/version\"}");
            // For this body the report rewrites the timestamp into a digits-only date and time and
            // removes path.
            JSONObject json = maestro(new SnapshotController().run());
            assertFalse(json.has("path"));
            assertEquals(404, json.getInt("status"));
            assertTrue(json.getString("timestamp").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), json.toString());
            // an answer that is not JSON (an error page)
            answer.set("<html>Bad Gateway</html>");
            assertEquals("FAILED", maestro(new SnapshotController().run()).getString("status"));
        } finally {
            server.stop(0);
        }
        // Nothing listens on the port now, so the call fails and the report gives FAILED with an
        // exception member.
        JSONObject down = maestro(new SnapshotController().run());
        assertEquals("FAILED", down.getString("status"));
        assertTrue(down.has("exception"));

        // The cookie file lives in the conf folder.
        new File(FileController.confFolder, ".cookie").delete();
        TestConf.properties().delete();
        String report = new SnapshotController().run();
        // With properties.json gone, no current project is known and " - " stands in for both
        // paths.
        assertTrue(report.contains("\r\nProject path:  - \r\nCurrent source file path:  - \r\n"), report);
        assertTrue(report.contains("\r\nCookie:  cookie file dont exists\r\n"), report);
        assertTrue(report.contains("\r\nproperties file dont exists\r\n"), report);
    }

    private static JSONObject maestro(String report) {
        // 24 is the length of the label together with its trailing space. The text up to the line
        // end is then parsed as a JSON object.
        String line = report.substring(report.indexOf("Maestro API connection: ") + 24);
        return new JSONObject(line.substring(0, line.indexOf("\r\n")));
    }
}
