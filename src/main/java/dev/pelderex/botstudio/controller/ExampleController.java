/*
 * Fills an Examples menu from the folder tree under FileController.exampleFolder. searchDir turns
 * each subfolder into a submenu. Folders that hold a bot project file become items that load that
 * project, and folders without one are searched again as nested submenus. A submenu is attached
 * only when it, or a submenu nested in it, holds a project. The menu gets a separator, a link item
 * and a place on the menu bar only when at least one submenu was attached.
 */
package dev.pelderex.botstudio.controller;

import com.google.gson.Gson;

import dev.pelderex.botstudio.model.BotProject;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.ui.LoadProjectListener;
import dev.pelderex.botstudio.ui.OpenUrlAction;
import dev.pelderex.botstudio.util.file.BotprojUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.apache.commons.io.FileUtils;

public class ExampleController {

	public static void addMenuExamples(JMenuBar menuBar, JMenu menuExample, LoadProjectListener listener) {
		try {
			File f = FileController.exampleFolder;
			// exampleFolder stays null until FileController.loadResources has run, and also when
			// no examples folder was found; in either case the bar is left unchanged.
			if (f != null && f.exists()) {
				boolean hasExamples = searchDir(f, menuExample, listener);
				/* Add repository hyper link */
				if (hasExamples) {
					menuExample.addSeparator();
					menuExample.add(OpenUrlAction.createHyperLinkMenu("https://repository.example",
							"More Examples...", "CLICK_MENU_EXAMPLES_REPOSITORY"));
					menuBar.add(menuExample);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean searchDir(File f, JMenu menuExample, LoadProjectListener listener) throws IOException {
		boolean ret = false;
		File[] foldersSubMenu = f.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		for (File folderSubMenu : foldersSubMenu) {
			boolean hasExamples = false;
			JMenu subMenu = new JMenu(folderSubMenu.getName());
			FileFilter projectFolderFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory() && BotprojUtil.findBotProjFile(file) != null) {
						return true;
					}
					return false;

				}
			};
			FileFilter subMenuFolderFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory() && BotprojUtil.findBotProjFile(file) == null) {
						return true;
					}
					return false;

				}
			};
			File[] subMenusFolders = folderSubMenu.listFiles(subMenuFolderFilter);
			/* Case have subMenus */
			if (subMenusFolders.length > 0) {
				// A folder without a project file is searched as its own submenu, at any depth.
				hasExamples = searchDir(folderSubMenu, subMenu, listener);
			}
			File[] projFolders = folderSubMenu.listFiles(projectFolderFilter);
			/* Case have projects */
			if (projFolders.length > 0) {
				/* Get bot proj from project folder */
				for (File projFolder : projFolders) {
					File botprojFile = BotprojUtil.findBotProjFile(projFolder);
					String basePath = botprojFile.getParentFile().getPath();
					// Each project file is read and parsed with Gson while the menu is built, not
					// when its item is clicked.
					String json = FileUtils.readFileToString(botprojFile, "UTF-8");
					BotProject proj = new Gson().fromJson(json, BotProject.class);
					JMenuItem menuItemTemp = new JMenuItem(proj.getName());
					menuItemTemp.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							File srcDir = new File(proj.getSourceDirPath());
							// A path that does not exist as given, or one marked relative, is
							// appended to the project folder path; for example, base "/ex/hello"
							// and "/src" give "/ex/hello/src".
							if (!srcDir.exists() || proj.isSourceDirRelative()) {
								srcDir = new File(basePath + proj.getSourceDirPath());
							}
							ProjectController.gi().load(new Project(proj.getName(), botprojFile.getParentFile(), srcDir),
									listener);
							try {
								UserAnalyticsController.gi().logEvent("CLICK_MENU_EXAMPLES_ITEM", "STUDIO", "PROJECT NAME", proj.getName().toUpperCase());
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					});
					subMenu.add(menuItemTemp);
				}
				hasExamples = true;
			}

			/* add menu to main menu */
			if (hasExamples) {
				menuExample.add(subMenu);
				ret = true;
			}
		}
		return ret;
	}
}
