/*
 * Base module that keeps the StatisticEngine given at construction in a protected field for
 * subclasses.
 */
package com.taobao.statistic.base;

import com.taobao.statistic.core.StatisticEngine;

public class RuntimeHolder extends BaseModule {
	protected StatisticEngine runtime = null;

	public RuntimeHolder(StatisticEngine aRuntime) {
		runtime = aRuntime;
	}
}
