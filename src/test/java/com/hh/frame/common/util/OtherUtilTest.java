/*
 * Checks formatFileSize just below and at the byte-to-KB step, a fractional KB, an exact GB, and
 * 2^50 bytes staying in TB as 1024.00.
 */
package com.hh.frame.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OtherUtilTest {
	@Test
	void formatFileSizeStepsBy1024() {
		assertEquals("1023B", OtherUtil.formatFileSize(1023));
		assertEquals("1.00KB", OtherUtil.formatFileSize(1024));
		assertEquals("1.50KB", OtherUtil.formatFileSize(1536));
		assertEquals("1.00GB", OtherUtil.formatFileSize(1L << 30));
		assertEquals("1024.00TB", OtherUtil.formatFileSize(1L << 50));
	}
}
