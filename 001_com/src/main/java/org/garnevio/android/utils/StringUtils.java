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
		// ValueConverter.asString does the same.
		if (value != null) {
			if (value instanceof String) {
				return ((String) value).toString();
			} else if (value instanceof Integer) {
				int v = ((Integer) value).intValue();
				return "" + v;
			} else if (value instanceof Long) {
				long v = ((Long) value).longValue();
				return "" + v;
			} else if (value instanceof Double) {
				double v = ((Double) value).doubleValue();
				return "" + v;
			} else if (value instanceof Float) {
				float v = ((Float) value).floatValue();
				return "" + v;
			} else if (value instanceof Short) {
				short v = ((Short) value).shortValue();
				return "" + v;
			} else if (value instanceof Byte) {
				byte v = ((Byte) value).byteValue();
				return "" + v;
			} else if (value instanceof Boolean) {
				return ((Boolean) value).toString();
			} else if (value instanceof Character) {
				return ((Character) value).toString();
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
