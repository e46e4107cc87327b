package dev.pelderex.botstudio.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JTextField;

/**
 * Text field with an icon drawn inside, at its left; the text starts after the icon.
 */
public class JIconTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	private static int ICON_GAP = 4;

	private Icon icon;

	public JIconTextField(String text, int columns) {
		super(text, columns);
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		Insets m = getMargin();
		setMargin(new Insets(m.top, icon.getIconWidth() + ICON_GAP, m.bottom, m.right));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (icon != null) {
			Insets insets = getInsets();
			int x = insets.left - icon.getIconWidth() - ICON_GAP / 2;
			int y = (getHeight() - icon.getIconHeight()) / 2;
			icon.paintIcon(this, g, x, y);
		}
	}
}
