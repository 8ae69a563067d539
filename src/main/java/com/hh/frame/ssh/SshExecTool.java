package com.hh.frame.ssh;

import java.io.IOException;

import net.schmizz.sshj.connection.channel.direct.Session;

public class SshExecTool extends BaseSsh {
	/**
	 * @param host     主机名
	 * @param user     用户名
	 * @param password 密码
	 */
	public SshExecTool(String host, String user, String password) {
		super(host, user, password);
	}

	/**
	 * @param host ssh主机名
	 * @param user 用户名
	 */
	public SshExecTool(String host, String user) {
		super(host, user);
	}

	/**
	 * 执行脚本，返回的消息对象需由调用方关闭
	 * @param script
	 * @return
	 * @throws IOException
	 */
	public SshMessage runLoop(String script) throws IOException {
		Session session = sshClient.startSession();
		try {
			return new SshMessage(session, session.exec(script));
		} catch (IOException e) {
			session.close();
			throw e;
		}
	}

}
