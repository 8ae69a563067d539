/*
 * Runs SshExecTool against an embedded SSH server on a free local port, using a temp directory as
 * user.home. The tests cover password login with stdout and stderr captured apart, reconnecting
 * the same tool after close, a UTF-8 character split across output chunks, key login, and a failed
 * login leaving the tool disconnected.
 */
package com.hh.frame.ssh;

import static com.hh.frame.ssh.TestSshServer.PASSWORD;
import static com.hh.frame.ssh.TestSshServer.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshExecToolTest {
	@TempDir
	static Path home;

	static TestSshServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Set before the server starts, because its constructor writes known_hosts under this
		// home.
		System.setProperty("user.home", home.toString());
		server = new TestSshServer(0, home);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@Test
	void passwordLoginStreamsOutput() throws Exception {
		SshExecTool tool = new SshExecTool("127.0.0.1", USER, PASSWORD);
		tool.connect(server.getPort());
		assertTrue(tool.isAuthenticated());

		SshMessage msg = tool.runLoop("echo hi; echo bad >&2");
		// Waits up to 10 s for the command to finish, so both streams are complete before they are
		// read.
		msg.getCmd().join(10, TimeUnit.SECONDS);
		assertEquals("hi\n", msg.getCuOutMsg());
		assertEquals("bad\n", msg.getCuErrMsg());
		msg.closeMsg();
		tool.close();
		assertFalse(tool.isConnected());

		// 中 is E4 B8 AD in UTF-8; its last byte comes a second after the others.
		tool.connect(server.getPort());
		SshMessage split = tool.runLoop("printf '\\344\\270'; sleep 1; printf '\\255'");
		Thread.sleep(500);
		// At 500 ms only two of the three bytes have arrived, and the incomplete character is not
		// returned yet.
		assertEquals("", split.getCuOutMsg());
		split.getCmd().join(10, TimeUnit.SECONDS);
		assertEquals("中", split.getCuOutMsg());
		split.closeMsg();
		tool.close();
	}

	@Test
	void keyLogin() throws Exception {
		// Writes the private key into home/.ssh and makes it the only public key the server
		// accepts.
		server.authorizeNewKey(home);
		SshExecTool tool = new SshExecTool("127.0.0.1", USER);
		tool.connect(server.getPort());
		assertTrue(tool.isAuthenticated());
		tool.close();
	}

	@Test
	void wrongPasswordThrowsAndCloses() {
		SshExecTool tool = new SshExecTool("127.0.0.1", USER, "wrong");
		assertThrows(IOException.class, () -> tool.connect(server.getPort()));
		assertFalse(tool.isConnected());
	}
}
