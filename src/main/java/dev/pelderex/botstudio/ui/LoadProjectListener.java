package dev.pelderex.botstudio.ui;

import java.io.File;

/**
 * Told when a project has been read from its .botproj file, with the folders it names and the
 * source file to open.
 */
public interface LoadProjectListener {

	void projectLoaded(File sourceDir, File resourceDir, File currentSourceFile);
}
