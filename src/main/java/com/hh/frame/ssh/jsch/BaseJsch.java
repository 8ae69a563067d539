/*
 * Opens one JSch session to a host. The three- and four-argument constructors log in by password,
 * and the two-argument one uses the key files in the user's .ssh folder. Host keys are checked
 * against known_hosts in that folder. Subclasses work through the protected session once connect
 * has run.
 */
package com.hh.frame.ssh.jsch;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseJsch {
	protected boolean sshTrust = false;// SSH信任，默认不使用
	private String host;
	private String user;
	private String password;
	private int port = 22;

	private JSch jsch = new JSch();

	protected Session session;

	public BaseJsch(String host, String user) {
		this.host = host;
		this.user = user;

		sshTrust = true;
	}

	public BaseJsch(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;

		sshTrust = false;
	}

	/**
	 * Only this constructor changes the port; the others keep 22.
	 */
	public BaseJsch(String host, String user, String password, int port) {
		this(host, user, password);
		this.port = port;

		sshTrust = false;
	}

	/**
	 * Synchronized so concurrent callers build one session. Later calls reuse it while it is
	 * connected, and build a new one when it is down.
	 */
	public synchronized void connect() throws Exception {

		try {
			if (session == null || !session.isConnected()) {
				jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
				if (!sshTrust) {
					session = jsch.getSession(user, host, port);
					session.setPassword(password);
				} else {

					List<String> prvKeys = getPrvKeys();
					// With no key file, public-key login can't be tried. The plain Exception
					// thrown here skips the JSchException handler below, so close is not called.
					if (prvKeys.size() == 0) {
						throw new Exception("The private key path was not found");
					}

					for (String privateKey : prvKeys) {
						jsch.addIdentity(privateKey);
					}
					session = jsch.getSession(user, host, port);
				}
			}

			if (!session.isConnected()) {
				// The timeout is 30000 milliseconds, and it is applied only when the session is
				// not yet connected.
				session.connect(30000);
			}

		} catch (JSchException e) {
			// Only JSchException closes the session here. The next connect builds a new one.
			close();

			throw e;
		}
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	public void close() {
		if (session != null) {
			session.disconnect();
		}
	}

	/**
	 * Checks id_rsa, id_dsa, id_ed25519 and id_ecdsa in that order and keeps those that exist, so
	 * the list may be empty.
	 */
	private List<String> getPrvKeys() {
		List<String> prvKeys = new ArrayList<String>(4);
		String base = System.getProperty("user.home") + File.separator + ".ssh" + File.separator;
		if (new File(base + "id_rsa").exists()) {
			prvKeys.add(base + "id_rsa");
		}

		if (new File(base + "id_dsa").exists()) {
			prvKeys.add(base + "id_dsa");
		}

		if (new File(base + "id_ed25519").exists()) {
			prvKeys.add(base + "id_ed25519");
		}

		if (new File(base + "id_ecdsa").exists()) {
			prvKeys.add(base + "id_ecdsa");
		}

		return prvKeys;
	}

}
