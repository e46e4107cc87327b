/*
 * Presents a login window that collects a login, password and workspace and sends them to the
 * server's login endpoint. The response is read as JSON into a map; when it contains an access
 * token, the cookie returned in the response is stored, the window is disposed and the application
 * logs in again through App, otherwise a red message banner reports the failure. Every text field
 * registers this form as its key listener, so any key press clears the banner. The window is laid
 * out with the logo in the north, the three labelled fields in the centre, and the links, login
 * button and message banner stacked in the south.
 */
package dev.pelderex.botstudio.ui;

import com.google.gson.Gson;

import dev.pelderex.botstudio.App;
import dev.pelderex.botstudio.controller.ServerController;
import dev.pelderex.botstudio.util.http.HttpUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.http.conn.HttpHostConnectException;

public class LoginForm extends JFrame implements ActionListener, KeyListener {

    /**
     * Shared brand colour, used for the top panel, the button background and the text field
     * borders.
     */
    private static Color PELDEREX_BG = new Color(34, 106, 89);
    private static Font FONT_HELVETICA_18 = new Font("Helvetica", Font.PLAIN, 18);

    private JTextField textLogin;
    private JTextField textPass;
    private JTextField textWorkspace;
    private JButton buttonLogin;
    /**
     * Empty and white on a white background while there is no message, so it stays invisible;
     * loginError turns its background red to show the text.
     */
    private JLabel labelMessage;

    public LoginForm() {
        super("BotStudio - Login");
        loadGUI();
    }

