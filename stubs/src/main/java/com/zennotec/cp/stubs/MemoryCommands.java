/*
 * Stand-in for the panel's mgui console commands: mem prints the JVM's memory figures.
 */
package com.zennotec.cp.stubs;

import com.prosyst.util.pcommands.PluggableCommands;

import java.io.PrintStream;

public class MemoryCommands implements PluggableCommands {

	public void executeCommand(String command, String[] args, PrintStream out) {
		if (!"mem".equals(command)) {
			out.println("Unknown command " + command);
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		out.println("total: " + runtime.totalMemory());
		out.println("free: " + runtime.freeMemory());
		out.println("max: " + runtime.maxMemory());
	}
}
