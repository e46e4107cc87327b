/*
 * Runs the client's Main example in a child JVM three times. The first run goes against the HTTPS
 * MaestroStandIn and expects a token on stdout. The second runs after the password setting is
 * changed and expects a 401 message. The third runs after the server has stopped and expects an
 * unreachable message. A shell script writes the hosts file, keystore and trust store into the
 * temp directory, and main() hands them to the child through JVM system properties.
 */
package dev.pelderex.api.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import maestro.MaestroStandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's example, dev.pelderex.api.client.login.Main, run unchanged in a child JVM: its fixed
 * https://server.example reaches the HTTPS stand-in on port 443 through a hosts file and trust store
 * made by stubs/https-setup.sh.
 */
class MainExampleTest {

    @TempDir
    Path dir;

    @Test
    void printsAToken() throws Exception {
        // The script's stderr is merged into stdout, so a non-zero exit shows its output in the
        // assertion message.
        Process setup = new ProcessBuilder("bash", "stubs/https-setup.sh", dir.toString()).redirectErrorStream(true).start();
        assertEquals(0, setup.waitFor(), new String(setup.getInputStream().readAllBytes(), UTF_8));

        Properties settings = MaestroStandIn.settings(Path.of("stubs/maestro.properties"));
        // Port 443 is used because Main's URL has no port, and the script's keystore provides the
        // certificate that the trust store accepts.
        MaestroStandIn maestro = MaestroStandIn.start(0, settings).https(443, dir.resolve("keystore.p12"), "changeit");
        try {
            Process main = main();
            String out = new String(main.getInputStream().readAllBytes(), UTF_8).trim();
            assertEquals(0, main.exitValue(), out + new String(main.getErrorStream().readAllBytes(), UTF_8));
            // The output must be 36 characters of hex digits and dashes, which is the layout of a
            // UUID.
            assertTrue(out.matches("[0-9a-f-]{36}"), out);

            // A refused login, then an unreachable server, end with a message and status 1
            settings.setProperty("password", "other");
            assertFailedLogin("401 UNAUTHORIZED");
        } finally {
            maestro.stop();
        }
        // Once the server is stopped, nothing answers on 443.
        assertFailedLogin("server unreachable");
    }

    private void assertFailedLogin(String reason) throws Exception {
        Process main = main();
        String err = new String(main.getErrorStream().readAllBytes(), UTF_8).trim();
        assertTrue(err.endsWith("Login failed: " + reason), err);
        assertEquals(1, main.exitValue());
    }

    private Process main() throws Exception {
        Process main = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12"),
            "-cp", System.getProperty("java.class.path"), "dev.pelderex.api.client.login.Main").start();
        // waitFor returns false if the child is still running after 60 seconds, so exitValue is
        // only read once the child has ended.
        assertTrue(main.waitFor(60, TimeUnit.SECONDS));
        return main;
    }
}
