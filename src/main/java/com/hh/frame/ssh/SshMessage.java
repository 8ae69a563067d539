package com.hh.frame.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import net.schmizz.sshj.connection.channel.direct.Session;

public class SshMessage {
	private Session session;
	private Session.Command cmd;

	private Charset charset;

	public SshMessage(Session session, Session.Command cmd) {
		this.session = session;
		this.cmd = cmd;
		// Output is decoded with the session's remote charset, not a fixed one.
		charset = session.getRemoteCharset();
	}

	/**
	 * 当前输出流
	 * @return
	 * @throws IOException
	 */
	public String getCuOutMsg() throws IOException {
		// Reads only what is already buffered, in ceil(available / 1024) reads; 2500 bytes gives
		// three reads. Nothing buffered returns an empty string.
		int len = cmd.getInputStream().available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = cmd.getInputStream().read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		String outMsg = new String(baos.toByteArray(), charset);

		baos.flush();

		return outMsg;
	}

	/**
	 * 当前错误输出流
	 * @return
	 * @throws IOException
	 */
	public String getCuErrMsg() throws IOException {
		int len = cmd.getErrorStream().available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = cmd.getErrorStream().read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		String outMsg = new String(baos.toByteArray(), charset);

		baos.flush();

		return outMsg;
	}

	/**
	 * 关闭
	 * @throws Exception
	 */
	public void closeMsg() throws Exception {
		// The command closes before its session; either may be null.
		if (cmd != null) {
			cmd.close();
		}
		if (session != null) {
			session.close();
		}
	}

	public Session getSession() {
		return session;
	}

	public Session.Command getCmd() {
		return cmd;
	}

}
