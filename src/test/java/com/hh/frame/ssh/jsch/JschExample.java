/*
 * Connects by password, runs one command, and prints both output streams and the exit status. The
 * tool is closed in finally, and its constructor takes the port last.
 */
package com.hh.frame.ssh.jsch;

/**
 * 示例：用密码登录，执行一条命令，打印输出、错误输出和退出码
 * 参数：host port user password command
 */
public class JschExample {
	public static void main(String[] args) throws Exception {
		JschExecTool tool = new JschExecTool(args[0], args[2], args[3], Integer.parseInt(args[1]));
		try {
			tool.connect();
			JschMessage msg = tool.run(args[4]);
			System.out.print(msg.getOutMsg());
			System.err.print(msg.getErrMsg());
			System.out.println("exit status: " + msg.getExitStatus());
		} finally {
			tool.close();
		}
	}
}
