package com.hh.frame.ssh.jsch;

import com.jcraft.jsch.ChannelExec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class JschLoopMessage {
	private ChannelExec channel;
	private InputStream in;
	private InputStream err;

	public JschLoopMessage(ChannelExec channel, InputStream in, InputStream err) {
		this.channel = channel;
		this.in = in;
		this.err = err;
	}

	/**
	 * 当前输出流
	 * @return
	 * @throws IOException
	 */
	public String getCuOutMsg() throws IOException {
		// Reads only what is buffered now, in ceil(available / 1024) reads of up to 1024 bytes,
		// decoded as UTF-8. Returns an empty string when nothing is waiting.
		int len = in.available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = in.read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		String outMsg = new String(baos.toByteArray(), "utf-8");

		baos.flush();

		return outMsg;
	}

	/**
	 * 当前错误输出流
	 * @return
	 * @throws IOException
	 */
	public String getCuErrMsg() throws IOException {
		int len = err.available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = err.read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		String outMsg = new String(baos.toByteArray(), "utf-8");

		baos.flush();

		return outMsg;
	}

	/**
	 * 关闭
	 * @throws Exception
	 */
	public void closeMsg() throws Exception {
		// The streams close before the channel disconnects. Call this once the command's output is
		// no longer needed.
		IOUtils.closeQuietly(err);
		IOUtils.closeQuietly(in);

		if (channel != null) {
			channel.disconnect();
		}
	}

}
