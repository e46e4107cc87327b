/*
 * Drives the studio's Project menu dialogs for deploying, updating and releasing bots against
 * MaestroStandIn, then checks the server through DeployService and AgentService. start signs in
 * once, writes a small target/HelloBot.jar, opens a copy of the HelloBot example and selects
 * src/HelloBot.java. Every test shares that studio, server and sign-in until stop closes them. The
 * helpers rewrite the .botproj with a chosen bot id, seed versions on the server, open a menu
 * item's dialog, click a button and answer the message that follows, and type into a field as a
 * user would. Because the state is shared, each test writes its own .botproj and uses its own bot
 * ids.
 */
package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.api.client.agent.AgentService;
import dev.pelderex.api.client.bot.Deploy;
import dev.pelderex.api.client.bot.DeployService;
import dev.pelderex.api.client.login.Login;
import dev.pelderex.api.client.login.LoginService;
import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.api.client.login.organization.OrganizationTokenDTO;
import dev.pelderex.botstudio.controller.CLIControler;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.ServerController;
import dev.pelderex.botstudio.model.LoggedUserInfo;
import dev.pelderex.botstudio.ui.LoginForm;
import dev.pelderex.botstudio.ui.ModalDeployUpdate;
import dev.pelderex.botstudio.ui.ModalRelease;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import maestro.MaestroStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S11, S12, S13 from the studio's Project menu (HelloBot with src/HelloBot.java open, signed in to the
 * Maestro stand-in), and the rules they rest on.
 */
class DeployJobsTest {

    static MaestroStandIn maestro;
    static File project;
    static BotStudio studio;
    static DeployService deploys;

