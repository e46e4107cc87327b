package dev.pelderex.botstudio.util.file;

import java.io.File;

public class BotprojUtil {

	/**
	 * Returns the .botproj file directly inside the folder, or null when there is none.
	 */
	public static File findBotProjFile(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".botproj"));
		return files != null && files.length > 0 ? files[0] : null;
	}
}
