/*
 * Helpers for trace text. Two reduce mixed page and control names to their short names, and two
 * check whether an id or a field fits the "||"-separated line format that TraceParser splits.
 */
package com.taobao.statistic.trace;

import org.garnevio.android.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 埋点事件的帮助方法
 * 
 *
 */
public class TraceUtils {

	/**
	 * 抽取页面埋点的页面名称 页面名称具有以下格式 id_name-ref
	 * 
	 * @param mixedPageName
	 *            混合的（包含以上格式）的页面名称
	 * @return 抽取后的页面名称
	 */
	public static String extractPageName(String mixedPageName) {
		if (!StringUtils.isEmpty(mixedPageName)) {
			int pos_id = mixedPageName.indexOf("_");
			// An underscore at index 0 does not count, so "_x" is returned whole. Otherwise
			// "3_Detail-Home" gives "Detail", and "3_Detail" gives "Detail".
			if (pos_id > 0) {
				int pos_ref = mixedPageName.indexOf("-", pos_id);
				if (pos_ref > 0) {
					return mixedPageName
							.substring((pos_id + 1), pos_ref);
				} else {
					return mixedPageName.substring(pos_id + 1);
				}
			}
			return mixedPageName;
		}
		return "";
	}

	/**
	 * 抽取页面埋点的控件名称，取最后一个“-”之后的部分
	 * 
	 * @param mixedControlName
	 *            混合的控件名称
	 * @return 抽取后的控件名称
	 */
	public static String extractControlName(String mixedControlName) {
		if (!StringUtils.isEmpty(mixedControlName)) {
			int pos_id = mixedControlName.lastIndexOf("-");
			// A "-" only at index 0 leaves the name whole. A trailing "-", as in "a-", yields an
			// empty name.
			if (pos_id > 0) {
				int pos_ref = mixedControlName.indexOf("-", pos_id + 1);
				if (pos_ref > 0) {
					return mixedControlName.substring(pos_id + 1, pos_ref);
				} else {
					return mixedControlName.substring(pos_id + 1);
				}
			}
			return mixedControlName;
		}
		return "";
	}

	/**
	 * 检测是否是合法的事件id字段<br>
	 * 格式：<br>
	 * ^[a-zA-Z0-9_-]+$
	 * 
	 * @param pEventID
	 *            事件id
	 * @return 是否符合格式要求
	 */
	public static boolean isValidEventId(String pEventID) {
		boolean lResult = false;
		if (!StringUtils.isEmpty(pEventID)) {
			// matches() must cover the whole string, which gives the ^...$ anchoring. Empty ids
			// are rejected before this.
			Pattern lPattern = Pattern.compile("[a-zA-Z0-9_-]+");
			Matcher lIsValid = lPattern.matcher(pEventID);
			if (lIsValid.matches()) {
				lResult = true;
			}
		}
		return lResult;
	}

	/**
	 * 检测是否是合法的事件字段（不含换行和“||”）
	 */
	public static boolean isValidField(String aFieldContent) {
		return isSafeField(aFieldContent);
	}

	private static boolean isSafeField(String aFieldContent) {
		if (!StringUtils.isEmpty(aFieldContent)) {
			// "||" is TraceParser's field separator, so a field containing it would shift every
			// later field. Empty content counts as valid.
			if (aFieldContent.contains("\n") || aFieldContent.contains("||"))
				return false;
		}
		return true;
	}

}
