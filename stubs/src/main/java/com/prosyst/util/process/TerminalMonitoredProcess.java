/*
 * Stand-in for the ProSyst monitored process: runs a command, its output on the host's console.
 */
package com.prosyst.util.process;

import java.io.IOException;

public class TerminalMonitoredProcess {

	private Process process = null;

	/**
	 * @param args the command and its arguments
	 * @param period not used by this stand-in
	 * @param printOutput whether the command's output goes to the host's console or is dropped
	 * @param owner not used by this stand-in
	 */
	public TerminalMonitoredProcess(String[] args, long period, boolean printOutput, Object owner) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true);
		builder.redirectOutput(printOutput ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD);
		process = builder.start();
	}

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}
}
