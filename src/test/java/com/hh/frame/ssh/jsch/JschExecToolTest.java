/*
 * Exercises JschExecTool against an embedded SSH server that runs commands and SFTP on this
 * machine, so the tests check remote paths directly with java.nio. A shared temp home serves as
 * user.home and holds known_hosts and keys. Each test gets a new password-connected tool, which is
 * closed afterwards.
 */
package com.hh.frame.ssh.jsch;

import static com.hh.frame.ssh.TestSshServer.PASSWORD;
import static com.hh.frame.ssh.TestSshServer.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hh.frame.ssh.TestSshServer;
import com.jcraft.jsch.ChannelSftp;

class JschExecToolTest {
	@TempDir
	static Path home;
	@TempDir
	Path dir;

	static TestSshServer server;
	JschExecTool tool;

	@BeforeAll
	static void startServer() throws Exception {
		// This must be set before the server starts, because its constructor appends the host key
		// to known_hosts under this home.
		System.setProperty("user.home", home.toString());
		server = new TestSshServer(0, home);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@BeforeEach
	void connect() throws Exception {
		tool = new JschExecTool("127.0.0.1", USER, PASSWORD, server.getPort());
		tool.connect();
	}

	@AfterEach
	void close() {
		tool.close();
	}

	@Test
	void passwordLoginRunsCommand() throws Exception {
		// The server sends the exit status 200 ms after the output ends, so the test only sees 3
		// if run waits for it.
		JschMessage msg = tool.run("echo out; echo err >&2; exit 3");
		assertEquals("out\n", msg.getOutMsg());
		assertEquals("err\n", msg.getErrMsg());
		assertEquals(3, msg.getExitStatus());

		// Four million zero bytes; if run blocks on large output, the preemptive timeout fails the
		// test instead of letting it hang.
		String big = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> tool.run("head -c 4000000 /dev/zero").getOutMsg());
		assertEquals(4000000, big.length());
	}

	@Test
	void connectFailsOnWrongPasswordOrUnknownHostKey() throws Exception {
		assertThrows(Exception.class, () -> new JschExecTool("127.0.0.1", USER, "wrong", server.getPort()).connect());

		Path knownHosts = home.resolve(".ssh/known_hosts");
		List<String> lines = Files.readAllLines(knownHosts);
		// With known_hosts emptied the host key is unknown, so connect must throw. The finally
		// restores the file even if that assertion fails.
		Files.writeString(knownHosts, "");
		JschExecTool retry = new JschExecTool("127.0.0.1", USER, PASSWORD, server.getPort());
		try {
			assertThrows(Exception.class, retry::connect);
		} finally {
			Files.write(knownHosts, lines);
		}
		// The same instance connects after its earlier failure once the host key is known again.
		retry.connect();
		assertEquals("hi\n", retry.run("echo hi").getOutMsg());
		retry.close();
	}

	@Test
	void keyLoginOnPort22() throws Exception {
		try (TestSshServer server22 = new TestSshServer(22, home)) {
			server22.authorizeNewKey(home);
			JschExecTool keyTool = new JschExecTool("127.0.0.1", USER);
			keyTool.connect();
			assertEquals("hi\n", keyTool.run("echo hi").getOutMsg());
			keyTool.close();

			// Without the key file, connect fails with this exact message.
			Files.delete(home.resolve(".ssh/id_ed25519"));
			Exception e = assertThrows(Exception.class, () -> new JschExecTool("127.0.0.1", USER).connect());
			assertEquals("The private key path was not found", e.getMessage());
		}
	}

