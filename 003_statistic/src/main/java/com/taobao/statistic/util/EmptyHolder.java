/*
 * Declares a class with no fields, methods or explicit constructor.
 */
package com.taobao.statistic.util;

public class EmptyHolder {
}
