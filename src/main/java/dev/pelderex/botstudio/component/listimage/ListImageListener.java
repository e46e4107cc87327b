/*
 * Receives the item of a clicked ListImage row; package-private.
 */
package dev.pelderex.botstudio.component.listimage;

interface ListImageListener {
	
	void itemClicked(ListImageItem item);

}
