/*
 * Formats a byte count for display by dividing by 1024 until the value is below 1024 or the unit
 * is TB. Locale.ROOT keeps the decimal separator a dot.
 */
package com.hh.frame.common.util;

import java.util.Locale;

public class OtherUtil {
	private static final String[] UNITS = { "KB", "MB", "GB", "TB" };

	/**
	 * 格式化文件大小，按1024进位：不足1024为字节（500B），否则保留两位小数（1536为1.50KB）
	 * @param size 字节数
	 * @return
	 */
	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}

		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}

		return String.format(Locale.ROOT, "%.2f%s", value, UNITS[unit]);
	}

}
