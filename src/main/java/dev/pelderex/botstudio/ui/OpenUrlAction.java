/*
 * Opens a URI in the system browser when a link-styled component is clicked, and logs an analytics
 * event under "STUDIO" when a non-empty type tag was given. Static factories build buttons or menu
 * items and attach a new instance holding the URI and type. The overloads without a type pass an
 * empty string, so their clicks are not logged.
 */
package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.controller.UserAnalyticsController;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JMenuItem;

public class OpenUrlAction implements ActionListener {
    private String uri = "";
    private String type = "";
    
    public OpenUrlAction(String uri, String type) {
    	this.uri = uri;
    	this.type = type;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
		// open throws only when Desktop is unsupported; the trace is printed and the click does
		// nothing else.
		try {
			OpenUrlAction.open(uri, type);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }
    
    private static void open(String uri, String type) throws IOException {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI(uri));
                // Logged only after browse returns without an exception, so a malformed URI or
                // browse failure records no event.
                if (!type.equals("")) {
                	UserAnalyticsController.gi().logEvent(type, "STUDIO");
                }
            } catch (IOException | URISyntaxException e) {
            	e.printStackTrace();
            }
        } else {
            System.out.println("Error: Desktop is not supported.");
            throw new IOException();
        }
    }
    
    /**
     * Border and content area are turned off so only the underlined coloured HTML text shows; the
     * tooltip exposes the URI.
     */
    public static JButton createHyperLinkButton(String uri, String text, String type, String hexcolor) {
        JButton button = new JButton();
        button.setText("<HTML><FONT color=\"" + hexcolor + "\"><U>" + text + "</U></FONT></HTML>");
        button.setBorderPainted(false);
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setToolTipText(uri);
        button.addActionListener(new OpenUrlAction(uri, type));
        return button;
      }
    
    /**
     * Same link look with a fixed light-blue colour, plus a hand cursor that createHyperLinkButton
     * does not set.
     */
    public static JButton createHyperLinkText(String uri, String text, String type) {
        JButton button = new JButton();
        button.setText("<HTML><FONT color=\"#80b6f2\"><U>" + text + "</U></FONT></HTML>");
        button.setBorderPainted(false);
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setToolTipText(uri);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.addActionListener(new OpenUrlAction(uri, type));
        return button;
      }
    
    /**
     * Empty type, so clicks on this button are not logged.
     */
    public static JButton createHyperLinkButton(String uri, String text, String hexcolor) {
        return createHyperLinkButton(uri, text, "", hexcolor);
      }
    
    /**
     * Same, in the studio's link green.
     */
    public static JButton createHyperLinkButton(String uri, String text) {
        return createHyperLinkButton(uri, text, "#226a59");
      }
    
    /**
     * Menu items show the text plainly, without the HTML link styling.
     */
    public static JMenuItem createHyperLinkMenu(String uri, String text, String type) {
        JMenuItem button = new JMenuItem();
        button.setText(text);
        button.setToolTipText(uri);
        button.addActionListener(new OpenUrlAction(uri, type));
        return button;
      }

    /**
     * Empty type, so this menu item logs nothing.
     */
    public static JMenuItem createHyperLinkMenu(String uri, String text) {
    	return createHyperLinkMenu(uri, text, "");
      }
}
