package dev.pelderex.botstudio.ui;

/**
 * Entry of a CheckedComboBox: the text shown, the value it stands for and whether it is checked.
 */
public class CheckableItem {

	private final String text;
	private final Integer data;
	private boolean selected;

	public CheckableItem(String text, Integer data, boolean selected) {
		this.text = text;
		this.data = data;
		this.selected = selected;
	}

	public Integer getData() {
		return data;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return text;
	}
}