    public void loadGUI() {
        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        // Top Panel with Logo
        JPanel panelTop = new JPanel(new BorderLayout());
        panelTop.setBackground(PELDEREX_BG);
        panelTop.setPreferredSize(new Dimension(400, 100));

        ImageIcon icon = new ImageIcon(LoginForm.class.getClassLoader().getResource("logo_botstudio.png"));
        JLabel labelLogo = new JLabel(icon);
        labelLogo.setPreferredSize(new Dimension(400,300));
        panelTop.add(labelLogo, BorderLayout.CENTER);


        // Center Panel with Login/Pass
        JPanel panelCenter = new JPanel();
        panelCenter.setBackground(Color.white);
        panelCenter.setLayout(new BoxLayout(panelCenter, BoxLayout.Y_AXIS));
        textLogin = new JTextField(20);
        setupTextField(textLogin);
        JPanel panel = new JPanel();
        panel.setBackground(Color.white);
        JLabel label = new JLabel("Login:");
        label.setPreferredSize(new Dimension(120, 30));
        label.setFont(FONT_HELVETICA_18);
        panel.add(label);
        panel.add(textLogin);
        panelCenter.add(panel);

        textPass = new JPasswordField(20);
        setupTextField(textPass);
        panel = new JPanel();
        panel.setBackground(Color.white);
        label = new JLabel("Password:");
        label.setPreferredSize(new Dimension(120, 30));
        label.setFont(FONT_HELVETICA_18);
        panel.add(label);
        panel.add(textPass);
        panelCenter.add(panel);

        textWorkspace = new JTextField(20);
        setupTextField(textWorkspace);
        panel = new JPanel();
        panel.setBackground(Color.white);
        label = new JLabel("Workspace:");
        label.setPreferredSize(new Dimension(120, 30));
        label.setFont(FONT_HELVETICA_18);
        panel.add(label);
        panel.add(textWorkspace);
        panelCenter.add(panel);

        buttonLogin = new JButton("LOGIN");
        buttonLogin.setFont(FONT_HELVETICA_18);
        // Made opaque so the background colour set below can be painted.
        buttonLogin.setOpaque(true);
        buttonLogin.setBackground(PELDEREX_BG);
        buttonLogin.setForeground(Color.white);
        buttonLogin.addActionListener(this);

        labelMessage = new JLabel("", SwingConstants.CENTER);
        labelMessage.setOpaque(true);
        labelMessage.setForeground(Color.white);
        labelMessage.setBackground(Color.white);
        labelMessage.setPreferredSize(new Dimension(600, 26));
        labelMessage.setFont(new Font("Helvetica", Font.PLAIN, 16));

        // Bottom Panel User Check
        JPanel panelBottom = new JPanel(new BorderLayout());
        // The BorderLayout given in the constructor is replaced here by a vertical BoxLayout, so
        // the four panels added below stack top to bottom in the order they are added: password
        // link, login button, signup link, message banner.
        panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.Y_AXIS));
        panelBottom.setPreferredSize(new Dimension(600, 140));
        panelBottom.setBackground(Color.white);
        panel = new JPanel();
        panel.setBackground(Color.white);

        JPanel panelLinkPassword = new JPanel();
        panelLinkPassword.setBackground(Color.white);
        JButton linkPassword = OpenUrlAction.createHyperLinkButton("https://portal.example/app/signup/verify",
                "Forgot your workspace or password?");
        panelLinkPassword.setPreferredSize(new Dimension(600, 30));
        panelLinkPassword.add(linkPassword);
        panel.add(buttonLogin);

        JButton linkSignup = OpenUrlAction.createHyperLinkButton("https://portal.example/app/signup",
                "Create your account");
        linkSignup.setLayout(new FlowLayout(FlowLayout.RIGHT));

        panelBottom.add(panelLinkPassword);
        panelBottom.add(panel);
        panel = new JPanel();
        panel.setBackground(Color.white);
        panel.setPreferredSize(new Dimension(600, 30));
        panel.add(linkSignup);
        panelBottom.add(panel);
        panel = new JPanel(new BorderLayout());
        panel.add(labelMessage, BorderLayout.CENTER);
        panelBottom.add(panel);

        c.add(panelTop, BorderLayout.NORTH);
        c.add(panelCenter, BorderLayout.CENTER);
        c.add(panelBottom, BorderLayout.SOUTH);

        setBackground(Color.white);
        setSize(600, 410);
        setResizable(false);
        // Must follow setSize because the centring reads the current window size.
        centerWindow();
        setVisible(true);
    }

    private void centerWindow() {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // This centres the window on the screen: a 1920x1080 screen and a 600x410 window give
        // (660, 335).
        setLocation(dim.width / 2 - getSize().width / 2, dim.height / 2 - getSize().height / 2);
    }

    private void setupTextField(JTextField text) {
        text.setFont(FONT_HELVETICA_18);
        text.setOpaque(true);
        text.setBackground(Color.white);
        text.setBorder(BorderFactory.createLineBorder(PELDEREX_BG));
        // Wraps the coloured line border set just above around a 5-pixel empty padding, so text
        // does not touch the frame.
        text.setBorder(BorderFactory.createCompoundBorder(
                text.getBorder(),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Lets keyPressed clear any error banner as soon as the user types into this field.
        text.addKeyListener(this);
    }

    private void loginError(String message) {
        labelMessage.setText(message);
        labelMessage.setBackground(Color.red);
    }

    private void clearLoginStatus() {
        labelMessage.setText("");
        labelMessage.setBackground(Color.white);
    }

    private void loginSuccess(Map<String, Object> resp) {
        // The cookie comes from the new_cookie entry of the response rather than from the access
        // token; the frame is disposed before the fresh login starts.
        App.writeCookie((String) resp.get("new_cookie"));
        this.dispose();
        // The cookie login sets the session (LoggedUserInfo) and starts the studio.
        new App().reLogin();
    }


    private void buttonLoginAction() {
        String login = textLogin.getText();
        String pass = textPass.getText();
        String workspace = textWorkspace.getText();
        login(login, pass, workspace);
    }

    private void login(String login, String pass, String workspace) {
        // Empty fields are rejected locally, and no request is sent.
        if (login.isEmpty() || pass.isEmpty() || workspace.isEmpty()) {
            loginError("Invalid login, password or workspace");
            return;
        }
        try {
            // The three values are sent as named form fields to the server base address returned
            // by ServerController, followed by the login path.
            String json = HttpUtils.httpPost(ServerController.getServer() + "/app/api/login/user",
                    "login", login,
                    "pass", pass,
                    "workspace", workspace
            );
            // Gson turns the JSON object into a raw map, so each value is read later by key and
            // cast as needed.
            Map<String, Object> resp = new Gson().fromJson(json, Map.class);
            // Success is judged only by the access_token key being present; its value is never
            // read here.
            if (resp.containsKey("access_token")) {
                // Open studio
                loginSuccess(resp);
            } else {
                loginError("Invalid login, password or workspace");
            }
        } catch (HttpHostConnectException e) {
            loginError("Can't connect to Server. Please, verify server address on configuration file.");
        } catch (Exception e) {
            loginError("Can't connect to Server. Please, verify server address on configuration file.");
        }
    }

    // Events ----->


    @Override
    public void actionPerformed(ActionEvent e) {
        if (buttonLogin == e.getSource()) {
            buttonLoginAction();
        }
    }

    /**
     * Clearing on each key press hides a stale error as soon as the user edits any field.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        clearLoginStatus();
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