    @BeforeAll
    static void start() throws Exception {
        project = copyExample();
        maestro = MaestroStandIn.start(TestConf.PORT, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));
        Login user = new Login();
        user.setLogin("teste");
        user.setPassword("YOUR_PASSWORD");
        // LoggedUserInfo.token is the sign-in that both the studio and the seed calls use.
        LoggedUserInfo.initialize(new LoginService(ServerController.getServer()).login(user).getBody());
        deploys = new DeployService(ServerController.getServer());
        // This jar under target exists before the studio opens, and the CLIControler.deploy calls
        // below upload it.
        FileUtils.write(new File(project, "target/HelloBot.jar"), "thin", UTF_8);
        studio = StudioFixture.start(project);
        // The source file is selected on the event thread, as if the user had opened it.
        edt(() -> { studio.fileSelected(new File(project, "src/HelloBot.java")); return null; });
    }

    /** A failed test's dialogs go, so the next test opens its own. */
    @AfterEach
    void closeDialogs() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) w.dispose();
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        close(studio, project);
        maestro.stop();
        // The token is cleared so that later test classes start signed out.
        LoggedUserInfo.token = null;
    }

    /** The .botproj as ProjectController wrote it, with the bot id ModalDeployUpdate keeps (or none). */
    static void botId(String id) throws Exception {
        // The JSON has the layout that ProjectController writes. A null id leaves botId out, and
        // s11 shows that the dialog then fills in the project name, HelloBot.
        FileUtils.write(new File(project, "HelloBot.botproj"), "{\"name\":\"HelloBot\",\"sourceDirPath\":\"/src/\",\"resourceDirPath\":\"/resources/\","
                + "\"sourceDirRelative\":true,\"resourceDirRelative\":true" + (id == null ? "" : ",\"botId\":\"" + id + "\"") + "}", UTF_8);
    }

    /**
     * Every seeded version is PYTHON, so finding JAVA on the server later proves that the studio's
     * deploy or update replaced it.
     */
    static void seed(String botId, String... versions) {
        for (String v : versions) {
            Deploy d = new Deploy();
            d.setBotId(botId);
            d.setVersion(v);
            d.setTechnology("PYTHON");
            deploys.newDeploy(d, LoggedUserInfo.token);
        }
    }

    static <T extends Window> T open(String menuItem, Class<T> type) throws Exception {
        JMenu menu = edt(() -> {
            for (int i = 0; i < studio.getJMenuBar().getMenuCount(); i++)
                if (studio.getJMenuBar().getMenu(i).getText().equals("Project")) return studio.getJMenuBar().getMenu(i);
            return null;
        });
        JMenuItem item = find(menu.getPopupMenu(), JMenuItem.class, i -> i.getText().equals(menuItem));
        // invokeLater does not wait, so a dialog that blocks its caller cannot block the test, and
        // window(type) then waits for the dialog to appear.
        SwingUtilities.invokeLater(item::doClick);
        return window(type);
    }

    static List<String> items(JComboBox<?> combo) throws Exception {
        return edt(() -> {
            List<String> out = new ArrayList<>();
            // Items are cast to String, because the dialogs fill their combos with version and id
            // strings.
            for (int i = 0; i < combo.getItemCount(); i++) out.add((String) combo.getItemAt(i));
            return out;
        });
    }

    static JButton button(Container c, String text) {
        return find(c, JButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks the button, then answers the message dialog of that title with OK; returns its message. */
    static String click(JButton b, String title) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
        // The message dialog is found among all windows by its exact title, and the wait lasts
        // until it is showing.
        JDialog d = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            return null;
        });
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class, p -> true);
        waitFor(d::isFocused); // the focus has left the dialog below it, as before a user's click
        edt(() -> { button(pane, "OK").doClick(); return null; });
        // The message is read from the pane after OK has closed it.
        return (String) pane.getMessage();
    }

    /** As a user types: into the field once it holds the focus, so no focus event (which starts or stops its timer) follows. */
    static void type(JTextField field, String text) throws Exception {
        // Requesting focus and setting the text are separate events, with a wait between them
        // until the field owns the focus.
        edt(() -> { field.requestFocus(); return null; });
        waitFor(() -> edt(field::isFocusOwner));
        edt(() -> { field.setText(text); return null; });
    }

    static OrganizationTokenDTO orgToken() {
        OrganizationTokenDTO t = new OrganizationTokenDTO();
        // The organization token is built from the signed-in user's own token, to fit what
        // downloadBotFile accepts.
        t.setAccessToken(LoggedUserInfo.token.getToken());
        t.setOrganizationLabel("teste");
        return t;
    }

    @Test
    void s11DeployNewVersion() throws Exception {
        botId(null);
        // The highest seeded version is 1.2.3, so the dialog should suggest the next patch, 1.2.4.
        seed("HelloBot", "1.0.0", "1.2.3");
        FileUtils.write(new File(project, "target/HelloBot-jar-with-dependencies.jar"), "bot v1", UTF_8);
        ModalDeployUpdate modal = open("Deploy New Version on Maestro", ModalDeployUpdate.class);
        JTextField id = find(modal.getContentPane(), JTextField.class, f -> true);
        JComboBox<?> versions = find(modal.getContentPane(), JComboBox.class, c -> true);
        File jar = new File(project, "target/HelloBot-jar-with-dependencies.jar");
        assertEquals("HelloBot", id.getText());
        // The list holds the existing versions plus the suggestion, and the suggestion is
        // selected.
        assertEquals(List.of("1.0.0", "1.2.3", "1.2.4"), items(versions));
        assertEquals("1.2.4", edt(versions::getSelectedItem));
        // A label shows the full path of the jar-with-dependencies that will be uploaded.
        assertNotNull(find(modal.getContentPane(), JLabel.class, l -> jar.getAbsolutePath().equals(l.getText())));

        // no bot id: an error, the dialog stays
        type(id, "");
        // Clearing the id reloads the versions, and with no bot only 1.0.0 remains.
        waitFor(() -> items(versions).equals(List.of("1.0.0")));
        assertEquals("Can't deploy without selecting the bot id and file.", click(button(modal, "Deploy"), "Deploy Error"));
        type(id, "HelloBot");
        // Restoring the id brings back the 1.2.4 suggestion before Deploy is pressed.
        waitFor(() -> "1.2.4".equals(edt(versions::getSelectedItem)));

        assertEquals("HelloBot version 1.2.4 was deployed Successful!", click(button(modal, "Deploy"), "Deployment Success"));
        // After a successful deploy, the dialog closes itself.
        waitFor(() -> !modal.isDisplayable());
        // JAVA and the uploaded bytes show that version 1.2.4 came from the studio and not from
        // the seed.
        assertEquals("JAVA", deploys.getDeploy("HelloBot", "1.2.4", LoggedUserInfo.token).getBody().getTechnology());
        assertEquals("bot v1", new String(deploys.downloadBotFile("HelloBot", "1.2.4", jar.getName(), orgToken()), UTF_8));
        // The studio saved the bot id into the project file in its own layout, with a space after
        // the colon.
        assertTrue(FileUtils.readFileToString(new File(project, "HelloBot.botproj"), UTF_8).contains("\"botId\": \"HelloBot\""));
    }

    @Test
    void s12UpdateExistingVersion() throws Exception {
        botId("UpdBot");
        // The versions are listed in seed order, the update dialog adds no new version, and its
        // combo cannot be edited.
        seed("UpdBot", "1.1.0", "1.0.0");
        FileUtils.write(new File(project, "target/HelloBot-jar-with-dependencies.jar"), "bot v2", UTF_8);
        ModalDeployUpdate modal = open("Update Existing Version on Maestro", ModalDeployUpdate.class);
        JTextField id = find(modal.getContentPane(), JTextField.class, f -> true);
        JComboBox<?> versions = find(modal.getContentPane(), JComboBox.class, c -> true);
        JButton update = button(modal, "Update");
        assertEquals(List.of("1.1.0", "1.0.0"), items(versions));
        assertEquals("1.1.0", edt(versions::getSelectedItem)); // the highest, here the combo's first item
        assertFalse(versions.isEditable());

        // a bot id without versions: red border, no Update
        type(id, "NoSuchBot");
        // read on the event thread: listDeploys sets the border, then disables Update, in one event
        waitFor(() -> edt(() -> id.getBorder() instanceof LineBorder && ((LineBorder) id.getBorder()).getLineColor().equals(Color.RED)));
        assertFalse(update.isEnabled());
        type(id, "UpdBot");
        // Update becomes enabled again once the UpdBot versions have loaded.
        waitFor(update::isEnabled);

        assertEquals("UpdBot version 1.1.0 was updated Successfull!", click(update, "Update Success"));
        // The technology moving from PYTHON to JAVA shows that the existing 1.1.0 was overwritten.
        assertEquals("JAVA", deploys.getDeploy("UpdBot", "1.1.0", LoggedUserInfo.token).getBody().getTechnology());
        assertEquals("bot v2", new String(deploys.downloadBotFile("UpdBot", "1.1.0", "HelloBot-jar-with-dependencies.jar", orgToken()), UTF_8));
    }

    @Test
    void s13ReleaseVersion() throws Exception {
        botId("RelBot");
        // 1.10.0 is the higher version when compared by number, so the dialog selects it even
        // though it is listed second; a comparison by text would pick 1.9.0.
        seed("RelBot", "1.9.0", "1.10.0");
        ModalRelease modal = open("Release Version on Maestro", ModalRelease.class);
        JComboBox<?> ids = find(modal.getContentPane(), JComboBox.class, c -> true);
        JComboBox<?> versions = find(modal.getContentPane(), JComboBox.class, c -> c != ids);
        // The ids combo lists the server's bots and preselects the bot id read from the .botproj.
        assertTrue(items(ids).contains("RelBot"));
        assertEquals("RelBot", edt(ids::getSelectedItem));
        assertEquals(List.of("1.9.0", "1.10.0"), items(versions));
        assertEquals("1.10.0", edt(versions::getSelectedItem));

        assertEquals("RelBot version 1.10.0 was released Successful!", click(button(modal, "Release"), "Release Success"));
        // The agent's release version confirms on the server that the release went through.
        assertEquals("1.10.0", new AgentService(ServerController.getServer()).getAgent("teste", "RelBot").getBody().getReleaseVersion());
    }

    @Test
    void nextVersionSuggested() throws Exception {
        botId("V129");
        // The next version adds one to the last part and carries any part that would reach 10, so
        // 1.2.9 becomes 1.3.0 and 1.9.9 becomes 2.0.0.
        seed("V129", "1.2.9");
        seed("V199", "1.9.9");
        ModalDeployUpdate modal = open("Deploy New Version on Maestro", ModalDeployUpdate.class);
        JTextField id = find(modal.getContentPane(), JTextField.class, f -> true);
        JComboBox<?> versions = find(modal.getContentPane(), JComboBox.class, c -> true);
        assertEquals(List.of("1.2.9", "1.3.0"), items(versions));
        type(id, "V199");
        waitFor(() -> items(versions).equals(List.of("1.9.9", "2.0.0")));
        assertEquals("2.0.0", edt(versions::getSelectedItem));
        edt(() -> { modal.dispose(); return null; });
    }

    @Test
    void unauthorizedDeployStartsNewLogin() throws Exception {
        // The real token is kept so finally can restore it, while expired is a token the server
        // does not know.
        LoginToken signedIn = LoggedUserInfo.token, expired = new LoginToken();
        expired.setOrganizationLabel("teste");
        expired.setToken("expired");
        // No cookie file is left, and the refused deploy ends in the login form checked below.
        new File(FileController.confFolder, ".cookie").delete();
        LoggedUserInfo.token = expired;
        try {
            assertEquals("Can't reach " + ServerController.getServer() + ", token expired.",
                    CLIControler.deploy(new File(project, "target/HelloBot.jar"), "Expired", "1.0.0", "JAVA"));
            LoginForm form = window(LoginForm.class);
            edt(() -> { form.dispose(); return null; });
        } finally {
            LoggedUserInfo.token = signedIn;
        }
        // Nothing named Expired reached the server.
        assertEquals(0, deploys.listBot(signedIn, "Expired").getBody().length);
    }

    @Test
    void deployFailuresAreReported() throws Exception {
        File jar = new File(project, "target/HelloBot.jar");
        seed("Dup", "1.0.0");
        // Seeding Dup 1.0.0 first makes the CLI deploy run into a version that already exists.
        assertEquals("Error while deploying Dup version 1.0.0:\nBot already exists in " + ServerController.getServer(),
                CLIControler.deploy(jar, "Dup", "1.0.0", "JAVA"));
        // The deploy failed before any upload, so there is no file to download.
        assertNull(deploys.downloadBotFile("Dup", "1.0.0", jar.getName(), orgToken())); // nothing uploaded
        // SERVER is changed through reflection for one call and set back to null in finally.
        Field server = ServerController.class.getDeclaredField("SERVER");
        server.setAccessible(true);
        server.set(null, "http://localhost:1"); // nothing listens there
        try {
            // When the server is unreachable, the message begins with the deploy header followed
            // by a generic "Error: " line.
            assertTrue(CLIControler.deploy(jar, "Down", "1.0.0", "JAVA").startsWith("Error while deploying Down version 1.0.0:\nError: "));
        } finally {
            server.set(null, null);
        }
    }

    @Test
    void unreadableProjectFileReported() throws Exception {
        // A .botproj containing only "{" cannot be parsed, so saving the bot id into it fails.
        FileUtils.write(new File(project, "HelloBot.botproj"), "{", UTF_8);
        ModalDeployUpdate modal = open("Deploy New Version on Maestro", ModalDeployUpdate.class);
        type(find(modal.getContentPane(), JTextField.class, f -> true), "HelloBot");
        assertEquals("Can't save the bot id in HelloBot.botproj.", click(button(modal, "Deploy"), "Deploy Error"));
        waitFor(button(modal, "Deploy")::isEnabled); // the dialog is usable again
    }
}
