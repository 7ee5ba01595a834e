/*
 * Stand-in for the ProSyst pluggable console commands: a service that runs a named command and
 * prints its result.
 */
package com.prosyst.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

	public void executeCommand(String command, String[] args, PrintStream out);
}
