/*
 * Reports the progress of a JSch SFTP transfer into a LogBean. init records the direction, count
 * adds each chunk to a running total and rewrites the size line, and end logs whether the transfer
 * was cancelled or finished.
 */
package com.hh.frame.ssh.jsch;

import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.OtherUtil;
import com.jcraft.jsch.SftpProgressMonitor;

public class HHSftpMonitor implements SftpProgressMonitor {
	private LogBean logBean = new LogBean();

	private long maxSize;
	private long transferSize;
	private int type;// 0上传 1下载

	private boolean recStop = false;

	public HHSftpMonitor() {
	}

	/**
	 * For uploads the total comes only from here, because init takes max only for downloads.
	 */
	public HHSftpMonitor(long maxSize) {
		this.maxSize = maxSize;
	}

	public LogBean getLogBean() {
		return logBean;
	}

	@Override
	public void init(int type, String src, String dest, long max) {
		this.type = type;
		if (type == SftpProgressMonitor.GET) {
			this.maxSize = max;
		}

	}

	@Override
	public boolean count(long count) {
		transferSize += count;

		if (type == SftpProgressMonitor.GET) {
			logBean.setRunTimeInfo("文件共:" + OtherUtil.formatFileSize(maxSize) + ",已下载:" + OtherUtil.formatFileSize(transferSize));
		} else if (type == SftpProgressMonitor.PUT) {
			logBean.setRunTimeInfo("文件共:" + OtherUtil.formatFileSize(maxSize) + ",已上传:" + OtherUtil.formatFileSize(transferSize));
		}

		// Always returns true, so the transfer continues; recStop only picks the message that end
		// logs.
		return true;
	}

	public void setRecStop() {
		recStop = true;
	}

	@Override
	public void end() {
		if (recStop) {
			logBean.addInfo("取消文件传输");
		} else {
			logBean.addInfo("文件传输结束");
		}
	}

}
