/*
 * Stand-in for the panel platform's configurable: a configuration tree. A tree names a node:
 * tree[0] is the root, whatever its name, each later element the child of that name.
 */
package com.zennotec.cp.sys.config;

public interface CPConfigurable {

	public String getType();

	public ConfigNode getConfig();

	public void setConfig(ConfigNode root);

	public Object getProperty(String[] tree, String key);

	public void setProperty(String[] tree, String key, Object value);

	public void insertNode(String[] tree, ConfigNode child, int position);

	public void setNode(String[] tree, ConfigNode node);

	public void deleteNode(String[] tree);
}
