package dev.pelderex.botstudio.component.textprompt;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Placeholder text laid over a text component, shown only while the component is empty.
 */
public class TextPrompt extends JLabel implements DocumentListener {

	private static final long serialVersionUID = 1L;

	private JTextComponent component;

	public TextPrompt(String text, JTextComponent component) {
		super(text);
		this.component = component;

		setFont(component.getFont());
		setForeground(component.getForeground());
		setBorder(new EmptyBorder(component.getInsets()));
		setHorizontalAlignment(JLabel.LEADING);

		component.getDocument().addDocumentListener(this);
		component.setLayout(new BorderLayout());
		component.add(this);
		checkForPrompt();
	}

	/**
	 * Sets the transparency of the prompt text, from 0 (invisible) to 1 (opaque).
	 */
	public void changeAlpha(float alpha) {
		Color c = getForeground();
		setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (alpha * 255)));
	}

	private void checkForPrompt() {
		setVisible(component.getDocument().getLength() == 0);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
