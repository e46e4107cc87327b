/*
 * Loads and creates bot projects described by .botproj JSON files. load first makes the project
 * current in PropertiesController, which moves it to the front of the recent list and saves. It
 * then reads the .botproj with Gson, resolves the source and resource directories against the
 * folder holding that file, and passes them with the remembered source file to the listener.
 * create writes a new .botproj into the project folder. Each directory inside that folder is
 * stored as a path relative to it; any other directory is stored as given.
 */
package dev.pelderex.botstudio.controller;

import com.google.gson.Gson;

import dev.pelderex.botstudio.model.BotProject;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.ui.LoadProjectListener;
import dev.pelderex.botstudio.util.file.BotprojUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ProjectController {
	private static ProjectController instance = new ProjectController();
	public static ProjectController gi() {
		return instance;
	}
	private ProjectController() {

	}

	public void load(Project project, LoadProjectListener listener)  {

		try {
			PropertiesController.gi().setCurrentProject(project);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Read back because setCurrentProject may keep the stored entry with the same project file
		// instead of the argument, along with that entry's remembered source file.
		project = PropertiesController.gi().getCurrentProject();
		String json = null;
		File file = BotprojUtil.findBotProjFile(project.getProjectFile());
		try {
			json = FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e1) {
			// Nothing is loaded from a .botproj that cannot be read.
			e1.printStackTrace();
			return;
		}
		BotProject proj = new Gson().fromJson(json, BotProject.class);
		// The folder holding the .botproj is the base that relative directory paths are appended
		// to.
		String basePath = file.getParentFile().getPath();
		
		File srcDir = new File(proj.getSourceDirPath());
		// A stored path is used as is only when it exists and is not marked relative; otherwise it
		// is appended to the base, e.g. base /home/u/bot with "/src/" gives /home/u/bot/src/.
		if(!srcDir.exists() || proj.isSourceDirRelative() ) {
			srcDir = new File(basePath +  proj.getSourceDirPath());
		}
		
		File resDir = new File(proj.getResourceDirPath());
		if(!resDir.exists() || proj.isResourceDirRelative()  ) {
			resDir = new File(basePath +  proj.getResourceDirPath());
		}
		// The listener is not called when the .botproj cannot be read.
		listener.projectLoaded(srcDir, resDir,project.getCurrentSourceFile());
	}
	
	public void create(String projectName, File dirSource, File dirResource,File dirProject)  {
		BotProject proj = new BotProject(); 
		proj.setName(projectName);
	
		// For an existing directory /p/res inside /p, the URI relativization gives "res/" and
		// "/res/" is stored, which load later appends to the .botproj folder.
		if(!dirResource.toPath().startsWith(dirProject.toPath())) {
			proj.setResourceDirPath(dirResource.getPath());
			proj.setResourceDirRelative(false);
		}
		else {
			proj.setResourceDirPath("/"+dirProject.toURI().relativize(dirResource.toURI()).getPath());	
		}
		
		if(!dirSource.toPath().startsWith(dirProject.toPath())) {
			proj.setSourceDirPath(dirSource.getPath());
			proj.setSourceDirRelative(false);
		}
		else {
			proj.setSourceDirPath("/"+dirProject.toURI().relativize(dirSource.toURI()).getPath());	
		}
		
		String json = new Gson().toJson(proj);
		try {
			// The file is named after the project; a write failure is only printed, and the caller
			// gets no signal.
			FileUtils.write (new File(dirProject.getAbsolutePath() + "/" + proj.getName() + ".botproj" ), json,  "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
