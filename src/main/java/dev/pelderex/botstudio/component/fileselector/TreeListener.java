package dev.pelderex.botstudio.component.fileselector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;

import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A single click starts a 300 ms timer. A second click switches the flag, so the timer runs the
 * double-click handler instead.
 */
public class TreeListener extends MouseAdapter {

	private JTree tree;
	private boolean singleClick = true;
	private int doubleClickDelay = 300;
	private Timer timer;
	private FileSelectorListener listener;

	public TreeListener(JTree tree, FileSelectorListener listener) {
		this.tree = tree;
		this.listener = listener;

		// Timer's update action
		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				timer.stop();
				if (singleClick) {
					singleClickHandler(e);
				} else {
					try {
						doubleClickHandler(e);
					} catch (ParseException e1) {

					}
				}
			}
		};

		// Timer setup
		timer = new Timer(doubleClickDelay, actionListener);
		// Fires once per single click, then decides using the flag as it is at that moment.
		timer.setRepeats(false);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 1) {
			singleClick = true;
			timer.start();
		} else {
			// The timer started by the first click does the work; when it already fired (a second
			// click after 300 ms), it is started again (start does nothing while it runs).
			singleClick = false;
			timer.start();
		}
	}

	/**
	 * Handler for the single click
	 */
	private void singleClickHandler(ActionEvent e) {
	}

	/**
	 * Handler for the double click
	 */
	private void doubleClickHandler(ActionEvent e) throws ParseException {
		// Uses the current selection, not the clicked position, and does nothing when no node is
		// selected.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node == null)
			return;
		FileNode nodeInfo = (FileNode) node.getUserObject();
		this.listener.fileSelected(nodeInfo.getFile());
	}
}
