/*
 * Checks that studio analytics events reach MaestroStandIn through UserAnalyticsController. Before
 * each test, a server starts on TestConf.PORT and a password sign-in is stored in LoggedUserInfo.
 * After each test, the server stops, the token is cleared and the .cookie file is deleted, so the
 * next test starts signed out. events() reads the server's private db map through reflection,
 * keeping the values whose key starts with "event\n".
 */
package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.pelderex.api.client.login.Login;
import dev.pelderex.api.client.login.LoginService;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.ServerController;
import dev.pelderex.botstudio.controller.UserAnalyticsController;
import dev.pelderex.botstudio.model.LoggedUserInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.MenuSelectionManager;

import maestro.MaestroStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * S17: the studio's analytics events reach Maestro (the stand-in) through UserAnalyticsController. The link menus
 * log only after Desktop.browse, which Xvfb does not support: the Documents menu takes the same logEvent path.
 */
class AnalyticsTest {

    MaestroStandIn maestro;

    @BeforeEach
    void start() throws Exception {
        // TestConf.apply runs first, so the address that ServerController.getServer returns is on
        // the port the server is about to take.
        TestConf.apply();
        maestro = MaestroStandIn.start(TestConf.PORT, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));
        Login user = new Login();
        user.setLogin("teste");
        user.setPassword("YOUR_PASSWORD");
        LoggedUserInfo.initialize(new LoginService(ServerController.getServer()).login(user).getBody());
    }

    @AfterEach
    void stop() {
        maestro.stop();
        LoggedUserInfo.token = null;
        // Deleting the .cookie file in the conf folder stops a cookie written by one test from
        // reaching the next.
        new File(FileController.confFolder, ".cookie").delete();
    }

    /** The studio events the stand-in stored, oldest first. */
    @SuppressWarnings("unchecked")
    List<JsonObject> events() throws Exception {
        // db is private, so it is read through reflection.
        Field db = MaestroStandIn.class.getDeclaredField("db");
        db.setAccessible(true);
        // The map is copied into a list while the server's monitor is held.
        synchronized (maestro) {
            // toList makes a copy of the matching values, so the result stays fixed after the lock
            // is released.
            return ((Map<String, Object>) db.get(maestro)).entrySet().stream()
                    .filter(e -> e.getKey().startsWith("event\n")).map(e -> (JsonObject) e.getValue()).toList();
        }
    }

    @Test
    void documentsMenuLogsEvent() throws Exception {
        File project = copyExample();
        BotStudio studio = StudioFixture.start(project);
        try {
            // The menu is opened on the event thread, and doClick(0) presses it with no hold
            // delay.
            edt(() -> {
                for (int i = 0; i < studio.getJMenuBar().getMenuCount(); i++) {
                    JMenu menu = studio.getJMenuBar().getMenu(i);
                    if (menu.getText().equals("Documents")) menu.doClick(0); // opens it, as a click on the menu bar does
                }
                // The open menu is closed again so that no popup remains when the studio closes.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                return null;
            });
            // Exactly one event is expected, so opening the menu logs a single event.
            assertEquals(List.of("CLICK_MENU_DOCUMENTS STUDIO"),
                    events().stream().map(e -> e.get("type").getAsString() + " " + e.get("source").getAsString()).toList());
        } finally {
            close(studio, project);
        }
    }

    @Test
    void eventContent() throws Exception {
        // logEvent sends the cookie written here along with the event.
        App.writeCookie("cookie-17");
        // After the type and the source come name and value pairs: PROJECT NAME with HELLOBOT,
        // KIND with JAVA, and then a lone DANGLING.
        UserAnalyticsController.gi().logEvent("CLICK_MENU_EXAMPLES_ITEM", "STUDIO", "PROJECT NAME", "HELLOBOT", "KIND", "JAVA", "DANGLING");
        // Each test starts a new server, so this oldest event is the only one stored.
        JsonObject event = events().get(0);
        assertEquals("CLICK_MENU_EXAMPLES_ITEM", event.get("type").getAsString());
        assertEquals("STUDIO", event.get("source").getAsString());
        assertEquals("cookie-17", event.get("cookie").getAsString());
        assertEquals(2, event.getAsJsonObject("params").size()); // the key without a value is dropped
        assertEquals("HELLOBOT", event.getAsJsonObject("params").get("PROJECT NAME").getAsString());
        assertEquals("JAVA", event.getAsJsonObject("params").get("KIND").getAsString());
    }
}
