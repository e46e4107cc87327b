package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.controller.CLIControler;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window with a scrolling read-only text: either a fixed text or the output of a process. It is
 * not modal, so process() can be called after the constructor returns.
 */
public class TextScrollForm extends JDialog {

	private JTextArea textArea;
	private Process process;

	public TextScrollForm(JFrame parent, String title, Process process) {
		super(parent, title);
		this.process = process;
		loadGUI();
	}

	public TextScrollForm(JFrame parent, String title, String text) {
		super(parent, title);
		loadGUI();
		textArea.setText(text);
		textArea.setCaretPosition(0);
	}

	private void loadGUI() {
		textArea = new JTextArea();
		textArea.setEditable(false);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(700, 450);
		UIUtils.centerWindow(this);
		setVisible(true);
	}

	/**
	 * Appends stdout and stderr of the process as they come, each read on its own thread. With no
	 * process, shows the error left by CLIControler.build.
	 */
	public void process() {
		if (process == null) {
			textArea.setText(CLIControler.BUILD_ERROR);
			return;
		}
		read(process.getInputStream());
		read(process.getErrorStream());
	}

	private void read(InputStream in) {
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String text = line + "\n";
					// Appended on the event thread, which keeps the caret (and the scroll) at the end.
					SwingUtilities.invokeLater(() -> textArea.append(text));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
