/*
 * Stand-in for the panel platform's running state of an application.
 */
package com.zennotec.cp.sys.config;

public interface CPState {

	public StateNode getState();
}
