/*
 * Shows a modal dialog where the user picks a bot id and one of its deployed versions, then runs a
 * release in the background. loadGUI fetches the deploys once through CLIControler.listBots,
 * collects the distinct bot ids, preselects the id named in the current project's botproj file
 * when it is listed, and fills the versions through listVersions. Choosing another bot id refills
 * the versions through actionPerformed. The Release button calls release, which hides the controls
 * behind a loading panel while CLIControler.release runs on a new thread, then reports the result
 * on the event thread. UPDATE_ENABLED is shared by these methods to gate the combos and the
 * button.
 */
package dev.pelderex.botstudio.ui;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dev.pelderex.api.client.bot.Deploy;
import dev.pelderex.botstudio.BotStudio;
import dev.pelderex.botstudio.controller.CLIControler;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.util.file.BotprojUtil;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModalRelease extends JDialog implements ActionListener {

	private JButton releaseButton;
	private JComboBox versionList;
	private JComboBox botIdList;
	private JPanel loadIconPanel;
	
	/**
	 * Every deploy from listBots, kept so listVersions can filter by the selected id without
	 * calling the CLI again.
	 */
	private List<Deploy> listDeploys;
	/**
	 * Distinct bot ids in order of first appearance.
	 */
	private List<String> listBotIds;
	
	/**
	 * Set from whether any bot id exists; listVersions can only lower it, so once false it stays
	 * false for this dialog.
	 */
	private boolean UPDATE_ENABLED;

	public ModalRelease(JFrame parent) {
		super(parent, "Release Bot");
		setResizable(false);
		loadGUI();
	}

	private void loadGUI() {
		Container c = getContentPane();
		c.setLayout(new FlowLayout(FlowLayout.LEADING));

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel l = new JLabel("Bot Id:");
		l.setPreferredSize(new Dimension(110, 20));

		String[] list = new String[0];
		listDeploys = Arrays.asList(CLIControler.listBots(null));
		
		
		listBotIds = new ArrayList<>();
		
		if (listDeploys != null) {
			for (Deploy d : listDeploys) {
				// Drops duplicates: deploys (a,1.0), (a,1.1), (b,1.0) give ids [a, b].
				if (!listBotIds.contains(d.getBotId())) {
					listBotIds.add(d.getBotId());
				}
			}
			
			list = new String[listBotIds.size()];
			listBotIds.toArray(list);
		}
		
		botIdList = new JComboBox<>(list);
		botIdList.setPreferredSize(new Dimension(233, 25));
		botIdList.addActionListener(this);
		
		UPDATE_ENABLED = (list.length > 0);
		botIdList.setEnabled(UPDATE_ENABLED);
		
		String botIdSug = "";
		
		// Any read or parse failure, or a NullPointerException along the project lookup, leaves
		// the suggestion empty instead of stopping the dialog.
		try {
			File botproj = BotprojUtil.findBotProjFile(PropertiesController.gi().getCurrentProject().getProjectFile());
			JsonObject jsonElement = JsonParser.parseString(Files.readString(botproj.toPath())).getAsJsonObject();
			if (jsonElement.has("botId")) {
				botIdSug = jsonElement.get("botId").getAsString();
			}
		}catch (JsonIOException | JsonSyntaxException | IOException | NullPointerException e1) {
			botIdSug = "";
		}
		
		// The suggestion is applied only when it is one of the listed ids; otherwise the combo
		// keeps its first item.
		if (!botIdSug.equals("") && listBotIds.contains(botIdSug)) {
			botIdList.setSelectedItem(botIdSug);
		}
		
		p.add(l);
		p.add(botIdList);
		c.add(p);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		l = new JLabel("Version:");
		l.setPreferredSize(new Dimension(110, 20));

		listVersions();

		versionList.setPreferredSize(new Dimension(233, 25));
		versionList.addActionListener(this);
		p.add(l);
		p.add(versionList);
		c.add(p);
		
		// Hidden until a release starts; enableComponents shows it exactly when the controls are
		// disabled.
		loadIconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		loadIconPanel.setPreferredSize(new Dimension(406, 50));
		loadIconPanel.setBackground(new Color(120, 120, 120));
		
		ImageIcon imageIcon = new ImageIcon(BotStudio.class.getClassLoader().getResource("loading.gif")); // load the image to a imageIcon
		
		l = new JLabel();
		l.setIcon(imageIcon);
		l.setText("  Releasing...  ");
		l.setFont(new Font("SansSerif", Font.PLAIN, 20));
		imageIcon.setImageObserver(l);
		
		loadIconPanel.setVisible(false);
		loadIconPanel.add(l);
		c.add(loadIconPanel);

		p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p.setPreferredSize(new Dimension(410, 40));
		releaseButton = new JButton("Release");
		releaseButton.addActionListener(this);
		releaseButton.setEnabled(UPDATE_ENABLED);
		p.add(releaseButton);
		c.add(p);

		// Because the dialog is modal, setVisible(true) blocks until it is closed, so the
		// constructor returns only then.
		setSize(430, 210);
		UIUtils.centerWindow(this);
		setModal(true);
		setVisible(true);
	}

	/**
	 * Keeps the versions of the selected bot id in deploy order and preselects the highest by
	 * Maven version comparison: 1.9, 1.10, 1.2 selects 1.10, since parts compare as numbers, not
	 * text.
	 */
	private void listVersions() {
		String[] list = new String[0];
		DefaultArtifactVersion selectedItem = null;
		if (listDeploys.size() > 0) {
			List<String> temp = new ArrayList<>();
			for (Deploy deploy : listDeploys) {
				if (deploy.getBotId().equals(botIdList.getSelectedItem())) {
					temp.add(deploy.getVersion());
					DefaultArtifactVersion version = new DefaultArtifactVersion(deploy.getVersion());
					if (selectedItem == null) {
						selectedItem = version;
					}
					if (version.compareTo(selectedItem) > 0) {
						selectedItem = version;
					}
				}
			}
			list = new String[temp.size()];
			temp.toArray(list);
		}
		// Created on the first call; later calls refill the same combo so its listener and place
		// in the layout are kept.
		if (versionList == null) {
			versionList = new JComboBox<>(list);
		} else {
			versionList.removeAllItems();
			for (String s : list) {
				versionList.addItem(s);
			}

		}
		// String.valueOf gives back the version text as parsed, so it matches an entry in the
		// combo.
		if (selectedItem != null) {
			versionList.setSelectedItem(String.valueOf(selectedItem));
		}
		
		if (UPDATE_ENABLED) {
			UPDATE_ENABLED = (list.length > 0);
		}
		versionList.setEnabled(UPDATE_ENABLED);
		
		// Null during the call from loadGUI, which runs before the button is built.
		if (releaseButton != null) {
			releaseButton.setEnabled(UPDATE_ENABLED);
		}
	}

	private void release() {
		if (botIdList.getSelectedItem().equals("") || versionList.equals("")) {
			JOptionPane.showMessageDialog(
					this,
					"Can't execute release without select the bot id and version.",
					"Release Error",
					JOptionPane.INFORMATION_MESSAGE
				);
		} else {
			enableComponents(false);
			// The CLI call runs off the event thread so the dialog keeps painting the loading
			// panel; results return through invokeLater.
			new Thread(() -> {
				String ret = CLIControler.release((String)botIdList.getSelectedItem(), (String)versionList.getSelectedItem());
				SwingUtilities.invokeLater(() -> {
					// Success is judged only by whether the returned text contains "error",
					// ignoring case; on success the dialog closes, otherwise the controls come
					// back for another try.
					JOptionPane.showMessageDialog(this, ret, "Release "+(ret.toLowerCase().contains("error")?"Error":"Success"), JOptionPane.INFORMATION_MESSAGE);
					enableComponents(true);
					if (!ret.toLowerCase().contains("error")) {
						dispose();
					}
				});
			}).start();
		}
	}
	
	private void enableComponents(boolean enabled) {
		loadIconPanel.setVisible(!enabled);
		versionList.setEnabled(enabled);
		releaseButton.setEnabled(enabled);
		botIdList.setEnabled(enabled);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are compared by identity against the two components this class listens to.
		if (botIdList == e.getSource()) {
			listVersions();
		} else if (releaseButton == e.getSource()) {
			release();
		}
	}

}
