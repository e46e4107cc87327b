/*
 * Locates the configuration file and the examples, tesseract and conf folders near the running
 * code and keeps them in static fields. loadResources must run before these fields are read, and
 * each field stays null when none of its candidate names matches.
 */
package dev.pelderex.botstudio.controller;

import dev.pelderex.botstudio.App;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class FileController {

	private static String path;
	public static File confFile;
	public static File confFolder;
	public static File exampleFolder;
	public static File tesseractFolder;

	public static void loadResources() throws URISyntaxException {
		URI uri = App.class.getProtectionDomain().getCodeSource().getLocation().toURI();
		File jar = new File(uri);
		// When the code runs from a jar, the base is the jar's folder; when it runs from a class
		// directory, the base is that directory.
		path = jar.isFile() ? jar.getParent() : jar.getPath();
		confFile = getFile("config.properties", "conf.bcf", "conf/conf.bcf");
		exampleFolder = getFolder("examples");
		tesseractFolder = getFolder("tesseract", "lib/tesseract");

		confFolder = getFolder("conf");
	}

	public static String getDefaultFileChooserFolder() {
		String path;
		try {
			path = PropertiesController.gi().getCurrentProject().getProjectFile().getAbsolutePath();
		} catch (Exception e2) {
			path = System.getProperty("user.dir");
		}
		return path;
	}

	private static File getFile(String... files) {
		return getFile(true, files);
	}

	private static File getFolder(String... files) {
		return getFile(false, files);
	}

	/**
	 * Tries every name in the base folder, then one level up, then two levels up, and returns the
	 * first that exists as the wanted kind, file or folder. So conf.bcf one level up wins over
	 * config.properties two levels up.
	 */
	private static File getFile(boolean isfile, String... files) {
		for (String file : files) {
			File f = new File(path, file);
			if (f.exists() && f.isFile() == isfile) {
				return f;
			}
		}
		for (String file : files) {
			File f = new File(path, "../" + file);
			if (f.exists() && f.isFile() == isfile) {
				return f;
			}
		}
		for (String file : files) {
			File f = new File(path, "../../" + file);
			if (f.exists() && f.isFile() == isfile) {
				return f;
			}
		}

		return null;
	}

}
