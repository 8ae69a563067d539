package com.hh.frame.ssh.jsch;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

public class JschExecTool extends BaseJsch {
	/**
	 * Milliseconds to wait when opening an SFTP channel.
	 */
	private int channelTimeOut = 3000;

	/**
	 * @param host ssh主机名
	 * @param user 名
	 */
	public JschExecTool(String host, String user) {
		super(host, user);
	}

	/**
	 * @param host     主机名
	 * @param user     用户名
	 * @param password 密码
	 */
	public JschExecTool(String host, String user, String password) {
		super(host, user, password);
	}

	/**
	 * @param host     主机名
	 * @param user     用户名
	 * @param password 密码
	 */
	public JschExecTool(String host, String user, String password, int port) {
		super(host, user, password, port);
	}

	/**
	 * @param host           主机名
	 * @param user           用户名
	 * @param password       密码
	 * @param channelTimeOut 默认传输通道等待时间
	 */
	public JschExecTool(String host, String user, String password, int port, int channelTimeOut) {
		super(host, user, password, port);
		this.channelTimeOut = channelTimeOut;
	}

	/**
	 * 下载到输入流
	 * @throws Exception
	 */
	public InputStream getDownStream(String remoteFilePath, ChannelSftp channelSftp, SftpProgressMonitor monitor) throws Exception {
		// Uses the caller's channel, so the caller must keep it open until the stream is read,
		// then close it.
		return channelSftp.get(remoteFilePath, monitor);
	}

	/**
	 * 下载到输入流
	 * @throws Exception
	 */
	public InputStream getDownStream(String remoteFilePath, ChannelSftp channelSftp) throws Exception {
		return getDownStream(remoteFilePath, channelSftp, null);
	}

	/**
	 * 下载到文件
	 * @throws Exception
	 */
	public void download(String remoteFilePath, String localFilePath, SftpProgressMonitor monitor) throws Exception {
		ChannelSftp channelSftp = null;
		try {
			channelSftp = getChannelSftp();
			channelSftp.get(remoteFilePath, localFilePath, monitor);
		} finally {
			closeChannel(channelSftp);
		}
	}

	/**
	 * 下载到文件
	 * @throws Exception
	 */
	public void download(String remoteFilePath, String localFilePath) throws Exception {
		download(remoteFilePath, localFilePath, null);
	}

	/**
	 * 上传流
	 * @param inputStream
	 * @param remoteFile
	 * @throws Exception
	 */
	public void uploadStream(InputStream inputStream, String remoteFile, SftpProgressMonitor monitor) throws Exception {
		ChannelSftp channelSftp = null;
		try {
			channelSftp = getChannelSftp();
			channelSftp.put(inputStream, remoteFile, monitor);
		} finally {
			closeChannel(channelSftp);
		}
	}

	/**
	 * 上传流
	 * @param inputStream
	 * @param remoteFile
	 * @throws Exception
	 */
	public void uploadStream(InputStream inputStream, String remoteFile) throws Exception {
		uploadStream(inputStream, remoteFile, null);
	}

	/**
	 * 上传文件
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	public void upload(String localFile, String remoteFile, SftpProgressMonitor monitor) throws Exception {
		ChannelSftp channelSftp = null;
		try {
			channelSftp = getChannelSftp();
			channelSftp.put(localFile, remoteFile, monitor);
		} finally {
			closeChannel(channelSftp);
		}
	}

	/**
	 * 上传文件
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	public void upload(String localFile, String remoteFile) throws Exception {
		upload(localFile, remoteFile, null);
	}

	/**
	 * 查询目录
	 * @param path
	 * @throws Exception
	 */
	public Vector<?> ls(String path) throws Exception {
		ChannelSftp channelSftp = null;
		Vector<?> files = null;
		try {
			channelSftp = getChannelSftp();
			// The listing is returned in full before the channel closes in finally.
			files = channelSftp.ls(path);
		} finally {
			closeChannel(channelSftp);
		}

		return files;
	}

	/**
	 * 查询文件属性
	 * @param path
	 * @throws Exception
	 */
	public SftpATTRS lstat(String path) throws Exception {
		ChannelSftp channelSftp = null;
		SftpATTRS sftpATTRS = null;
		try {
			channelSftp = getChannelSftp();
			sftpATTRS = channelSftp.lstat(path);
		} finally {
			closeChannel(channelSftp);
		}
		return sftpATTRS;
	}

	/**
	 * 文件是否存在
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public boolean fileExist(String path) throws Exception {
		// Counts as existing only when ls exits 0; any other failure reads as not existing.
		JschMessage sm = run("ls " + shellQuote(path));
		return sm.getExitStatus() == 0;
	}

	/**
	 * 判断是否文件夹
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public boolean isDir(String path) throws Exception {
		// lstat does not follow symlinks, so a link to a directory reports false.
		SftpATTRS sftpATTRS = lstat(path);
		if (sftpATTRS != null && sftpATTRS.isDir()) {
			return true;
		}

		return false;
	}

	/**
	 * 是否有当前文件或目录的写权限
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public boolean isWritePermissions(String path) throws Exception {
		SftpATTRS sftpATTRS = lstat(path);
		if (sftpATTRS == null) {
			return false;
		}

		/**
		 * 权限所有者账户名(用户id)
		 * 权限所有者组账户(组id)
		 */
		String ps = sftpATTRS.getPermissionsString();

