package org.garnevio.android.utils;

import java.lang.reflect.Method;

public class ReflectionUtils {

	/**
	 * Calls a static method by class and method name. Any failure gives null.
	 */
	public static Object invoke(String className, String methodName, Object[] args, Class<?>[] parameterTypes) {
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getMethod(methodName, parameterTypes);
			return method.invoke(null, args);
		} catch (Throwable e) {
			return null;
		}
	}
}
