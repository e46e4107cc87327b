package dev.pelderex.botstudio.model;

/**
 * The .botproj file, read and written with Gson. Relative paths begin with "/" and are joined to
 * the .botproj folder.
 */
public class BotProject {

	private String name;
	private String sourceDirPath;
	private String resourceDirPath;
	private boolean sourceDirRelative = true;
	private boolean resourceDirRelative = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceDirPath() {
		return sourceDirPath;
	}

	public void setSourceDirPath(String sourceDirPath) {
		this.sourceDirPath = sourceDirPath;
	}

	public String getResourceDirPath() {
		return resourceDirPath;
	}

	public void setResourceDirPath(String resourceDirPath) {
		this.resourceDirPath = resourceDirPath;
	}

	public boolean isSourceDirRelative() {
		return sourceDirRelative;
	}

	public void setSourceDirRelative(boolean sourceDirRelative) {
		this.sourceDirRelative = sourceDirRelative;
	}

	public boolean isResourceDirRelative() {
		return resourceDirRelative;
	}

	public void setResourceDirRelative(boolean resourceDirRelative) {
		this.resourceDirRelative = resourceDirRelative;
	}
}
