/*
 * Stand-in for a panel application: its type and id (an AppInfo), its configuration tree, and
 * as its running state a copy of that configuration. A tree names a node: tree[0] is the root,
 * whatever its name, each later element the child of that name; a missing node is an exception.
 */
package com.zennotec.cp.stubs;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Arrays;

public class Application extends AppInfo implements CPConfigurable, CPState {

	private ConfigNode root = null;

	public Application(String type, int id, ConfigNode root) {
		super(type, id);
		this.root = root;
	}

	public String getType() {
		return getApplicationType();
	}

	public synchronized ConfigNode getConfig() {
		return root;
	}

	public synchronized void setConfig(ConfigNode root) {
		this.root = root;
		changed();
	}

	public synchronized Object getProperty(String[] tree, String key) {
		return node(tree).getProperty(key);
	}

	public synchronized void setProperty(String[] tree, String key, Object value) {
		node(tree).setProperty(key, value);
		changed();
	}

	public synchronized void insertNode(String[] tree, ConfigNode child, int position) {
		node(tree).getChildren().insertElementAt(child, position);
		changed();
	}

	public synchronized void setNode(String[] tree, ConfigNode node) {
		if (tree.length <= 1) {
			root = node;
		} else {
			ConfigNode parent = node(Arrays.copyOf(tree, tree.length - 1));
			parent.getChildren().setElementAt(node, parent.getChildren().indexOf(node(tree)));
		}
		changed();
	}

	public synchronized void deleteNode(String[] tree) {
		node(Arrays.copyOf(tree, tree.length - 1)).getChildren().removeElement(node(tree));
		changed();
	}

	public synchronized StateNode getState() {
		return new StateNode(root);
	}

	/**
	 * Called after each change of the configuration.
	 */
	protected void changed() {
	}

	private ConfigNode node(String[] tree) {
		ConfigNode node = root;
		for (int i = 1; i < tree.length; i++) {
			node = node.getChild(tree[i]);
			if (node == null) {
				throw new IllegalArgumentException("Node " + tree[i] + " is not found!");
			}
		}
		return node;
	}
}
