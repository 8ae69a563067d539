/*
 * Holds a task's log: one progress line that each set replaces, and appended lines kept in order.
 * getInfos returns the live list itself.
 */
package com.hh.frame.common.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志信息：当前进度行与依次追加的日志行
 */
public class LogBean {
	// 当前进度，每次设置时替换
	private String runTimeInfo;
	// 追加的日志行，按顺序
	private List<String> infos = new ArrayList<String>();

	public String getRunTimeInfo() {
		return runTimeInfo;
	}

	public void setRunTimeInfo(String runTimeInfo) {
		this.runTimeInfo = runTimeInfo;
	}

	public List<String> getInfos() {
		return infos;
	}

	public void addInfo(String info) {
		infos.add(info);
	}

}
