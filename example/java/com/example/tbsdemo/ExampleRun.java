package com.example.tbsdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.taobao.statistic.module.data.Yolanda;
import com.ut.share.data.ShareAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric plays the device: it starts the example app from its manifest, opens its page,
 * taps the share button, shares by SMS, finishes the page and runs the upload service that the
 * SDK starts at exit. Run by example/run, which starts the collector stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<DemoActivity> page = Robolectric.buildActivity(DemoActivity.class).setup();
		DemoActivity activity = page.get();
		activity.findViewById(DemoActivity.SHARE_BUTTON).performClick();

		for (int i = 0; i < activity.shareView.targets.size(); i++) {
			ShareAppInfo target = activity.shareView.targets.get(i);
			System.out.println("Share panel: " + target.getSpt());
			if ("SMS".equals(target.getSpt().name())) {
				activity.shareView.pick(i);
			}
		}
		Intent sms = shadowOf(app).getNextStartedActivity();
		System.out.println("Share sent: " + sms.getAction() + " " + sms.getDataString()
				+ " sms_body=" + sms.getStringExtra("sms_body"));

		page.pause().stop().destroy();
		Intent upload = shadowOf(app).getNextStartedService();
		if (upload != null) {
			System.out.println("Upload service started: " + upload.getComponent().getClassName());
			Robolectric.buildService(Yolanda.class, upload).create().startCommand(0, 1);
		}
		Thread.sleep(2000);
	}
}
