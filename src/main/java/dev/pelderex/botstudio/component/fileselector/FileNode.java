/*
 * Tree node payload pairing a File with a flag for whether its children are listed; toString shows
 * the file name.
 */
package dev.pelderex.botstudio.component.fileselector;

import java.io.File;

public class FileNode {

	private File file;
	private boolean loaded;

	public FileNode(File file, boolean loaded) {
		this.file = file;
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String toString() {
		return file.getName();
	}

	public File getFile() {
		return file;
	}
}
