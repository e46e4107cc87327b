/*
 * Tests signing in to the studio. Each test starts from an empty properties file, no saved cookie
 * and a MaestroStandIn server on TestConf.PORT. Afterwards it stops the server, disposes every
 * window and clears the cookie and the static LoggedUserInfo.token. loginForm drives LoginForm
 * through rejected credentials, an unreachable server and a successful sign-in that opens
 * BotStudio and writes the cookie. cookieLoginAtStart checks App.reLogin with a cookie the server
 * issued and with one it does not know.
 */
package dev.pelderex.botstudio;

import static dev.pelderex.botstudio.StudioFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.api.client.login.Login;
import dev.pelderex.api.client.login.LoginService;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.ServerController;
import dev.pelderex.botstudio.model.LoggedUserInfo;
import dev.pelderex.botstudio.ui.LoginForm;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import maestro.MaestroStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S1: sign in through LoginForm against the Maestro stand-in (on TestConf's server), and App's cookie login at start. */
class SignInJobTest {

    /**
     * The red label shows this same text for an empty password and for a wrong one.
     */
    static final String INVALID = "Invalid login, password or workspace";
    MaestroStandIn maestro;

    @BeforeEach
    void start() throws Exception {
        TestConf.restart("{}"); // no current project: the studio opens empty
        // The saved cookie decides whether reLogin opens the studio signed in, so each test begins
        // without one.
        cookie().delete();
        maestro = MaestroStandIn.start(TestConf.PORT, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));
    }

    @AfterEach
    void stop() throws Exception {
        maestro.stop();
        // Disposes every window, whichever test opened it; with a null project no folder is
        // deleted.
        close(null, null);
        cookie().delete();
        // The token is static, so clearing it keeps one test's sign-in from carrying into the
        // next.
        LoggedUserInfo.token = null;
    }

    static File cookie() {
        return new File(FileController.confFolder, ".cookie");
    }

    /** Types into login, password and workspace, clicks LOGIN; the red message label after it. */
    static JLabel login(LoginForm form, String... values) throws Exception {
        return edt(() -> {
            List<JTextField> fields = new ArrayList<>();
            // add returns true, so the predicate is always false and find never stops early; it
            // visits and collects every JTextField depth first, and the first three are taken as
            // login, password and workspace.
            find(form.getContentPane(), JTextField.class, f -> !fields.add(f)); // all of them, in order
            for (int i = 0; i < 3; i++) fields.get(i).setText(values[i]);
            find(form.getContentPane(), JButton.class, b -> b.getText().equals("LOGIN")).doClick();
            // The message is the first label with non-empty text on a red background; null means
            // no such label is showing.
            return find(form.getContentPane(), JLabel.class, l -> l.getText() != null && !l.getText().isEmpty() && l.getBackground().equals(Color.red));
        });
    }

    @Test
    void loginForm() throws Exception {
        LoginForm form = edt(LoginForm::new);
        JLabel message = login(form, "teste", "", "teste");
        assertEquals(INVALID, message.getText());
        // A label laid out with zero height would pass the text check but could not be seen.
        assertTrue(message.isShowing() && message.getHeight() > 0, "the message is seen");
        assertEquals(INVALID, login(form, "teste", "wrong", "teste").getText());

        // With the server stopped, the form reports a connection failure instead of invalid
        // credentials.
        maestro.stop();
        assertEquals("Can't connect to Server. Please, verify server address on configuration file.",
                login(form, "teste", "YOUR_PASSWORD", "teste").getText());
        // The server is started again so the sign-in can succeed and @AfterEach has a running
        // server to stop.
        maestro = MaestroStandIn.start(TestConf.PORT, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));

        login(form, "teste", "YOUR_PASSWORD", "teste");
        // On success the form is disposed and BotStudio opens; window polls for up to ten seconds
        // until it shows.
        BotStudio studio = window(BotStudio.class);
        assertFalse(form.isDisplayable());
        assertEquals("teste", LoggedUserInfo.token.getOrganizationLabel());
        assertTrue(cookie().length() > 0);
        close(studio, null);
    }

    @Test
    void cookieLoginAtStart() throws Exception {
        // a cookie the server issued: the studio opens signed in, with the new cookie saved
        Login user = new Login();
        user.setLogin("teste");
        user.setPassword("YOUR_PASSWORD");
        // Signs in through LoginService directly to get a cookie the server really issued, then
        // saves it as App's cookie.
        App.writeCookie(new LoginService(ServerController.getServer()).login(user).getBody().getCookie());
        String old = App.readCookie();
        new App().reLogin();
        BotStudio studio = window(BotStudio.class);
        assertNotNull(LoggedUserInfo.token.getToken());
        // reLogin must replace the saved cookie with a newly issued one.
        assertNotEquals(old, App.readCookie());
        close(studio, null);

        // a cookie it does not know: the login form
        App.writeCookie("stale");
        new App().reLogin();
        window(LoginForm.class);
    }
}
