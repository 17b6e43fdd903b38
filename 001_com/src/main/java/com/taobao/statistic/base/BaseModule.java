package com.taobao.statistic.base;

/**
 * Base of the engine's modules: start and stop call the hooks a module overrides.
 */
public class BaseModule {

	public void start() {
		onStart();
	}

	public void stop() {
		onStop();
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
