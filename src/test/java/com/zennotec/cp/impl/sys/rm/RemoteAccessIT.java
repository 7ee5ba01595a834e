/*
 * Runs the built bundles in an embedded Felix, once for all tests, and drives the remote access
 * bundle over a socket as a client would. startHost picks a free loopback port and passes it and a
 * temporary storage folder through framework properties. It then installs and starts every bundle
 * in target/bundle except gogo and starts the framework. Each test sends requests whose answer is
 * the frames read until one with an empty type. Error answers carry codes checked throughout: 101
 * for a connection not logged in, 102 for bad arguments, 103 for unsupported requests and 104 for
 * failed actions. All tests share one host, so state one leaves, such as applications or the
 * settings password, is seen by later ones.
 */
package com.zennotec.cp.impl.sys.rm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennotec.cp.stubs.Client;
import com.zennotec.cp.stubs.Client.Frame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Felix with EventAdmin, the stand-ins and the built bundle on a free loopback port, driven over
 * the message layer as a control app does.
 */
public class RemoteAccessIT {

	/**
	 * Credentials admin/admin, matching the user and password in the system settings; test 10
	 * reads user admin back.
	 */
	static final String LOGIN = "LOGINX b:1 s:admin s:admin s:1.0";

	static Felix framework;
	static int port;
	static File storage;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed so the message server can bind
		// it through rm.port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		storage = Files.createTempDirectory("cp-storage").toFile();
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", "target/it-felix-cache");
		// Cleared on the first init so each run installs the bundles afresh instead of reusing
		// cached ones.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("rm.port", "" + port);
		config.put("cp.storage", storage.getPath());
		framework = new Felix(config);
		framework.init();
		// started with the framework, so RemoteAccess waits for the framework's STARTED event
		for (File jar : new File("target/bundle").listFiles()) {
			if (!jar.getName().contains("gogo")) {
				framework.getBundleContext().installBundle(jar.toURI().toString()).start();
			}
		}
		framework.start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	static Client connect() throws Exception {
		Client client = new Client("127.0.0.1", port);
		client.setTimeout(10000);
		return client;
	}

	static Client login() throws Exception {
		Client client = connect();
		// Retried because the handlers exist only once RemoteAccess is up; until then LOGINX gets
		// no frames. await allows about ten seconds.
		await(() -> !ask(client, LOGIN).isEmpty());
		return client;
	}

	/** Sends the request and returns its answer's frames. */
	static List<Frame> ask(Client client, String request) throws Exception {
		client.send(request);
		List<Frame> answer = new ArrayList<Frame>();
		// A frame with an empty type ends the answer; the loop collects the frames before it.
		for (Frame frame = client.read(); frame.type.length() > 0; frame = client.read()) {
			answer.add(frame);
		}
		return answer;
	}

	/** The one frame of the answer, as the client prints it. */
	static String answer(Client client, String request) throws Exception {
		List<Frame> answer = ask(client, request);
		// The request is the assertion message, so a failure names it.
		assertEquals(request, 1, answer.size());
		return answer.get(0).toString();
	}

	static DataInputStream data(Client client, String request, String type) throws Exception {
		List<Frame> answer = ask(client, request);
		assertEquals(request, 1, answer.size());
		assertEquals(answer.get(0).toString(), type, answer.get(0).type);
		return answer.get(0).getInput();
	}

	static int error(Client client, String request) throws Exception {
		// The code is the first int of the ERROR payload written by
		// RemoteAccess.sendErrorResponse.
		return data(client, request, "ERROR").readInt();
	}

