package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.BotStudio;
import dev.pelderex.botstudio.controller.PreferencesController;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Tip shown after a screenshot on how to scrap the UI. Not modal, since the screenshot may come
 * from the native key hook thread. "Don't show again" hides it from then on.
 */
public class ScrappingTipForm extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JCheckBox dontShowAgain;
	private JButton okButton;

	public ScrappingTipForm(BotStudio parent) {
		super(parent, "Scrapping Tip");
		setResizable(false);
		loadGUI();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private void loadGUI() {
		Container c = getContentPane();
		c.setLayout(new FlowLayout(FlowLayout.LEADING));

		JLabel tip = new JLabel("<html>Drag with the mouse over the screenshot to crop an element, then give it a "
				+ "name and choose the action and the mode: the crop is saved in the resources folder and "
				+ "its code is inserted in the editor.<br><br>Click_relative waits for a second click on the "
				+ "screenshot. Use the zoom below the image for small elements; ESC resets.</html>");
		// The tip is as high as its text wrapped at the label's width.
		View view = (View) tip.getClientProperty(BasicHTML.propertyKey);
		view.setSize(360, 0);
		tip.setPreferredSize(new Dimension(360, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS))));
		c.add(tip);

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.setPreferredSize(new Dimension(360, 35));
		dontShowAgain = new JCheckBox("Don't show again");
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		p.add(dontShowAgain);
		p.add(okButton);
		c.add(p);

		c.setPreferredSize(new Dimension(380, tip.getPreferredSize().height + 50));
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (dontShowAgain.isSelected()) {
			try {
				PreferencesController.gi().setVisibility("scrapping_tip", false);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		dispose();
	}
}
