/*
 * Stand-in for the panel platform's state node: a node of an application's running state.
 */
package com.zennotec.cp.sys.config;

public class StateNode extends ConfigNode {

	/**
	 * Copies the node and all below it.
	 */
	public StateNode(ConfigNode node) {
		super(node.getName());
		getProperties().putAll(node.getProperties());
		for (int i = 0; i < node.getChildren().size(); i++) {
			getChildren().addElement(new StateNode((ConfigNode) node.getChildren().elementAt(i)));
		}
	}
}
