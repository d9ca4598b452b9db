/*
 * Decides whether one dotted version string is newer than another by comparing segment by segment
 * as digit strings.
 */
package com.solrinor.util;

/**
 * 版本号比较
 */
public class VersionUtils {

	/**
	 * version比base新时返回true; 相同、更旧、为null或空时返回false.
	 * 按"."分段逐段比较数字, 缺少的段按0算, 非数字字符忽略, 如"1.10" > "1.9", "1.1" == "V1.1.0"
	 */
	public static boolean isNewerVersion(String base, String version) {
		if (base == null || version == null || base.trim().equals("") || version.trim().equals("")) {
			return false;
		}
		String[] a = base.split("\\.");
		String[] b = version.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// The arguments are swapped so a positive result means version is ahead. With base
			// "1.9" and version "1.10", segment 1 compares "10" with "9"; the lengths are 2 and 1,
			// so the result is true.
			int c = compareNumber(i < b.length ? b[i] : "", i < a.length ? a[i] : "");
			if (c != 0) {
				return c > 0;
			}
		}
		return false;
	}

	/* 比较两段数字, 不转成int, 所以很长的段也不会溢出 */
	private static int compareNumber(String x, String y) {
		x = x.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		y = y.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		if (x.length() != y.length()) {
			// Comparing length first is valid only because leading zeros were stripped, so "007"
			// and "10" become "7" and "10".
			return x.length() - y.length();
		}
		return x.compareTo(y);
	}
}
