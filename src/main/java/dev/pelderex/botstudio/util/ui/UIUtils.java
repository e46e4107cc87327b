package dev.pelderex.botstudio.util.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UIUtils {

	public static void centerWindow(Window w) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		// Calculate the frame location
		int x = (int) ((screenSize.getWidth() - w.getWidth()) / 2);
		int y = (int) ((screenSize.getHeight() - w.getHeight()) / 2);
		// Set the new frame location
		w.setLocation(x, y);
		w.validate();
	}
	
	/**
	 * Retorna a identacao da linha atual do cursor do TextFile
	 * 
	 * @return String com a identacao da linha atual
	 */
	public static String getCurrentLineIdentation(JTextPane textFile) {
		String txt = textFile.getText();
		int caret = textFile.getCaretPosition();
		txt = txt.replace("\r", ""); // tratamento necessario para ser multiplataforma

		int lastLB = -1;
		for (int i = Math.min(caret - 2, txt.length() - 1); i >= 0; i--) {
			if (txt.charAt(i) == '\n') {
				lastLB = i;
				break;
			}
		}
		char identChar = '\u0000';
		int indentPos = 0;
		if (lastLB + 1 < txt.length() && (txt.charAt(lastLB + 1) == ' ' || txt.charAt(lastLB + 1) == '\t')) {
			identChar = txt.charAt(lastLB + 1);
			for (int i = lastLB + 1; i < txt.length(); i++) {
				if (txt.charAt(i) == identChar)
					indentPos++;
				else
					break;
			}
		}

		return repeatText((identChar + ""), indentPos);
	}

	private static String repeatText(String texto, int repetir) {
		String textoFinal = "";
		for (int i = 0; i < repetir; i++) {
			textoFinal += texto;
		}

		return textoFinal;
	}
	
	public static File fileChooserLoad(String path, String extName, String ext, Window parent) {
		try {
			JFileChooser chooser = new JFileChooser(new File(path));
			FileNameExtensionFilter filter = new FileNameExtensionFilter(extName, ext);
			chooser.setFileFilter(filter);
            int returnVal = chooser.showOpenDialog(parent);
            if(returnVal != JFileChooser.APPROVE_OPTION)
            	return null;
            return chooser.getSelectedFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as above with one filter for each entry: its name and its extensions.
	 */
	public static File fileChooserLoad(String path, HashMap<String, String[]> extTypes, Window parent) {
		JFileChooser chooser = new JFileChooser(new File(path));
		for (String extName : extTypes.keySet()) {
			chooser.addChoosableFileFilter(new FileNameExtensionFilter(extName, extTypes.get(extName)));
		}
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

}
