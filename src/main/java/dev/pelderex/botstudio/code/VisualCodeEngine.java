/*
 * Renders bot source into a JTextPane, where language keywords are shown in bold and image
 * previews are placed next to finder calls whose first quoted argument names a PNG in the export
 * directory. Call one of the mode methods first, because refreshSourceCode scans with ALL_KEYWORDS
 * and LANG_KEYWORDS. Also set the export directory and mapStylePerLabel before that call.
 * refreshSourceCode walks the source from left to right using findNextMethod and copies the text
 * between matches unchanged. For each match it reads the argument with getTextParam, and when the
 * image exists it embeds a scaled JLabel through createStyleImage.
 */
package dev.pelderex.botstudio.code;

import dev.pelderex.botstudio.component.listimage.ListImage;
import dev.pelderex.botstudio.component.listimage.ListImageItem;

import java.awt.Color;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class VisualCodeEngine {

	private Window mainWindow;
	private MouseListener mouseListener;
	private File exportDir;
	/**
	 * Filled by createStyleImage with "image" for #{image: previews and "component" for inline
	 * icons. This class never creates the map, so a caller must assign it before any image is
	 * found.
	 */
	public Map<JLabel, String> mapStylePerLabel;
	
	/**
	 * A match on any of these leads to an image lookup. "#{image:" also gets a 300 px preview on
	 * the following line.
	 */
	private List<String> JAVA_KEYWORDS = Arrays.asList("findText(", "find(", "findLastUntil(", "#{image:");
	/**
	 * These are only styled and never looked up as images. The trailing space means "classes" does
	 * not match "class ".
	 */
	private List<String> JAVA_LANG_KEYWORDS = Arrays.asList("private ", "public ", "void ", "import ", "class ", "extends ");
	private List<String> PYTHON_KEYWORDS = Arrays.asList("find(", "find_text(", "#{image:");
	private List<String> PYTHON_LANG_KEYWORDS = Arrays.asList("def ", "if ", "not ", "void ", "from ", "import ", "class ");
	private List<String> KEYWORDS;
	private List<String> LANG_KEYWORDS;
	private List<String> ALL_KEYWORDS;

	/**
	 * Construtor.
	 * @param mainWindow
	 * @param mouseListener
	 */
	public VisualCodeEngine(Window mainWindow, MouseListener mouseListener) {
		this.mainWindow = mainWindow;
		this.mouseListener = mouseListener;
	}
	
	/**
	 * Resolve a sintaxe para o modo java.
	 */
	public void modeJava() {
		KEYWORDS = JAVA_KEYWORDS;
		LANG_KEYWORDS = JAVA_LANG_KEYWORDS;
		// A new list is built each time, so switching modes never keeps the previous mode's
		// patterns.
		ALL_KEYWORDS = new ArrayList<String>();
		ALL_KEYWORDS.addAll(KEYWORDS);
		ALL_KEYWORDS.addAll(LANG_KEYWORDS);
	}
	
	/**
	 * Resolve a sintaxe para o modo python.
	 */
	public void modePython() {
		KEYWORDS = PYTHON_KEYWORDS;
		LANG_KEYWORDS = PYTHON_LANG_KEYWORDS;
		ALL_KEYWORDS = new ArrayList<String>();
		ALL_KEYWORDS.addAll(KEYWORDS);
		ALL_KEYWORDS.addAll(LANG_KEYWORDS);
	}

	/**
	 * The JavaScript generator emits the same calls as the Java one.
	 */
	public void modeJavascript() {
		modeJava();
	}

	/**
	 * The TypeScript generator emits the same calls as the Java one.
	 */
	public void modeTypescript() {
		modeJava();
	}

	/**
	 * Seta o diretorio a partir do qual serão exportados os recursos visuais.
	 * @param exportDir
	 */
	public void setExportDir(File exportDir) {
		this.exportDir = exportDir;
	}

	/**
	 * Synchronized so that two refreshes cannot interleave inserts into the same document. Any
	 * exception is printed and leaves the pane partly rebuilt.
	 */
	public synchronized void refreshSourceCode(String source, JTextPane textSourceCode, ListImage listCrops) {
		try {
			listCrops.clear();

			textSourceCode.setText(""); //$NON-NLS-1$
			
			StyledDocument doc = textSourceCode.getStyledDocument();

			Style def = StyleContext.getDefaultStyleContext().getStyle("default"); //$NON-NLS-1$
			Style regular = doc.addStyle("regular", def); //$NON-NLS-1$
			
			// This one style, named "private ", is used for every language keyword.
			Style s = doc.addStyle("private ", regular); //$NON-NLS-1$
			StyleConstants.setForeground(s, new Color(127, 0,85));
			StyleConstants.setBold(s, true);

			int currPos = 0;
			while(true) {
				// A null result ends the loop, and the remaining tail is appended after it.
				Object[] method = findNextMethod(source, currPos, ALL_KEYWORDS);
				if (method == null) {
					break;
				}
				
				String label = (String) method[0];
				int idx = (int) method[1];
				int length = (int) method[2];
				
				boolean screen = false;
				
				// Keywords skip the image logic through continue, so only the patterns from
				// KEYWORDS reach getTextParam.
				if (LANG_KEYWORDS.contains(label)) {
					String text = source.substring(currPos, idx);
					doc.insertString(doc.getLength(), text, doc.getStyle("normal")); //$NON-NLS-1$
					
					doc.insertString(doc.getLength(), label, doc.getStyle("private ")); //$NON-NLS-1$
					currPos = idx + length;
					continue;
				} else if ("#{image:".equals(label)) { //$NON-NLS-1$
					String text = source.substring(currPos, idx + length);
					doc.insertString(doc.getLength(), text, doc.getStyle("normal")); //$NON-NLS-1$
					
					currPos = idx + length;
					screen = true;
				} else {
					String text = source.substring(currPos, idx + length);
					doc.insertString(doc.getLength(), text, doc.getStyle("normal")); //$NON-NLS-1$
					
					currPos = idx + length;
				}
			
				// The parameter is the text between the next two double quotes, which may lie on a
				// later line. For find("btnOk") it gives btnOk, so the code looks for
				// exportDir/btnOk.png.
				String param = getTextParam(source, currPos);
				
				for(; currPos < source.length() && source.charAt(currPos) == ' '; currPos++) {}

				int end;
				// A screen marker copies through the end of its line, including '\n', or to the
				// end of the source. Other calls copy nothing here, so the preview sits right
				// after the opening parenthesis.
				if (screen) {
					for(end = currPos; end < source.length(); end++) {
						if (source.charAt(end) == '\n') {
							end++;
							break;
						}
					}	
				} else {
					end = currPos;
				}
				String text = source.substring(currPos, end);
				doc.insertString(doc.getLength(), text, doc.getStyle("normal")); //$NON-NLS-1$
				
				currPos = end;

				File imgFile = new File(exportDir.getAbsolutePath() + "/" + param + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
				if (imgFile.exists()) {
					listCrops.add(new ListImageItem(param, imgFile));
					createStyleImage(param + ".png", regular, doc, screen, exportDir.getAbsolutePath(), mouseListener); //$NON-NLS-1$

					// Because the marker's line is already copied, the arrow and the preview start
					// the next line.
					if ("#{image:".equals(label)) { //$NON-NLS-1$
						doc.insertString(doc.getLength(), "\t\t\t=>", doc.getStyle("normal")); //$NON-NLS-1$ //$NON-NLS-2$
						// Swing draws the style's component in place of this single space.
						doc.insertString(doc.getLength(), " ", doc.getStyle(param + ".png")); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						doc.insertString(doc.getLength(), " ", doc.getStyle(param + ".png")); //$NON-NLS-1$ //$NON-NLS-2$												
					}
				}
			}
			
			String text = source.substring(currPos, source.length());
			doc.insertString(doc.getLength(), text, doc.getStyle("normal")); //$NON-NLS-1$
			
			mainWindow.validate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when fewer than two quotes remain after pos. The name then becomes "null", and
	 * the image check looks for null.png.
	 */
	private String getTextParam(String text, int pos) {
		int start = text.indexOf('"', pos);
		if (start == -1) {
			return null;
		}
		int end = text.indexOf('"', start + 1);
		if (end == -1) {
			return null;
		}
		return text.substring(start + 1, end);
	}

	private void createStyleImage(String imageName, Style parent, StyledDocument doc, boolean image, String exportDir, MouseListener mouseListener) {
		Style s = doc.addStyle(imageName, parent);
			
		ImageIcon icon = new ImageIcon(exportDir + "/" + imageName); //$NON-NLS-1$
		JLabel l = new JLabel();
		l.addMouseListener(mouseListener);
		l.setIcon(icon);
		if (image) {
			// Screen previews are 300 px high, while inline icons are 18 px to fit a text line.
			resizeLabelIcon(l, 300);
		} else {
			resizeLabelIcon(l, 18);
		}
		if (image) {
			mapStylePerLabel.put(l, "image"); //$NON-NLS-1$
		} else {
			mapStylePerLabel.put(l, "component"); //$NON-NLS-1$
		}
		StyleConstants.setComponent(s, l);
	}
	
	private void resizeLabelIcon(JLabel label, int newHeight) {
		Icon icon = label.getIcon();
		
	    if (icon != null) {
	        ImageIcon imageIcon = (ImageIcon) icon;
	        Image image = imageIcon.getImage();
	        // The aspect ratio is kept. For a 600x400 icon at height 18, the factor is 1.5 and the
	        // width is 27.
	        double factor = icon.getIconWidth() / (double) icon.getIconHeight();
	        int newWidth = (int) (factor * newHeight);
	        Image newimg = image.getScaledInstance(newWidth, newHeight,  java.awt.Image.SCALE_SMOOTH);
	        icon = new ImageIcon(newimg);
	        label.setIcon(icon);
	    }
	}
	
	private Object[] findNextMethod(String source, int pos, List<String> patterns) {
		int bestIdx = -1;
		String bestMethod = null;
		for(String m : patterns) {
			int idx = source.indexOf(m, pos);
			// The strict < means that when two patterns match at the same index, the one earlier
			// in the list wins.
			if (idx != -1 && (bestMethod == null || idx < bestIdx)) {
				bestIdx = idx;
				bestMethod = m;
			}
		}		
		if (bestMethod != null){
			// Returns the pattern, its index and its length. refreshSourceCode casts these back in
			// that order.
			return new Object[] {bestMethod, bestIdx, bestMethod.length()};
		} else {
			return null;
		}
	}
}
