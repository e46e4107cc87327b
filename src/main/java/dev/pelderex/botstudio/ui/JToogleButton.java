package dev.pelderex.botstudio.ui;

import javax.swing.JToggleButton;

/**
 * On/off button (the dark mode switch of ModalPreferences).
 */
public class JToogleButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

}
