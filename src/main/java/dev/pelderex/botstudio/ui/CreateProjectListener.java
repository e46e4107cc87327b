package dev.pelderex.botstudio.ui;

import java.io.File;

/**
 * Told when a new project has been written, with its source and resource folders.
 */
public interface CreateProjectListener {

	void projectCreated(File source, File resourceDir);
}
