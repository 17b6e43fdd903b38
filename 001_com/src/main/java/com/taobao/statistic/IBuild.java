package com.taobao.statistic;

/**
 * Implemented by an optional class com.taobao.statistic.Build that describes the build.
 */
public interface IBuild {
	String getBuildInfo();
}
