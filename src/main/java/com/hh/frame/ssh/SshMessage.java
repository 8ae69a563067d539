package com.hh.frame.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import net.schmizz.sshj.connection.channel.direct.Session;

public class SshMessage {
	private Session session;
	private Session.Command cmd;

	private Charset charset;
	// Bytes of a character not yet complete at the end of the last read, kept for the next one
	private byte[] outRest = new byte[0];
	private byte[] errRest = new byte[0];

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
		// three reads. Nothing buffered returns an empty string. A character cut at the end of the
		// buffered bytes is returned with the next call.
		int len = cmd.getInputStream().available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(outRest);
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = cmd.getInputStream().read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());
		CharBuffer chars = CharBuffer.allocate(bytes.remaining());
		charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE).decode(bytes, chars, false);
		outRest = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
		String outMsg = chars.flip().toString();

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
		baos.write(errRest);
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = cmd.getErrorStream().read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());
		CharBuffer chars = CharBuffer.allocate(bytes.remaining());
		charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE).decode(bytes, chars, false);
		errRest = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
		String errMsg = chars.flip().toString();

		baos.flush();

		return errMsg;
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
