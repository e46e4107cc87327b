package dev.pelderex.botstudio.model;

import java.io.File;

/**
 * An entry of the recent projects: projectFile is the folder holding the .botproj file.
 */
public class Project {

	private String name;
	private File projectFile;
	private File currentSourceFile;

	public Project(String name, File projectFile, File currentSourceFile) {
		this.name = name;
		this.projectFile = projectFile;
		this.currentSourceFile = currentSourceFile;
	}

	public String getName() {
		return name;
	}

	public File getProjectFile() {
		return projectFile;
	}

	public File getCurrentSourceFile() {
		return currentSourceFile;
	}

	public void setCurrentSourceFile(File currentSourceFile) {
		this.currentSourceFile = currentSourceFile;
	}
}
