/*
 * Displays a vertical, scrollable list of rows, each with an icon and a label from a
 * ListImageItem, and reports the item of a clicked row to a single ListImageListener. Items live
 * in items. refresh rebuilds every row panel from that list and fills itemPanels in the same
 * order, so a panel's index in itemPanels is its item's index. Clicks arrive on the row panels,
 * which this class listens to itself, and getClickedItem maps the clicked panel back to its item
 * through that shared index.
 */
package dev.pelderex.botstudio.component.listimage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ListImage extends JPanel implements MouseListener {

	private List<ListImageItem> items;
	private int width;
	private int height;
	private ListImageListener listener;
	private List<JPanel> itemPanels;

	JPanel mainPanel;

	/**
	 * width and height size the scroll pane; each row is 20 pixels narrower than width and 30
	 * pixels high.
	 */
	public ListImage(int width, int height) {
		this.width = width;
		this.height = height;
		items = new ArrayList<>();
		itemPanels = new ArrayList<>();
		loadGUI();
	}

	/**
	 * Each add rebuilds all rows, so adding n items one at a time builds n(n+1)/2 panels; the
	 * demo's 30 adds build 465.
	 */
	public void add(ListImageItem item) {
		items.add(item);
		refresh();
	}

	public void addListener(ListImageListener listener) {
		this.listener = listener;
	}

	private void loadGUI() {
		setLayout(new FlowLayout());
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		JScrollPane scroll = new JScrollPane(mainPanel);
		scroll.setPreferredSize(new Dimension(width, height));
		add(scroll);
	}
	
	public void clear() {
		items.clear();
		itemPanels.clear();
		refresh();
	}
	
	private void refresh() {
		mainPanel.removeAll();		
		// itemPanels is emptied before rebuilding so it stays index-aligned with items.
		itemPanels.clear();
		Dimension dim = new Dimension(width - 20, 30);
		FlowLayout l = new FlowLayout(FlowLayout.LEFT);
		for (ListImageItem item : items) {
			JPanel tempPanel = new JPanel(l);
			tempPanel.setBackground(Color.white);
			tempPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			tempPanel.setPreferredSize(dim);
			tempPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
			tempPanel.addMouseListener(this);
			JLabel tempLabelIcon = new JLabel();
			tempLabelIcon.setIcon(new ImageIcon(item.getImage()));
			JLabel tempLabelText = new JLabel(item.getLabel());
			tempPanel.add(tempLabelIcon);
			tempPanel.add(tempLabelText);
			mainPanel.add(tempPanel);
			itemPanels.add(tempPanel);
		}
		// validate lays out this panel and the rebuilt mainPanel after removeAll and the adds, and
		// repaint redraws them.
		validate();
		repaint();
	}

	/**
	 * Demo that shows thirty rows from fixed image paths and prints each clicked item.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setLayout(new BorderLayout());
		ListImage listImage = new ListImage(300, 500);
		for (int i = 0; i < 10; i++) {
			listImage.add(new ListImageItem("teste", new File("C:\\Users\\user\\Desktop\\teste_rpa\\code.png")));
			listImage.add(new ListImageItem("java", new File("C:\\Users\\user\\Desktop\\teste_rpa\\java.png")));
			listImage.add(new ListImageItem("dsadsa", new File("C:\\Users\\user\\Desktop\\teste_rpa\\dsadsa.png")));
		}
		f.add(listImage, BorderLayout.WEST);
		f.setSize(800, 600);
		f.setVisible(true);

		ListImageListener l = new ListImageListener() {

			@Override
			public void itemClicked(ListImageItem item) {
				System.out.println("item:" + item);
			}

		};
		listImage.addListener(l);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * The comparison is by identity. The method returns null when the panel is not a current row,
	 * and the listener then receives null.
	 */
	private ListImageItem getClickedItem(JPanel p) {
		for (int i = 0; i < itemPanels.size(); i++) {
			if (p == itemPanels.get(i))
				return items.get(i);
		}
		return null;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (listener != null) {
			// The source is a row panel, because this class registers itself as a mouse listener
			// only on the panels built in refresh.
			listener.itemClicked(getClickedItem((JPanel) e.getSource()));
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}
}
