/*
 * Converts Properties objects to arrays and comma-joined strings, and merges two sets with new
 * values winning. toStringArray lists keys through propertyNames, which also reaches default
 * properties, while toQueryString walks keySet, which does not.
 */
package com.taobao.statistic.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.garnevio.android.utils.StringUtils;

public class PropertiesUtils {

	/**
	 * 整理Properties对象,转换成列表型数组
	 * 
	 * @param pNewProperties
	 * @return
	 */
	public static String[] toStringArray(Properties pNewProperties) {
		// A null input returns null; an empty Properties returns an empty array.
		String[] lArgs = null;
		if (null != pNewProperties) {
			List<String> lList = new ArrayList<String>(pNewProperties.size());
			try {
				final Enumeration<?> lPropertyNames = pNewProperties
						.propertyNames();
				// Each key becomes key=value, e.g. a=1, and a non-String value reads as null. If
				// enumeration fails, the exception is printed and the pairs collected before it
				// are returned.
				while (lPropertyNames.hasMoreElements()) {
					final String lKey = lPropertyNames.nextElement().toString();
					final String lValue = pNewProperties.getProperty(lKey);
					lList.add(lKey + "=" + lValue);
				}
			} catch (Exception e) {
			    e.printStackTrace();
			}

			// 准备传参数
			lArgs = new String[lList.size()];
			lArgs = lList.toArray(lArgs);
		}
		return lArgs;
	}

	/**
	 * 合并新旧两种属性
	 * 
	 * @param pNewProperties
	 *            新属性
	 * @param pOldProperties
	 *            旧属性
	 * @return 合并后的属性
	 */
	public static Properties merge(Properties pNewProperties,
			Properties pOldProperties) {
		// Mutates and returns pNewProperties: new {a=1} with old {a=2, b=3} becomes {a=1, b=3}.
		// With one side null the other is returned; both null gives null.
		if (null != pNewProperties && null != pOldProperties) {
			try {
				// 把老属性放入合并属性
				final Enumeration<?> lPropertyNames = pOldProperties
						.propertyNames();
				while (lPropertyNames.hasMoreElements()) {
					final String lKey = lPropertyNames.nextElement().toString();
					if (!pNewProperties.containsKey(lKey)) {
						final String lValue = pOldProperties.getProperty(lKey);
						pNewProperties.setProperty(lKey, lValue);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pNewProperties;
		} else if (null != pOldProperties) {
			return pOldProperties;
		} else {
			return pNewProperties;
		}
	}

	/**
	 * 将Properties对象转成字符串表示
	 * 
	 * @param pProperties
	 * @return
	 */
	public static String toQueryString(Properties pProperties) {
		if (null != pProperties) {
			@SuppressWarnings("rawtypes")
			Iterator lKeys = pProperties.keySet().iterator();
			if (null != lKeys) {
				boolean isFirstFlag = true;
				StringBuffer lSb = new StringBuffer();
				String keyStr = null;
				String objStr = null;
				while (lKeys.hasNext()) {
				    Object key = lKeys.next();
				    keyStr = StringUtils.asString(key);
				    objStr = StringUtils.asString(pProperties.get(key));
					if (!StringUtils.isEmpty(keyStr)) {
						// The flag flips only when a pair is written, so a skipped empty key
						// leaves no leading comma; {a=1, b=2} gives a=1,b=2 in hash order, and an
						// empty set gives an empty string.
						if (isFirstFlag) {
							lSb.append(keyStr).append("=").append(objStr);
							isFirstFlag = false;
						} else {
							lSb.append(",").append(keyStr).append("=")
									.append(objStr);
						}
					}
				}
				return lSb.toString();
			}
		} 
		return null;
	}
}
