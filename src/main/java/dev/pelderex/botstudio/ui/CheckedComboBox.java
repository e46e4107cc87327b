package dev.pelderex.botstudio.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box whose entries are check boxes. A click on an entry toggles it and keeps the popup
 * open; the box shows the checked entries joined by the separator. At most max entries can be
 * checked.
 */
public class CheckedComboBox<E extends CheckableItem> extends JComboBox<E> {

	private final int max;
	private final String separator;
	/**
	 * Set by a click on an entry so that the popup closing that follows the click is skipped.
	 */
	private boolean keepOpen;

	public CheckedComboBox(int max, String separator, E[] items) {
		super(items);
		this.max = max;
		this.separator = separator;
		setRenderer(new CheckBoxRenderer());
		addActionListener(e -> {
			// Only a mouse pick in the popup toggles.
			if (EventQueue.getCurrentEvent() instanceof MouseEvent && isPopupVisible()) {
				toggle(getSelectedIndex());
				keepOpen = true;
			}
		});
	}

	private void toggle(int index) {
		if (index < 0)
			return;
		E item = getItemAt(index);
		if (!item.isSelected() && getAllSelectedItems().size() >= max) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		item.setSelected(!item.isSelected());
		// Reselecting fires the model events that repaint the list and the box.
		setSelectedIndex(-1);
		setSelectedItem(item);
	}

	@Override
	public void setPopupVisible(boolean visible) {
		if (keepOpen)
			keepOpen = false;
		else
			super.setPopupVisible(visible);
	}

	public List<E> getAllSelectedItems() {
		List<E> list = new ArrayList<>();
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemAt(i).isSelected())
				list.add(getItemAt(i));
		}
		return list;
	}

	private class CheckBoxRenderer implements ListCellRenderer<E> {
		private final JLabel label = new JLabel();
		private final JCheckBox check = new JCheckBox();

		@Override
		public Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
			// Index -1 is the box itself: it shows the checked names.
			if (index < 0) {
				label.setText(getAllSelectedItems().stream().map(Object::toString).collect(Collectors.joining(separator)));
				return label;
			}
			check.setText(value.toString());
			check.setSelected(value.isSelected());
			check.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			check.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			return check;
		}
	}
}
