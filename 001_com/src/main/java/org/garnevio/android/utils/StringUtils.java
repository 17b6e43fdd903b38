package org.garnevio.android.utils;

public class StringUtils {

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Only null and "" count as empty; " " with whitespace does not.
		if (str != null && str.length() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * 将对象转换为字符串, null时返回空字符串
	 * 
	 * @param value
	 * @return
	 */
	public static String asString(Object value) {
		// Null becomes "", and every other type goes to its own toString form;
		// ValueConverter.getString does the same.
		if (value != null) {
			if (value instanceof String) {
				return value.toString();
			} else if (value instanceof Integer) {
				return "" + ((Integer) value).intValue();
			} else if (value instanceof Long) {
				return "" + ((Long) value).longValue();
			} else if (value instanceof Double) {
				return "" + ((Double) value).doubleValue();
			} else if (value instanceof Float) {
				return "" + ((Float) value).floatValue();
			} else if (value instanceof Short) {
				return "" + ((Short) value).shortValue();
			} else if (value instanceof Byte) {
				return "" + ((Byte) value).byteValue();
			} else if (value instanceof Boolean) {
				return value.toString();
			} else if (value instanceof Character) {
				return value.toString();
			} else {
				return value.toString();
			}

		} else {
			return "";
		}
	}

	/**
	 * 将对象转换为字符串，规则同asString
	 */
	public static String toStringValue(Object value) {
		return asString(value);
	}
}
