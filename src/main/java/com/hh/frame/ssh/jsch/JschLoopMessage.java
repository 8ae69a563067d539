package com.hh.frame.ssh.jsch;

import com.jcraft.jsch.ChannelExec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class JschLoopMessage {
	private ChannelExec channel;
	private InputStream in;
	private InputStream err;
	// Bytes of a character not yet complete at the end of the last read, kept for the next one
	private byte[] outRest = new byte[0];
	private byte[] errRest = new byte[0];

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
		// decoded as UTF-8. Returns an empty string when nothing is waiting. A character cut at the
		// end of the buffered bytes is returned with the next call.
		int len = in.available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(outRest);
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = in.read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());
		CharBuffer chars = CharBuffer.allocate(bytes.remaining());
		StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).decode(bytes, chars, false);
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
		int len = err.available();
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(errRest);
		if (len > 0) {
			for (int i = 0; i * 1024 < len; i++) {
				int l = 0;
				if ((l = err.read(buffer)) > -1) {
					baos.write(buffer, 0, l);
				}
			}
		}

		ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());
		CharBuffer chars = CharBuffer.allocate(bytes.remaining());
		StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).decode(bytes, chars, false);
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
		// The streams close before the channel disconnects. Call this once the command's output is
		// no longer needed.
		IOUtils.closeQuietly(err);
		IOUtils.closeQuietly(in);

		if (channel != null) {
			channel.disconnect();
		}
	}

}
