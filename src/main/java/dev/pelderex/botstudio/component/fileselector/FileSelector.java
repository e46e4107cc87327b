/*
 * Shows a directory as a lazily filled JTree inside a scroll pane. The constructor lists the root
 * folder two levels deep through createChildren. Each created node goes into mapNodes under the
 * comma-joined name path that getPath builds. Before a node expands, treeWillExpand looks it up by
 * the same key and, unless it is marked loaded, relists its contents two levels deep and notifies
 * the model. Double-clicks reach a FileSelectorListener through TreeListener once
 * addFileSelectorListener is called.
 */
package dev.pelderex.botstudio.component.fileselector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

public class FileSelector extends JPanel implements TreeWillExpandListener {

	private DefaultMutableTreeNode root;
	private DefaultTreeModel treeModel;
	private JTree tree;
	private File fileRoot;

	/**
	 * Keys are node names joined by commas from the root, e.g. "proj,src,Main.java", as getPath
	 * builds them.
	 */
	private Map<String, DefaultMutableTreeNode> mapNodes;
	private FileSelectorListener listener;

	public FileSelector(String path) {
		this.fileRoot = new File(path);
		mapNodes = new HashMap<>();
		init();
	}

	/**
	 * Each call adds another TreeListener to the tree, while the listener field keeps only the
	 * latest listener.
	 */
	public void addFileSelectorListener(FileSelectorListener listener) {
		this.listener = listener;
		tree.addMouseListener(new TreeListener(tree, listener));
	}

	public void init() {
		this.root = new DefaultMutableTreeNode(new FileNode(fileRoot, true));
		treeModel = new DefaultTreeModel(root);
		tree = new JTree(treeModel);
		tree.setShowsRootHandles(true);
		tree.addTreeWillExpandListener(this);
		JScrollPane scrollPane = new JScrollPane(tree);
		createChildren(fileRoot, root, 0);
		setLayout(new BorderLayout());
		scrollPane.setPreferredSize(new Dimension(300, scrollPane.getMinimumSize().height));
		add(scrollPane, BorderLayout.CENTER);
	}

	private void createChildren(File fileRoot, DefaultMutableTreeNode node, int depth) {
		// Depth 0 lists the given folder and depth 1 lists its subfolders, so each call builds two
		// levels below the node.
		if (depth > 1) {
			return;
		}
		File[] files = fileRoot.listFiles();
		// listFiles gives null for a plain file or on an I/O error, and the node then stays
		// without children.
		if (files == null)
			return;
		for (File file : files) {
			// This holds only for a negative depth, and calls here pass 0 or 1, so every child is
			// stored as not loaded and each expansion relists it.
			boolean loaded = depth + 1 < 1;
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new FileNode(file, loaded));
			node.add(childNode);
			String path = getPath(childNode, "");
			// A relisted folder puts its new children under the same keys, replacing the earlier
			// nodes in the map.
			mapNodes.put(path, childNode);
			if (file.isDirectory())
				createChildren(file, childNode, depth + 1);
		}
	}

	private String getPath(DefaultMutableTreeNode node, String ret) {
		if (node == null)
			return "";
		ret += getPath((DefaultMutableTreeNode) node.getParent(), ret);
		if (node.getParent() != null)
			ret += ",";
		ret += ((FileNode) node.getUserObject()).toString();
		return ret.trim();
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
		// The key is built from the expanding node as createChildren built it, e.g. "proj,src,Main.java".
		String index = getPath((DefaultMutableTreeNode) e.getPath().getLastPathComponent(), "");
		DefaultMutableTreeNode node = mapNodes.get(index);
		if (node != null) {
			FileNode fileNode = (FileNode) node.getUserObject();
			if (!fileNode.isLoaded()) {
				node.removeAllChildren();
				createChildren(fileNode.getFile(), node, 0);
				treeModel.nodeStructureChanged(node);
				tree.validate();
			}
		}
	}
}