	@Test
	void transfersFilesWithProgress() throws Exception {
		byte[] small = randomBytes(1536);
		Path local = Files.write(dir.resolve("local.bin"), small);
		String remote = dir.resolve("remote.bin").toString();
		// Given the 1536-byte total, so the final progress line shows 1.50KB for both the total
		// and the uploaded amount.
		HHSftpMonitor upMonitor = new HHSftpMonitor(small.length);
		tool.upload(local.toString(), remote, upMonitor);
		assertArrayEquals(small, Files.readAllBytes(Path.of(remote)));
		assertEquals("文件共:1.50KB,已上传:1.50KB", upMonitor.getLogBean().getRunTimeInfo());
		assertEquals(List.of("文件传输结束"), upMonitor.getLogBean().getInfos());

		byte[] big = randomBytes(1024 * 1024);
		Path bigRemote = Files.write(dir.resolve("big.bin"), big);
		String downloaded = dir.resolve("downloaded.bin").toString();
		// Built without a size, yet the final line still shows the 1.00MB total.
		HHSftpMonitor downMonitor = new HHSftpMonitor();
		tool.download(bigRemote.toString(), downloaded, downMonitor);
		assertArrayEquals(big, Files.readAllBytes(Path.of(downloaded)));
		assertEquals("文件共:1.00MB,已下载:1.00MB", downMonitor.getLogBean().getRunTimeInfo());
		assertEquals(List.of("文件传输结束"), downMonitor.getLogBean().getInfos());

		String streamed = dir.resolve("streamed.bin").toString();
		tool.uploadStream(new ByteArrayInputStream(small), streamed);
		// The caller owns this channel and disconnects it after reading.
		ChannelSftp channel = tool.getChannelSftp();
		try (InputStream in = tool.getDownStream(streamed, channel)) {
			assertArrayEquals(small, in.readAllBytes());
		} finally {
			channel.disconnect();
		}
	}

	@Test
	void directoriesAndFileQueries() throws Exception {
		// The path has a space and an apostrophe, and neither "a b" nor "it's" exists yet, so
		// mkDir must create the missing parents.
		String parent = dir.resolve("a b/it's").toString();
		String path = parent + "/c";
		tool.mkDir(path);
		assertTrue(tool.isDir(path));
		assertTrue(tool.fileExist(path));
		assertFalse(tool.fileExist(dir.resolve("missing").toString()));
		List<String> names = tool.ls(parent).stream().map(e -> ((ChannelSftp.LsEntry) e).getFilename()).collect(Collectors.toList());
		assertTrue(names.contains("c"), names.toString());
		assertTrue(tool.lstat(path).isDir());

		String renamed = parent + "/d";
		tool.rename(path, renamed);
		assertTrue(tool.isDir(renamed));
		assertFalse(tool.fileExist(path));

		Path file = Files.writeString(dir.resolve("file"), "x");
		// A regular file in the path makes mkDir fail with a message starting 创建目录失败.
		Exception e = assertThrows(Exception.class, () -> tool.mkDir(file + "/sub"));
		assertTrue(e.getMessage().startsWith("创建目录失败"), e.getMessage());
	}

	@Test
	void writePermissionFollowsOwnerWriteBit() throws Exception {
		Path writable = Files.writeString(dir.resolve("writable"), "x");
		// The two files differ only in the owner write bit, which alone decides the result.
		Files.setPosixFilePermissions(writable, PosixFilePermissions.fromString("rw-r--r--"));
		Path readOnly = Files.writeString(dir.resolve("readonly"), "x");
		Files.setPosixFilePermissions(readOnly, PosixFilePermissions.fromString("r--r--r--"));

		assertTrue(tool.isWritePermissions(writable.toString()));
		assertFalse(tool.isWritePermissions(readOnly.toString()));
	}

	@Test
	void runLoopStreamsOutputAsItComes() throws Exception {
		// 中 is E4 B8 AD in UTF-8; its last byte comes a second after the others.
		JschLoopMessage msg = tool.runLoop("printf 'one\\n\\344\\270'; sleep 1; printf '\\255\\n'");
		try {
			// Each getCuOutMsg call returns only output not returned before and holds back the
			// split character until its last byte arrives, so the polls see one\n and then 中\n.
			assertEquals("one\n", waitForOutput(msg));
			assertEquals("中\n", waitForOutput(msg));
		} finally {
			msg.closeMsg();
		}
	}

	/**
	 * Polls every 50 ms until output appears or 10 s pass. On timeout it returns the empty string,
	 * which fails the caller's assertion.
	 */
	private static String waitForOutput(JschLoopMessage msg) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		String out;
		while ((out = msg.getCuOutMsg()).isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return out;
	}

	private static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// Seeding with the size gives the same bytes for each size on every run.
		new Random(size).nextBytes(bytes);
		return bytes;
	}
}
