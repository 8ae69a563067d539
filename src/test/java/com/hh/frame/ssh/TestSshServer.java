package com.hh.frame.ssh;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.channel.ChannelSessionFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Embedded Apache MINA SSHD server for the tests, on 127.0.0.1: checks a password and one authorised
 * public key, runs exec commands with /bin/sh -c on this machine and serves SFTP on the real file
 * system.
 */
public class TestSshServer implements AutoCloseable {
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	private SshServer server;
	private PublicKey authorizedKey;

	/**
	 * Starts the server on the port (0 picks a free one) and adds its host key to home/.ssh/known_hosts.
	 */
	public TestSshServer(int port, Path home) throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(authorizedKey, key));
		server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Sends a command's exit status a little after the end of its output, as some servers do.
		server.setChannelFactories(List.of(new ChannelSessionFactory() {
			@Override
			public Channel createChannel(Session session) {
				return new ChannelSession() {
					@Override
					protected void sendExitStatus(int exitValue) throws IOException {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						super.sendExitStatus(exitValue);
					}
				};
			}
		}));
		server.start();

		KeyPair hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next();
		String name = getPort() == 22 ? "127.0.0.1" : "[127.0.0.1]:" + getPort();
		Files.createDirectories(home.resolve(".ssh"));
		Files.writeString(home.resolve(".ssh/known_hosts"), name + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	public int getPort() {
		return server.getPort();
	}

	/**
	 * Writes a new ed25519 key to home/.ssh/id_ed25519 and authorises its public half.
	 */
	public void authorizeNewKey(Path home) throws Exception {
		KeyPair keyPair = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
		try (OutputStream out = Files.newOutputStream(home.resolve(".ssh/id_ed25519"))) {
			OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "test", null, out);
		}
		authorizedKey = keyPair.getPublic();
	}

	@Override
	public void close() throws Exception {
		server.stop(true);
	}
}
