package com.ut.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.ut.share.platform.WeixinShare;
import com.ut.share.utils.ShareUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeixinShare hands text and web pages, to a chat or the timeline, to the WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WeixinShareTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Registers WeChat, signed as the WeChat SDK expects, answering the given open API level. */
	static void installWeixin(Application app, int supportApi) throws Exception {
		Field sign = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		sign.setAccessible(true);
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		pi.signatures = new Signature[] { new Signature((String) sign.get(null)) };
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.metaData = new Bundle();
		pi.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** Reads back the request the WeChat SDK handed to the WeChat app. */
	static SendMessageToWX.Req sentToWeixin(Application app) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		return new SendMessageToWX.Req(intent.getExtras());
	}

	@Test
	public void sendsTextToChatAndWebpageToTimeline() throws Exception {
		installWeixin(app, Build.SDK_INT);
		WeixinShare weixin = new WeixinShare(app, "wx1");
		assertTrue(weixin.isAppAvailable() && weixin.isTimelineSupported());

		assertTrue(weixin.sendText("T", "hello", false));
		SendMessageToWX.Req chat = sentToWeixin(app);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals("hello", ((WXTextObject) chat.message.mediaObject).text);
		assertEquals("T", chat.message.title);

		String pic = new File(app.getCacheDir(), "pic.jpg").getPath();
		ShareUtils.saveBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), pic, Bitmap.CompressFormat.JPEG);
		assertTrue(weixin.sendWebpage("T", "about", pic, "http://a.com/x", 100, true));
		SendMessageToWX.Req timeline = sentToWeixin(app);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
		assertEquals("http://a.com/x", ((WXWebpageObject) timeline.message.mediaObject).webpageUrl);
		assertEquals("about", timeline.message.description);
		assertNotNull(timeline.message.thumbData);
	}

	@Test
	public void missingOrOldWeixinIsNotOffered() throws Exception {
		WeixinShare weixin = new WeixinShare(app, "wx1");
		assertFalse(weixin.isAppAvailable());
		assertFalse(weixin.sendText("T", "hello", false));

		installWeixin(app, Build.TIMELINE_SUPPORTED_SDK_INT - 1);
		weixin = new WeixinShare(app, "wx1");
		assertTrue(weixin.isAppAvailable());
		assertFalse(weixin.isTimelineSupported());
	}
}
