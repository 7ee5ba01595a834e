/*
 * Starts the host in a JVM of its own from target/felix.jar, auto-deploying target/bundle on a
 * free port. The test then checks that SHELL b:14 ends the host: the process must exit with 0
 * within 30 seconds. Before that it waits for the port to accept and logs in with
 * RemoteAccessIT.LOGIN, retrying until an answer comes. destroyForcibly in finally keeps a host
 * that did not end from outliving the test.
 */
package com.zennotec.cp.impl.sys.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.stubs.Client;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SHELL 14 in a host process of its own, started as the README starts it.
 */
public class ShutdownIT {

	@Test
	public void shutdownEndsTheHost() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drm.port=" + port,
				"-Dgosh.args=--nointeractive", "-Dfelix.auto.deploy.action=install,start", "-Dfelix.auto.deploy.dir=target/bundle",
				"-Dorg.osgi.framework.storage=target/it-shutdown-cache", "-Dorg.osgi.framework.storage.clean=onFirstInit",
				"-jar", "target/felix.jar").redirectErrorStream(true).redirectOutput(new File("target/it-shutdown.log")).start();
		try {
			Client client = null;
			for (int i = 0; client == null; i++) {
				try {
					client = new Client("127.0.0.1", port);
				} catch (java.net.ConnectException e) {
					// At most 300 refused connects, 100 ms apart, about 30 seconds.
					assertTrue(i < 300);
					Thread.sleep(100);
				}
			}
			client.setTimeout(10000);
			while (RemoteAccessIT.ask(client, RemoteAccessIT.LOGIN).isEmpty()) {
				Thread.sleep(100);
			}
			// Sent without reading an answer; only the host's exit is checked.
			client.send("SHELL b:14");
			assertTrue(host.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, host.exitValue());
		} finally {
			host.destroyForcibly();
		}
	}
}
