package dev.pelderex.botstudio.ui;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Small frame for a URL clicked in the source code; the link opens it in the browser.
 */
public class FrameSourceLink extends JFrame {

	private static final long serialVersionUID = 1L;

	public FrameSourceLink(String link) {
		super("Open Link");
		setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton button = OpenUrlAction.createHyperLinkText(link, link, "");
		// The frame closes once the link is opened.
		button.addActionListener(e -> dispose());
		add(button);
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
