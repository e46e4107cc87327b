/*
 * Modal dialog for editing the theme, OCR language, source font size and a multi-key print
 * shortcut. Each control is preloaded from PreferencesController when the dialog is built. Nothing
 * is stored until Save, which writes language, font size and shortcut, switches the theme through
 * the parent BotStudio only if the toggle differs, and closes the dialog. The shortcut choices
 * come from reflecting over the VC_ constants of NativeKeyEvent.
 */
package dev.pelderex.botstudio.ui;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

import dev.pelderex.botstudio.BotStudio;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.PreferencesController;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ModalPreferences extends JDialog implements ActionListener {
	
	private JButton saveButton;
	private JToggleButton darkModeToggle;
	private JComboBox selectLanguage;
	private JComboBox selectFontSize;
	private CheckedComboBox selectCustomShortcut;
	/**
	 * Kept so that Save can ask the main window to switch its theme.
	 */
	private BotStudio botstudio;
	
	public ModalPreferences(BotStudio parent) {
		super(parent, "Preferences");
		botstudio = parent;
		loadGUI();
	}

	private void loadGUI() {
		Container container = getContentPane();
		container.setLayout(new FlowLayout(FlowLayout.LEADING));
		
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel("Dark Mode:");
		label.setPreferredSize(new Dimension(140, 20));
		
		darkModeToggle = new JToggleButton();
		darkModeToggle.setText("dark");
		darkModeToggle.setPreferredSize(new Dimension(70, 20));
		darkModeToggle.addActionListener(this);
		darkModeToggle.setSelected(PreferencesController.gi().getTheme().equals("dark"));
		
		panel.add(label);
		panel.add(darkModeToggle);
		container.add(panel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("OCR Language:");
		label.setPreferredSize(new Dimension(140, 20));
		
		List<String> names = new ArrayList<>();
		// Each file in the Tesseract folder becomes a language name once its last extension is
		// stripped, the same rule ModalDownloadOcr uses when skipping languages. A null listing
		// leaves the combo box empty.
		File[] languages = FileController.tesseractFolder.listFiles();
		if (languages !=null) {
			for (File file : languages) {						
				names.add(file.getName().replaceFirst("[.][^.]+$", ""));
			}
		}
		
		selectLanguage = new JComboBox(names.toArray(new String[0]));
		selectLanguage.addActionListener(this);
		selectLanguage.setPreferredSize(new Dimension(210, 25));
		selectLanguage.setSelectedItem(PreferencesController.gi().getOcrLanguage());
		
		panel.add(label);
		panel.add(selectLanguage);
		container.add(panel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("Font Size (Source Code):");
		label.setPreferredSize(new Dimension(140, 20));
		
		int minFontSize = 10;
		int maxFontSize = 50;
		// Holds 40 entries, "10" to "49"; maxFontSize itself is excluded.
		String[] array = new String[maxFontSize - minFontSize];
		
		for (int i = minFontSize; i < maxFontSize; i++)
			array[i - minFontSize] = i + "";
		
		selectFontSize = new JComboBox(array);
		selectFontSize.addActionListener(this);
		selectFontSize.setPreferredSize(new Dimension(210, 25));
		// The stored size is turned into a string to match the entries. A size outside 10–49
		// matches nothing, so the first entry stays selected.
		selectFontSize.setSelectedItem(PreferencesController.gi().getFontSizeSource() + "");
		
		panel.add(label);
		panel.add(selectFontSize);
		container.add(panel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("Custom Print Shortcut:");
		label.setPreferredSize(new Dimension(140, 20));
		
		// Keys in the stored shortcut come back checked and at the head of the list.
		CheckableItem[] items = getKeyItems();
		
		selectCustomShortcut = new CheckedComboBox<>(3, " + ", items);
		selectCustomShortcut.setPreferredSize(new Dimension(210, 25));
		
		panel.add(label);
		panel.add(selectCustomShortcut);
		container.add(panel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setPreferredSize(new Dimension(410, 40));
		
		saveButton = new JButton("Save");
		saveButton.addActionListener(this);
		
		panel.add(saveButton);
		container.add(panel);
		
		this.setSize(430, 240);
		UIUtils.centerWindow(this);
        this.setModal(true);
		this.setVisible(true);
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == saveButton) {
			
			try {
				// With no language in the Tesseract folder the stored language is kept.
				String ocr_language = selectLanguage.getSelectedItem() != null ? selectLanguage.getSelectedItem().toString() : PreferencesController.gi().getOcrLanguage();
		        PreferencesController.gi().setOcrLanguage(ocr_language);
		        // Every entry is a numeric string built above, so parsing cannot fail here.
		        PreferencesController.gi().setFontSizeSource(Integer.parseInt(selectFontSize.getSelectedItem().toString()));
		        PreferencesController.gi().setCustomPrintShortcut(updateCustomPrintKeys());
		        changeTheme();
			} catch (IOException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Error saving the preferences.", "Preferences", JOptionPane.ERROR_MESSAGE);
			}
			// The dialog closes even after a save error has been reported.
			dispose();
		}
	}
	
	private void changeTheme() {
		// Compares the stored theme with the toggle and calls changeTheme only when they differ,
		// so an unchanged toggle leaves the theme as it is.
		if (!PreferencesController.gi().getTheme().equals(darkModeToggle.isSelected() ? "dark" : "light"))
			botstudio.changeTheme();
	}
	
	/*
	 * Builds the selectable keys from the VC_ constants of NativeKeyEvent,
	 * putting the keys of the current shortcut first.
	 */
	private CheckableItem[] getKeyItems() {
		
		// Key codes never offered for the shortcut, even when they fall below VC_PRINTSCREEN.
		Integer[] keysNotAccepted = new Integer[] {NativeKeyEvent.VC_UNDEFINED, NativeKeyEvent.VC_ESCAPE, NativeKeyEvent.VC_MINUS,
				NativeKeyEvent.VC_EQUALS, NativeKeyEvent.VC_BACKSPACE, NativeKeyEvent.VC_TAB, NativeKeyEvent.VC_OPEN_BRACKET,
				NativeKeyEvent.VC_CLOSE_BRACKET, NativeKeyEvent.VC_ENTER, NativeKeyEvent.VC_SEMICOLON, NativeKeyEvent.VC_QUOTE,
				NativeKeyEvent.VC_BACKQUOTE, NativeKeyEvent.VC_BACK_SLASH, NativeKeyEvent.VC_COMMA, NativeKeyEvent.VC_PERIOD,
				NativeKeyEvent.VC_SLASH, NativeKeyEvent.VC_SPACE, NativeKeyEvent.VC_CAPS_LOCK, NativeKeyEvent.VC_NUM_LOCK,
				NativeKeyEvent.VC_SCROLL_LOCK, NativeKeyEvent.VC_SEPARATOR, NativeKeyEvent.VC_KATAKANA, NativeKeyEvent.VC_UNDERSCORE,
				NativeKeyEvent.VC_FURIGANA, NativeKeyEvent.VC_KANJI, NativeKeyEvent.VC_HIRAGANA, NativeKeyEvent.VC_YEN};
		
		List<CheckableItem> list = new ArrayList<>();
		
		Class clazz = NativeKeyEvent.class; 
		Field[] fields = NativeKeyEvent.class.getFields();
		
		// Collects the public fields named VC_ as raw Field objects, cast back one by one below.
		List publicStaticFiels = Arrays.asList(fields).stream()
			    .filter(f -> Modifier.isPublic(f.getModifiers()))
			    .filter(f -> f.getName().startsWith("VC_"))
			    .collect(Collectors.toList());
		
		for (Object o : publicStaticFiels) {
			((Field) o).setAccessible(true);
			Integer code;
			// Any field whose value cannot be read as an int is skipped silently.
			try {
				// For a static field the object argument is ignored, so passing the class object
				// works.
				code = ((Field) o).getInt(clazz);
				
				// Only codes below VC_PRINTSCREEN that are not in the excluded list are offered.
				if (code<NativeKeyEvent.VC_PRINTSCREEN && !Arrays.stream(keysNotAccepted).anyMatch(code::equals)) {
					String keyName = NativeKeyEvent.getKeyText(code);
					boolean checked = Arrays.stream(PreferencesController.gi().getCustomPrintShortcut()).anyMatch(i -> i == code);			
					// Inserting at index 0 puts checked keys first, in reverse of their field
					// order.
					if (checked)
						list.add(0, new CheckableItem(keyName, code, checked));
					else
						list.add(new CheckableItem(keyName, code, checked));			
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {		
			}
		}
		
		return list.toArray(new CheckableItem[list.size()]);
	}
	
	private Integer[] updateCustomPrintKeys() {
		// Keys are stored in the order the combo box reports its selected items; with nothing
		// checked an empty array is saved.
		List<CheckableItem> ckItList = selectCustomShortcut.getAllSelectedItems();
		Integer[] keys = new Integer[ckItList.size()];
		
		for (int i=0; i<ckItList.size(); i++)
			keys[i] = ckItList.get(i).getData();
		
		return keys;
	}
}
