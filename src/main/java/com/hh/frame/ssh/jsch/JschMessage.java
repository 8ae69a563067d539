/*
 * Holds the result of one remote command. Both texts start empty and the status starts at 0, so a
 * status never set reads as a normal exit.
 */
package com.hh.frame.ssh.jsch;

public class JschMessage {
	// 输出信息
	private String outMsg = "";
	// 错误信息
	private String errMsg = "";
	// 程序退出码，0为正常退出，非零为非正常退出
	private int exitStatus = 0;

	public String getOutMsg() {
		return outMsg;
	}

	public void setOutMsg(String outMsg) {
		this.outMsg = outMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public int getExitStatus() {
		return exitStatus;
	}

	public void setExitStatus(int exitStatus) {
		this.exitStatus = exitStatus;
	}

}
