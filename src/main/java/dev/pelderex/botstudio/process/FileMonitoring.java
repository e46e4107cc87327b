package dev.pelderex.botstudio.process;

import java.io.File;

/**
 * Tells whether the open file was changed on disk by another program since the last checkpoint.
 */
public class FileMonitoring {

	private File file;
	private long lastModified;

	public void setFile(File file) {
		this.file = file;
		checkpoint();
	}

	/**
	 * Marks the file's current state on disk as seen.
	 */
	public void checkpoint() {
		if (file != null) {
			lastModified = file.lastModified();
		}
	}

	public boolean hasChangedFromAnotherSource() {
		return file != null && file.lastModified() != lastModified;
	}
}
