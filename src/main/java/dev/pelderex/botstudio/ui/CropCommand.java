package dev.pelderex.botstudio.ui;

/**
 * Result of ModalCrop: the crop name, the optional URL, the action and the search mode (an
 * Instruction.Type name).
 */
public class CropCommand {

	public String text;
	public String url;
	public ModalCrop.CropActions action;
	public String mode;

	public CropCommand(String text, String url, ModalCrop.CropActions action, String mode) {
		this.text = text;
		this.url = url;
		this.action = action;
		this.mode = mode;
	}
}