	static void none(Client client, String request) throws Exception {
		// An empty list prints as [], so this asserts the request got no frame at all.
		assertEquals(request, "[]", ask(client, request).toString());
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// At most 100 tries 100 ms apart, about ten seconds, then one last check that must pass.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static List<String> names(ZipInputStream zip) throws Exception {
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			names.add(entry.getName());
		}
		return names;
	}

	static Object service(String name) throws Exception {
		// the test's class path holds the interfaces too, so the class space is not matched
		BundleContext bc = framework.getBundleContext();
		ServiceReference[] refs = bc.getAllServiceReferences(name, null);
		// First match, or null when no bundle registers the name.
		return refs == null ? null : bc.getService(refs[0]);
	}

	// 1
	@Test
	public void startAndStop() throws Exception {
		Client client = login();
		Bundle rm = null;
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if ("com.zennotec.cp.impl.sys.rm".equals(bundle.getSymbolicName())) {
				rm = bundle;
			}
		}
		rm.stop();
		// With the bundle stopped no handler takes LOGINX, so the answer is empty; its services
		// are gone too.
		none(client, LOGIN);
		assertNull(service("com.zennotec.cp.sys.rm.IPPControl"));
		assertNull(service("com.prosyst.mprm.net.message.CloseListener"));
		rm.start();
		assertNotNull(service("com.zennotec.cp.sys.rm.IPPControl"));
		// The same client logs in again after the restart, so its connection outlives the bundle.
		assertEquals("LOGIN_RESULT 1 00 |.|", answer(client, LOGIN));
	}

	// 2
	@Test
	public void loginLogoutAndClose() throws Exception {
		Client client = login();
		// A wrong password and a wrong user both give ff, while the right pair gives 00.
		assertEquals("LOGIN_RESULT 1 ff |.|", answer(client, "LOGINX b:1 s:admin s:wrong s:1.0"));
		assertEquals("LOGIN_RESULT 1 ff |.|", answer(client, "LOGINX b:1 s:root s:admin s:1.0"));
		// The failed attempts leave the earlier login in force.
		data(client, "CONF b:3", "CONF_ANS");
		// After LOGINX with b:2 the connection is no longer logged in: each of the four request
		// types below gets 101.
		none(client, "LOGINX b:2");
		for (String request : new String[] {"CONF b:3", "SHELL b:4", "KNX b:0", "LOG"}) {
			assertEquals(request, 101, error(client, request));
		}
		Client closing = login();
		// Registers a KNX receiver for this connection, after which the property reads true.
		none(closing, "KNX b:1 s:(groupAddress=1/1/1)");
		assertEquals("true", System.getProperty("com.zennotec.knxsent"));
		closing.close();
		// dropped with its KNX receiver
		await(() -> "false".equals(System.getProperty("com.zennotec.knxsent")));
	}

	// 3
	@Test
	public void settingsFollowSystemSettings() throws Exception {
		Client client = login();
		// Writes password secret into the system settings; the settings event makes RemoteAccess
		// read them again, possibly after the answer, hence await.
		none(client, "CONF b:7 s:CP-SYS-PREFS i:-1 s:sysprefs s:password b:1 s:secret");
		await(() -> "LOGIN_RESULT 1 00 |.|".equals(answer(client, "LOGINX b:1 s:admin s:secret s:1.0")));
		assertEquals("LOGIN_RESULT 1 ff |.|", answer(client, LOGIN));
		// Restores admin so later tests can still log in with LOGIN.
		none(client, "CONF b:7 s:CP-SYS-PREFS i:-1 s:sysprefs s:password b:1 s:admin");
		await(() -> "LOGIN_RESULT 1 00 |.|".equals(answer(client, LOGIN)));
	}

	// 4
	@Test
	public void createAndDestroyApplication() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:created i:1");
		assertTrue(answer(client, "CONF b:3").contains("created"));
		none(client, "CONF b:2 s:created i:1");
		assertTrue(!answer(client, "CONF b:3").contains("created"));
	}

	// 5
	@Test
	public void listApplications() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:listed i:1");
		none(client, "CONF b:1 s:listed i:2");
		DataInputStream in = data(client, "CONF b:3", "CONF_ANS");
		// The list is a count followed by a UTF name and an int id per application.
		int count = in.readInt();
		List<String> apps = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			apps.add(in.readUTF() + "/" + in.readInt());
		}
		// Applications are listed in creation order: listed/2 right after listed/1.
		assertTrue(apps.toString(), apps.indexOf("listed/1") + 1 == apps.indexOf("listed/2"));
		assertTrue(apps.contains("CP-SYS-PREFS/-1"));
		// The filter keeps only listed/2. Its 16 bytes are the count 1, the name listed with its
		// 2-byte length 6, and the id 2.
		assertEquals("CONF_ANS 16 00 00 00 01 00 06 6c 69 73 74 65 64 00 00 00 02 |......listed....|",
				answer(client, "CONF b:4 s:(&(appType=listed)(appId>=2))"));
	}

	// 6
	@Test
	public void setAndGetConfiguration() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:whole i:1");
		none(client, "CONF b:5 s:whole i:1 s:top i:1 s:on b:4 z:true i:1 s:child i:1 s:n b:3 l:7 i:0");
		// b:6 returns the tree written with b:5, field by field in the same encoding.
		assertEquals("CONF_ANS 46 00 03 74 6f 70 00 00 00 01 00 02 6f 6e 04 01 00 00 00 01 00 05 63 68 69 6c 64 "
				+ "00 00 00 01 00 01 6e 03 00 00 00 00 00 00 00 07 00 00 00 00 |..top......on........child......n.............|",
				answer(client, "CONF b:6 s:whole i:1"));
	}

	// 7
	@Test
	public void setAndGetProperty() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:prop i:1");
		none(client, "CONF b:7 s:prop i:1 s:prop s:level b:2 i:5");
		// The answer is the type byte 02 followed by the int 5, as written with b:2 i:5.
		assertEquals("CONF_ANS 5 02 00 00 00 05 |.....|", answer(client, "CONF b:8 s:prop i:1 s:prop s:level"));
	}

	// 8
	@Test
	public void insertSetAndDeleteNode() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:nodes i:1");
		none(client, "CONF b:18 s:nodes i:1 s:nodes i:0 s:room i:1 s:size b:2 i:4 i:0");
		none(client, "CONF b:18 s:nodes i:1 s:nodes i:0 s:hall i:0 i:0");
		String nodes = answer(client, "CONF b:6 s:nodes i:1");
		// hall was inserted after room, yet comes before it.
		assertTrue(nodes, nodes.indexOf("hall") < nodes.indexOf("room"));
		assertEquals("CONF_ANS 5 02 00 00 00 04 |.....|", answer(client, "CONF b:8 s:nodes i:1 s:nodes.room s:size"));
		// b:19 replaces the node's content, so size reads 9 afterwards.
		none(client, "CONF b:19 s:nodes i:1 s:nodes.room s:room i:1 s:size b:2 i:9 i:0");
		assertEquals("CONF_ANS 5 02 00 00 00 09 |.....|", answer(client, "CONF b:8 s:nodes i:1 s:nodes.room s:size"));
		none(client, "CONF b:20 s:nodes i:1 s:nodes.room");
		// After b:20 deletes room its properties are gone (104), while hall stays.
		assertEquals(104, error(client, "CONF b:8 s:nodes i:1 s:nodes.room s:size"));
		assertTrue(answer(client, "CONF b:6 s:nodes i:1").contains("hall"));
	}

	// 9
	@Test
	public void fullStateAndStateProperty() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:state i:1");
		none(client, "CONF b:5 s:state i:1 s:state i:0 i:1 s:lamp i:1 s:on b:4 z:true i:0");
		assertEquals(answer(client, "CONF b:6 s:state i:1"), answer(client, "CONF b:15 s:state i:1"));
		assertEquals("CONF_ANS 2 04 01 |..|", answer(client, "CONF b:16 s:state i:1 s:state.lamp s:on"));
		// A missing node and a missing property both give 104.
		assertEquals(104, error(client, "CONF b:16 s:state i:1 s:state.door s:on"));
		assertEquals(104, error(client, "CONF b:16 s:state i:1 s:state.lamp s:off"));
	}

	// 10
	@Test
	public void resetConfigurationsAndAll() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:reset i:1");
		none(client, "CONF b:7 s:reset i:1 s:reset s:k b:1 s:v");
		none(client, "CONF b:23");
		// b:23 empties the configurations but keeps the applications listed; b:9 below removes
		// them too, all but CP-SYS-PREFS, whose user stays admin.
		assertEquals(104, error(client, "CONF b:8 s:reset i:1 s:reset s:k"));
		assertTrue(answer(client, "CONF b:3").contains("reset"));
		none(client, "CONF b:9");
		String apps = answer(client, "CONF b:3");
		assertTrue(apps, !apps.contains("reset") && apps.contains("CP-SYS-PREFS"));
		assertEquals("CONF_ANS 8 01 00 05 61 64 6d 69 6e |...admin|", answer(client, "CONF b:8 s:CP-SYS-PREFS i:-1 s:sysprefs s:user"));
	}

	// 11
	@Test
	public void projectZipRoundTrip() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:project i:3");
		none(client, "CONF b:7 s:project i:3 s:project s:k b:1 s:v");
		List<Frame> zip = ask(client, "CONF b:12");
		// b:12 exports the configurations as a zip with one entry per type/id, here project/3.
		assertTrue(names(new ZipInputStream(new ByteArrayInputStream(zip.get(0).data))).contains("project/3"));
		File file = new File(storage, "sent.zip");
		FileOutputStream out = new FileOutputStream(file);
		out.write(zip.get(0).data);
		out.close();
		none(client, "CONF b:2 s:project i:3");
		none(client, "KNX b:1 s:(groupAddress=1/1/1)");
		// pom.xml is not an export, so the import answers -1; the saved zip answers 0.
		assertEquals("CONF_ANS 4 ff ff ff ff |....|", answer(client, "CONF b:10 f:" + new File("pom.xml").getAbsolutePath()));
		assertEquals("CONF_ANS 4 00 00 00 00 |....|", answer(client, "CONF b:10 f:" + file.getPath()));
		// deactivated for the import: the client is dropped and logs in again
		await(() -> !ask(client, "CONF b:3").toString().contains("CONF_ANS"));
		assertEquals("false", System.getProperty("com.zennotec.knxsent"));
		Client again = login();
		// The imported application is back with k = v: type byte 01 and the UTF string v.
		assertEquals("CONF_ANS 4 01 00 01 76 |...v|", answer(again, "CONF b:8 s:project i:3 s:project s:k"));
	}

	// 12
	@Test
	public void saveConfig() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:saved i:1");
		File file = new File(storage, "saved.zip");
		assertEquals("CONF_ANS 4 00 00 00 00 |....|", answer(client, "CONF b:17 b:0 s:" + file.getPath()));
		assertTrue(names(new ZipInputStream(Files.newInputStream(file.toPath()))).contains("saved/1"));
		// A path in a missing folder answers -3 (ff ff ff fd), where a writable path answers 0.
		assertEquals("CONF_ANS 4 ff ff ff fd |....|", answer(client, "CONF b:17 b:0 s:" + storage + "/no/such/folder"));
	}

	// 13, 14
	@Test
	public void updateMessages() throws Exception {
		Client client = login();
		none(client, "CONF b:21");
		none(client, "CONF b:22");
		none(client, "CONF b:24");
		assertEquals("true", System.getProperty("com.zennotec.update"));
		none(client, "CONF b:25");
		assertEquals("false", System.getProperty("com.zennotec.update"));
		// The connection is still logged in after the update messages.
		data(client, "CONF b:3", "CONF_ANS");
	}

	// 15
	@Test
	public void screens() throws Exception {
		Client client = login();
		none(client, "SHELL b:1");
		none(client, "SHELL b:3 s:screen i:2");
		// The shown screen is read back as its UTF name and int id; it changes asynchronously,
		// hence await.
		await(() -> answer(client, "SHELL b:4").equals("SHELL_ANS 12 00 06 73 63 72 65 65 6e 00 00 00 02 |..screen....|"));
		none(client, "SHELL b:2");
		await(() -> answer(client, "SHELL b:4").startsWith("ERROR"));
		assertEquals(104, error(client, "SHELL b:4"));
	}

	// 16, 18
	@Test
	public void touchAndIdentify() throws Exception {
		Client client = login();
		none(client, "SHELL b:5 i:10 i:20");
		none(client, "SHELL b:6 i:10 i:20");
		none(client, "SHELL b:7 i:10 i:20 i:300");
		none(client, "SHELL b:8 i:0 i:0 i:50 i:50 i:2");
		none(client, "SHELL b:11");
		none(client, "SHELL b:12 i:5");
		Client anonymous = connect();
		// NSC requests need no login: an anonymous connection gets no error.
		none(anonymous, "NSC b:1");
		none(anonymous, "NSC b:2 i:5");
	}

	// 17
	@Test
	public void timeLapse() throws Exception {
		Client client = login();
		System.setProperty("cp.timelapse", "false");
		assertEquals(104, error(client, "SHELL b:10 i:4"));
		System.setProperty("cp.timelapse", "true");
		none(client, "SHELL b:10 i:4");
	}

	// 19
	@Test
	public void freeSpace() throws Exception {
		Client client = login();
		long free = data(client, "SHELL b:13", "SHELL_ANS").readLong();
		// Free space comes in whole kilobytes and may drift between the two readings, hence the 64
		// MiB margin.
		assertEquals(0, free % 1024);
		assertTrue(free + " of " + storage.getUsableSpace(), Math.abs(storage.getUsableSpace() - free) < 64L * 1024 * 1024);
	}

	// 21, 22
	@Test
	public void knxTelegrams() throws Exception {
		Client receiver = login();
		Client sender = login();
		none(receiver, "KNX b:1 s:(groupAddress=1/2/3)");
		// 1/2/4 is outside the receiver's filter, so only the telegram to 1/2/3 arrives.
		none(sender, "KNX b:2 s:1/2/4 b:1 b:5");
		none(sender, "KNX b:2 s:1/2/3 b:2 b:17 b:34");
		// Pushed to the receiver outside any answer, so it is read directly: the UTF address
		// 1/2/3, length 02, then 11 22, the bytes 17 and 34.
		assertEquals("KNX_MSG 10 00 05 31 2f 32 2f 33 02 11 22 |..1/2/3..\"|", receiver.read().toString());
		// fewer data bytes than the length announces: refused, nothing written
		assertEquals(102, error(sender, "KNX b:2 s:1/2/3 b:3 b:17 b:34"));
		none(receiver, "KNX b:0");
		none(sender, "KNX b:2 s:1/2/3 b:1 b:9");
		Thread.sleep(300);
		// After b:0 removed the receiver, its next frame is this NSC answer, not the telegram to
		// 1/2/3.
		assertEquals("NSC_ANS", ask(receiver, "NSC b:4").get(0).type);
	}

	// 23
	@Test
	public void errorLogs() throws Exception {
		Client client = login();
		File logs = new File(System.getProperty("bje.cp.errorlogs.path"), "old");
		logs.mkdirs();
		Files.write(new File(logs, "error.log").toPath(), "failed".getBytes());
		// LOG answers a zip of the error log folder with entry paths relative to it.
		ZipInputStream zip = new ZipInputStream(data(client, "LOG", "LOG_ANS"));
		assertEquals("old/error.log", zip.getNextEntry().getName());
		assertEquals("failed", new String(zip.readAllBytes()));
	}

	// 24
	@Test
	public void debugFile() throws Exception {
		File file = new File(storage, "debug-info.tgz");
		System.setProperty("bje.cp.debuglogs.file", file.getPath());
		DataInputStream in = data(connect(), "NSC b:3", "NSC_ANS");
		// 0x1f8b is the gzip magic; the file no longer exists after the answer.
		assertEquals(0x1f8b, in.readUnsignedShort());
		assertTrue(!file.exists());
	}

	// 25, 26
	@Test
	public void memory() throws Exception {
		Client anonymous = connect();
		String info = data(anonymous, "NSC b:4", "NSC_ANS").readUTF();
		assertTrue(info, info.contains("total: ") && info.contains("max: " + Runtime.getRuntime().maxMemory()));
		long used = data(anonymous, "NSC b:5 i:2", "NSC_ANS").readLong();
		assertTrue(used > 0 && used <= Runtime.getRuntime().totalMemory());
	}

	// 27
	@Test
	public void ippControl() throws Exception {
		Client client = login();
		Client anonymous = connect();
		Object ipp = service("com.zennotec.cp.sys.rm.IPPControl");
		// Called by reflection, since the service object's class may come from another class
		// loader than the test's IPPControl.
		ipp.getClass().getMethod("showScreenEditor", String.class).invoke(ipp, "main");
		ipp.getClass().getMethod("showNavigationEditor").invoke(ipp);
		// Each call pushes an IPPCTRL message to the logged-in client: 02 with the UTF screen id
		// for the screen editor, 01 for the navigation editor.
		assertEquals("IPPCTRL 7 02 00 04 6d 61 69 6e |...main|", client.read().toString());
		assertEquals("IPPCTRL 1 01 |.|", client.read().toString());
		// The anonymous connection gets no IPPCTRL message; its next frame is the NSC answer.
		assertEquals("NSC_ANS", ask(anonymous, "NSC b:4").get(0).type);
	}

	@Test
	public void badArguments() throws Exception {
		Client client = login();
		String[] requests = {"CONF", "CONF b:1 s:x", "CONF b:7 s:x i:1 s:x s:k b:9 i:1", "SHELL b:5 i:1", "KNX b:2 s:1/2/3",
				"KNX b:1 s:(bad", "CONF b:4 s:(bad", "LOGINX b:1 s:admin", "NSC b:5", "NSC b:9"};
		for (String request : requests) {
			assertEquals(request, 102, error(client, request));
		}
	}

	@Test
	public void notSupported() throws Exception {
		Client client = login();
		String[] requests = {"CONF b:99", "SHELL b:99", "KNX b:9", "LOGINX b:9", "CONF b:13", "CONF b:14 s:x", "SHELL b:9 s:a.b"};
		for (String request : requests) {
			assertEquals(request, 103, error(client, request));
		}
	}

	@Test
	public void actionFailed() throws Exception {
		Client client = login();
		none(client, "CONF b:1 s:twice i:1");
		String[] requests = {"CONF b:1 s:twice i:1", "CONF b:2 s:missing i:1", "CONF b:6 s:missing i:1",
				"CONF b:8 s:twice i:1 s:twice s:none", "CONF b:7 s:twice i:1 s:twice.none s:k b:1 s:v",
				"CONF b:18 s:twice i:1 s:twice i:5 s:n i:0 i:0", "KNX b:2 s:1/2/300 b:1 b:1", "KNX b:2 s:1/2 b:1 b:1"};
		for (String request : requests) {
			assertEquals(request, 104, error(client, request));
		}
	}
}
