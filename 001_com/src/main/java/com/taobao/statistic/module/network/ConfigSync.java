package com.taobao.statistic.module.network;

import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.StatisticEngine;

/**
 * The engine's config sync part; the sync itself runs in module.config.ConfigManager.
 */
public class ConfigSync extends RuntimeHolder {

	public ConfigSync(StatisticEngine aRuntime) {
		super(aRuntime);
	}
}
