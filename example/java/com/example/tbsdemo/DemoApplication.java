/*
 * Starts the statistics SDK when the example app starts. It points the SDK's three default upload
 * URLs at a local collector, sets the environment, key and channel, turns on debug, initialises
 * the SDK, and lets easytrace collect DemoActivity.
 */
package com.example.tbsdemo;

import android.app.Application;

import com.taobao.statistic.TBS;
import com.taobao.statistic.config.trace.TraceConfig;
import com.taobao.statistic.core.Config;
import com.taobao.statistic.easytrace.EasyTraceClickUtil;

/**
 * The example app: starts the SDK, pointed at the collector on this machine (collector.port).
 */
public class DemoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The port comes from the collector.port system property and falls back to 8080. The three
		// URLs share this base.
		String collector = "http://127.0.0.1:" + System.getProperty("collector.port", "8080") + "/rest/";
		Config.setDefaultUrls(collector + "ur", collector + "gc", collector + "er");
		TBS.setEnvironment(this);
		TBS.setKey("demo-key", "demo-secret");
		TBS.setChannel("demo");
		TBS.turnDebug();
		TBS.init(new TBS.OnInitFinishListener() {
			public void onFinish(int status) {
				System.out.println("TBS.init finished: " + status);
			}
		});
		// Without a collecting config, easytrace records nothing for DemoActivity.
		EasyTraceClickUtil.setTraceConfig("DemoActivity", new TraceConfig(true));
	}
}
