/*
 * Holds the settings for one SSH login through sshj and opens it. The password constructor picks
 * password login, and the two-argument one picks public-key login. connect(int) stores the port,
 * so connect() reuses the last port, which starts at 22.
 */
package com.hh.frame.ssh;

import java.io.IOException;

import net.schmizz.sshj.SSHClient;

abstract class BaseSsh {
	protected boolean sshTrust = false;// SSH信任，默认不使用

	protected String host;
	protected String user;

	protected String password;

	protected SSHClient sshClient;

	protected int port = 22;

	/**
	 * Chains to the two-argument constructor, which sets sshTrust to true, so the reset below is
	 * what picks password login.
	 */
	public BaseSsh(String host, String user, String password) {
		this(host, user);

		this.password = password;

		sshTrust = false;
	}

	public BaseSsh(String host, String user) {
		this.host = host;
		this.user = user;

		sshClient = new SSHClient();

		sshTrust = true;
	}

	public void connect(int port) throws IOException {
		// A client that is down can't connect again, so a new one takes its place.
		if (!sshClient.isConnected()) {
			sshClient = new SSHClient();
		}

		// This is outside the try, so a failure to load known hosts is thrown without closing the
		// client.
		sshClient.loadKnownHosts();

		try {
			// Stored before connecting, so a later connect() retries the same port even when this
			// attempt fails.
			this.port = port;
			sshClient.connect(host, port);
			if (!sshTrust) {
				sshClient.authPassword(user, password);
			} else {
				sshClient.authPublickey(user);
			}
		} catch (IOException e) {
			close();

			throw e;
		}
	}

	public void connect() throws IOException {
		connect(port);
	}

	public void close() throws IOException {
		sshClient.close();
	}

	public boolean isConnected() {
		return sshClient.isConnected();
	}

	public boolean isAuthenticated() {
		return isConnected() && sshClient.isAuthenticated();
	}
}
