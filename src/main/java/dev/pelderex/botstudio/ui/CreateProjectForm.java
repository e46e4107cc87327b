package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.BotStudio;
import dev.pelderex.botstudio.controller.ProjectController;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for a new project: its name and its project, source and resource folders. Create
 * writes <project folder>/<name>.botproj, makes the project current and hands the source and
 * resource folders to the listener.
 */
public class CreateProjectForm extends JDialog implements ActionListener {

	private JTextField textName, textProjectDir, textSourceDir, textResourceDir;

	private JButton buttonProjectDir, buttonSourceDir, buttonResourceDir, buttonCreate;

	private CreateProjectListener listener;

	public CreateProjectForm(BotStudio parent, CreateProjectListener listener) {
		super(parent, "New Project");
		this.listener = listener;
		loadGUI();
	}

	private void loadGUI() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new FlowLayout(FlowLayout.LEADING));

		textName = new JTextField();
		addRow(contentPane, "Project Name:", textName, null);
		textProjectDir = new JTextField();
		buttonProjectDir = addRow(contentPane, "Project Folder:", textProjectDir, "Browse");
		textSourceDir = new JTextField();
		buttonSourceDir = addRow(contentPane, "Source Folder:", textSourceDir, "Browse");
		textResourceDir = new JTextField();
		buttonResourceDir = addRow(contentPane, "Resource Folder:", textResourceDir, "Browse");

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setPreferredSize(new Dimension(450, 40));
		buttonCreate = new JButton("Create");
		buttonCreate.addActionListener(this);
		panel.add(buttonCreate);
		contentPane.add(panel);

		contentPane.setPreferredSize(new Dimension(470, 230));
		pack();
		UIUtils.centerWindow(this);
		// Modal: the constructor returns only after the dialog is disposed.
		setModal(true);
		setVisible(true);
	}

	/**
	 * Adds a label, the field and, when buttonText is given, a button that is returned.
	 */
	private JButton addRow(Container contentPane, String labelText, JTextField field, String buttonText) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(labelText);
		label.setPreferredSize(new Dimension(130, 20));
		field.setPreferredSize(new Dimension(buttonText == null ? 310 : 210, 30));
		panel.add(label);
		panel.add(field);
		JButton button = null;
		if (buttonText != null) {
			button = new JButton(buttonText);
			button.addActionListener(this);
			panel.add(button);
		}
		contentPane.add(panel);
		return button;
	}

	// Events

	@Override
	public void actionPerformed(ActionEvent e) {
		if (buttonCreate == e.getSource()) {
			createProject();
		} else if (buttonProjectDir == e.getSource()) {
			chooseFolder(textProjectDir, "./");
		} else if (buttonSourceDir == e.getSource()) {
			chooseFolder(textSourceDir, textProjectDir.getText());
		} else if (buttonResourceDir == e.getSource()) {
			chooseFolder(textResourceDir, textProjectDir.getText());
		}
	}

	// Custom

	private void chooseFolder(JTextField field, String path) {
		JFileChooser chooser = new JFileChooser(new File(path.isEmpty() ? "./" : path));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			field.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Every field is required. Missing folders are created, because the .botproj stores folders
	 * inside the project folder relative to it and the current source file is picked from the
	 * source folder.
	 */
	private void createProject() {
		String name = textName.getText().trim();
		if (name.isEmpty() || textProjectDir.getText().trim().isEmpty() || textSourceDir.getText().trim().isEmpty()
				|| textResourceDir.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Fill in the project name and the three folders.", "New Project", JOptionPane.WARNING_MESSAGE);
			return;
		}
		File projectDir = new File(textProjectDir.getText().trim()).getAbsoluteFile();
		File sourceDir = new File(textSourceDir.getText().trim()).getAbsoluteFile();
		File resourceDir = new File(textResourceDir.getText().trim()).getAbsoluteFile();
		projectDir.mkdirs();
		sourceDir.mkdirs();
		resourceDir.mkdirs();

		ProjectController.gi().create(name, sourceDir, resourceDir, projectDir);
		try {
			PropertiesController.gi().setCurrentProject(new Project(name, projectDir, PropertiesController.getTempSourceFile(sourceDir)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		listener.projectCreated(sourceDir, resourceDir);
		dispose();
	}

}
