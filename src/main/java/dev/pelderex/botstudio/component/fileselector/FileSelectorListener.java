/*
 * Callback receiving the File that TreeListener reports on a double-click.
 */
package dev.pelderex.botstudio.component.fileselector;

import java.io.File;

public interface FileSelectorListener {

	public void fileSelected(File file);

}