		/**
		 * 最高权限
		 */
		if (session.getUserName().equals("root")) {
			// root counts as writable without checking the mode bits.
			return true;
		}

		/**
		 * 用户ID相等
		 */
		JschMessage idMsg = run("id -u");
		if (idMsg.getExitStatus() == 0) {
			// The permission string looks like drwxr-xr-x. Index 2 is owner write, 5 group write
			// and 8 others write. The trailing newline is stripped so parseInt accepts the id.
			if (Integer.parseInt(idMsg.getOutMsg().replaceAll("\\\n", "")) == sftpATTRS.getUId() && ps.charAt(2) == 'w') {
				return true;
			}
		}

		/**
		 * 组ID相等
		 */

		JschMessage gidMsg = run("id -g");
		if (gidMsg.getExitStatus() == 0) {
			// Same test for the primary group, using index 5.
			if (Integer.parseInt(gidMsg.getOutMsg().replaceAll("\\\n", "")) == sftpATTRS.getGId() && ps.charAt(5) == 'w') {
				return true;
			}
		}

		/**
		 * 其其他人员的权限
		 */
		if (ps.charAt(8) == 'w') {
			// Index 8 is the write bit for everyone else.
			return true;
		}

		return false;
	}

	/**
	 * 创建目录
	 * @param path
	 * @throws Exception
	 */
	public void mkDir(String path) throws Exception {
		// -p creates missing parents and succeeds when the path already exists. Mode 777 applies
		// to the final directory.
		JschMessage msg = run("mkdir -pm 777 " + shellQuote(path));
		if (msg.getExitStatus() != 0) {
			throw new Exception("创建目录失败：" + msg.getErrMsg());
		}
	}

	/**
	 * 重命名
	 * @throws Exception
	 */
	public void rename(String oldPath, String newPath) throws Exception {
		ChannelSftp channelSftp = null;
		try {
			channelSftp = getChannelSftp();
			channelSftp.rename(oldPath, newPath);
		} finally {
			closeChannel(channelSftp);
		}
	}

	/**
	 * 执行脚本
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public JschMessage run(String script) throws Exception {
		return run(script, 0);
	}

	/**
	 * 执行脚本
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public JschMessage run(String script, int connectTimeout) throws Exception {
		ChannelExec channelExec = null;
		JschMessage jschMessage = new JschMessage();
		try {
			channelExec = getChannelExec();

			channelExec.setCommand(script);

			// Both streams are set up before connect, so output produced right after the command
			// starts is captured. stderr is collected in memory as it comes, so a long output on
			// one stream never blocks the other.
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channelExec.setErrStream(err);
			InputStream in = channelExec.getInputStream();

			channelExec.connect(connectTimeout);

			// stdout is read to end of stream; stderr has all its data by then. The exit status
			// may come after the end of the streams, so it is read once the channel has closed.
			jschMessage.setOutMsg(IOUtils.toString(in, "utf-8"));
			IOUtils.closeQuietly(in);

			jschMessage.setErrMsg(err.toString("utf-8"));
			IOUtils.closeQuietly(err);

			while (!channelExec.isClosed()) {
				Thread.sleep(10);
			}
			jschMessage.setExitStatus(channelExec.getExitStatus());
		} finally {
			// The exec channel is always closed, also on failure.
			closeChannel(channelExec);
		}

		return jschMessage;
	}

	/**
	 * 执行脚本
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public JschLoopMessage runLoop(String script) throws Exception {
		return runLoop(script, 0);
	}

	/**
	 * 执行脚本，返回的消息对象需由调用方关闭
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public JschLoopMessage runLoop(String script, int connectTimeout) throws Exception {
		ChannelExec channelExec = null;
		try {
			// On success the channel stays open and the returned message owns it, so the caller
			// closes it with closeMsg. On failure it is closed here.
			channelExec = getChannelExec();

			channelExec.setCommand(script);

			InputStream err = channelExec.getErrStream();
			InputStream in = channelExec.getInputStream();

			channelExec.connect(connectTimeout);

			return new JschLoopMessage(channelExec, in, err);
		} catch (Exception e) {
			closeChannel(channelExec);
			throw e;
		}
	}

	/**
	 * 获取ChannelSftp执行对象
	 * @return
	 * @throws Exception
	 */
	public ChannelSftp getChannelSftp() throws Exception {
		if (session == null) {
			throw new Exception("session is null");
		}
		ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
		// Each SFTP operation opens its own channel on the shared session. It fails if connect()
		// has not run.
		channelSftp.connect(channelTimeOut);

		return channelSftp;
	}

	/**
	 * 获取Channel执行对象
	 * @return
	 * @throws Exception
	 */
	private ChannelExec getChannelExec() throws Exception {
		if (session == null) {
			throw new Exception("session is null");
		}

		return (ChannelExec) session.openChannel("exec");
	}

	/**
	 * 关闭传输通道
	 * @param channel
	 */
	private void closeChannel(Channel channel) {
		if (channel != null) {
			channel.disconnect();
		}
	}

	/**
	 * 将参数用单引号包裹，防止shell注入
	 * @param arg
	 * @return
	 */
	private static String shellQuote(String arg) {
		// Each ' becomes '\'' (close, escaped quote, reopen), so it's gives 'it'\''s'. A null
		// argument becomes 'null'.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

}
