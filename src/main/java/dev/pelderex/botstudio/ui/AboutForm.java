package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.Definitions;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Modal dialog with the studio's name and version.
 */
public class AboutForm extends JDialog {

	public AboutForm(JFrame parent) {
		super(parent, "About");
		setResizable(false);
		loadGUI();
	}

	private void loadGUI() {
		Container container = getContentPane();
		container.setLayout(new GridLayout(2, 1));
		JLabel name = new JLabel("Automation Studio", SwingConstants.CENTER);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 18f));
		container.add(name);
		container.add(new JLabel("Version " + Definitions.VERSION, SwingConstants.CENTER));
		getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		setSize(300, 130);
		UIUtils.centerWindow(this);
		setModal(true);
		setVisible(true);
	}
}
