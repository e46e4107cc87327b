/*
 * Shows a modal dialog where the user either picks one of the recently opened projects from a
 * combo box or browses for a project file, then passes the chosen Project and the given listener
 * to ProjectController. The constructor builds the window and makes it visible as a modal dialog,
 * so the call does not return until the dialog is disposed. The list in projects and the combo box
 * entries are kept in step: loadGUI fills both from the last-projects list, browseProject refills
 * both after adding a temporary project, and getSelectedProject maps the chosen entry back to a
 * Project by name.
 */
package dev.pelderex.botstudio.ui;

import com.google.gson.Gson;

import dev.pelderex.botstudio.BotStudio;
import dev.pelderex.botstudio.controller.ProjectController;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.model.BotProject;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.commons.io.FileUtils;

/**
 * Acts as the action listener for both buttons and the combo box, dispatching on the event source.
 */
public class LoadProjectForm extends JDialog implements ActionListener {

    private static Border LABEL_BORDER = BorderFactory.createLineBorder(Color.LIGHT_GRAY);

    private JButton buttonLoadProject, buttonLaunch;

    private JComboBox selectProject;

    /**
     * Backs the combo box entries; getSelectedProject searches it, so it must be reassigned
     * whenever the combo items change.
     */
    private List<Project> projects;

    private LoadProjectListener listener;

    public LoadProjectForm(BotStudio parent, LoadProjectListener listener) {
        super(parent, "Load Project");
        this.listener = listener;
        loadGUI();
    }

    private void loadGUI() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new FlowLayout(FlowLayout.LEADING));

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel label = new JLabel("Last Projects:");
        label.setPreferredSize(new Dimension(80, 20));
        // The stored list may be null, which the loop below guards against by leaving the combo
        // box empty.
        projects = PropertiesController.gi().getLastProjects();
        List<String> names = new ArrayList<>();
        if (projects != null) {
            for (Project project : projects) {
                names.add(project.getName());
            }
        }
        selectProject = new JComboBox(names.toArray(new String[0]));
        selectProject.addActionListener(this);
        selectProject.setPreferredSize(new Dimension(180, 30));
        buttonLoadProject = new JButton("Browse");
        buttonLoadProject.addActionListener(this);
        panel.add(label);
        panel.add(selectProject);
        panel.add(buttonLoadProject);
        contentPane.add(panel);

        panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panel.setPreferredSize(new Dimension(380, 40));
        buttonLaunch = new JButton("Launch");
        buttonLaunch.addActionListener(this);
        panel.add(buttonLaunch);
        contentPane.add(panel);


        // With no recent projects the Launch button is disabled so it cannot run with nothing
        // selected; browseProject enables it again once a file has been loaded.
        if (names.isEmpty()) {
            selectProject.setEnabled(false);
            buttonLaunch.setEnabled(false);
        }

        // The size must be set before centring because the centring uses the window size, and
        // visibility comes last because a visible modal dialog blocks here.
        setSize(400, 150);
        UIUtils.centerWindow(this);
        setModal(true);
        setVisible(true);
    }

    // Events

    @Override
    public void actionPerformed(ActionEvent e) {
        // Combo box selection events match neither branch, so changing the selection has no effect
        // until Launch is pressed.
        if (buttonLaunch == e.getSource()) {
            loadProject();
        } else if (buttonLoadProject == e.getSource()) {
            browseProject();
        }
    }

    // Custom

    private void browseProject() {
        try {
            File file = UIUtils.fileChooserLoad("./", "PeldeRex Project", "botproj", this);
            if (file != null) {
                // A relative directory in the project file is tried against this folder by plain
                // string joining, with no separator added: a base of /home/u/bot and a stored path
                // of /src give /home/u/bot/src.
                String basePath = file.getParentFile().getPath();
                String json = FileUtils.readFileToString(file, "UTF-8");
                BotProject proj = new Gson().fromJson(json, BotProject.class);
                File srcDir = new File(proj.getSourceDirPath());
                if (!srcDir.exists()) {
                    srcDir = new File(basePath + proj.getSourceDirPath());
                }
                File resDir = new File(proj.getResourceDirPath());
                if (!resDir.exists()) {
                    resDir = new File(basePath + proj.getResourceDirPath());
                }
                // The loaded project is registered as temporary, then the combo box is rebuilt
                // from the list that includes it, so it can be chosen like a recent project.
                PropertiesController.gi().setTemporaryProject(new Project(proj.getName(), file.getParentFile(), PropertiesController.getTempSourceFile(srcDir)));
                projects = PropertiesController.gi().getLastProjectsWithTemporary();
                List<String> names = new ArrayList<>();
                if (projects != null) {
                    selectProject.removeAllItems();
                    for (Project project : projects) {
                        selectProject.addItem(project.getName());
                    }
                    selectProject.setEnabled(true);
                    buttonLaunch.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error reading the project file.", "Load Project", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Matches by name, so with duplicate names the first one in the list wins; returns null when
     * no entry has the selected name.
     */
    private Project getSelectedProject() {
        String selectedName = (String) selectProject.getSelectedItem();
        for (Project proj : projects) {
            if (proj.getName().equals(selectedName)) {
                return proj;
            }
        }
        return null;
    }

    private void loadProject() {
        ProjectController.gi().load(getSelectedProject(), listener);
        // Disposing closes the modal dialog, which lets the constructor's caller continue.
        this.dispose();
    }

}
