package com.ut.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.mobileim.sdk.openapi.WWApiImplTest;
import com.taobao.statistic.TBS;
import com.taobao.statistic.core.Config;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.ut.share.component.ShareComponent;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.data.ShareData;
import com.ut.share.executor.WangxinExecutor;
import com.ut.share.utils.EncodeEntity;
import com.ut.share.view.ShareListener;
import com.ut.share.view.ShareView;

import collector.CollectorServer;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The share panel lists the installed targets and shares through each one's executor. */
@RunWith(RobolectricTestRunner.class)
public class ShareComponentTest {
	static final String LINK = "http://a.com/item?id=1";

	/** The app's view: keeps what it is shown and picks a target as the user would. */
	static class AppView implements ShareView {
		ShareListener listener;
		String title;
		List<ShareAppInfo> apps = new ArrayList<ShareAppInfo>();

		public void setShareListener(ShareListener listener) {
			this.listener = listener;
		}

		public void makeView(String title, List<ShareAppInfo> appList) {
			this.title = title;
			this.apps = appList;
		}

		List<SharePlatform> platforms() {
			List<SharePlatform> list = new ArrayList<SharePlatform>();
			for (ShareAppInfo info : apps) {
				list.add(info.getSpt());
			}
			return list;
		}

		void pick(SharePlatform platform) {
			for (ShareAppInfo info : apps) {
				if (info.getSpt() == platform) {
					listener.onShare(info);
				}
			}
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private AppView view;
	private CollectorServer collector;

	private static void installSendApp(Application app, String pkg) throws Exception {
		ComponentName cn = new ComponentName(pkg, pkg + ".SendActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(cn, filter);
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installSendApp(app, "com.sina.weibo");
		installSendApp(app, "com.qzone");
		WeixinShareTest.installWeixin(app, Build.SDK_INT);
		WWApiImplTest.installIm(app, true, "0102");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new AppView();
		// The app starts the SDK on a page; its uploads go to the collector stand-in.
		collector = new CollectorServer(0).start();
		Config.setDefaultUrls(collector.getUrl("/rest/ur"), collector.getUrl("/rest/gc"), collector.getUrl("/rest/er"));
		TBS.setEnvironment(app);
		TBS.setKey("k1", "s1");
		TBS.turnDebug();
		TBS.init();
		TBS.Page.create("com.x.ItemActivity", "Item");
		TBS.Page.enter("com.x.ItemActivity");
	}

	@After
	public void tearDown() {
		TBS.uninit();
		collector.stop();
	}

	/** The 5002 events the SDK traced (its debug output), waiting for the dispatch thread. */
	private static List<String> shareEvents(int expected) throws InterruptedException {
		List<String> events = new ArrayList<String>();
		for (int i = 0; i < 250 && events.size() < expected; i++) {
			Thread.sleep(20);
			events.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.msg.contains("(5002:")) {
					events.add(item.msg);
				}
			}
		}
		return events;
	}

	private ShareComponent component(ShareData data) {
		ShareComponent component = new ShareComponent(activity, view, data);
		component.setWeixinAppID("wx1");
		component.setWangxinAppID("ww1");
		component.showShareView();
		return component;
	}

	private static ShareData data(Bitmap pic) {
		ShareData data = new ShareData();
		data.setShareInfo("Page_Item", "Title", "Subject", "Look " + LINK + " now", LINK);
		data.setPic(pic);
		return data;
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void showShareViewListsEnabledTargetsInSlotOrder() {
		ShareComponent component = new ShareComponent(activity, view, data(null));
		component.setWeixinAppID("wx1");
		component.setWangxinAppID("ww1");
		component.setDisableSharePlatforms(Collections.singleton(SharePlatform.QZone));
		component.showShareView();
		// QZone is disabled, Tencent Weibo not installed.
		assertEquals(java.util.Arrays.asList(SharePlatform.SinaWeibo, SharePlatform.Weixin, SharePlatform.WeixinPengyouquan,
				SharePlatform.Wangxin, SharePlatform.SMS, SharePlatform.Copy), view.platforms());
		assertEquals("Title", view.title);
	}

	@Test
	public void sharesThroughEachPlatform() throws Exception {
		component(data(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));

		view.pick(SharePlatform.SinaWeibo);
		Intent weibo = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.sina.weibo", "com.sina.weibo.SendActivity"), weibo.getComponent());
		String text = weibo.getStringExtra(Intent.EXTRA_TEXT);
		String key = "ut_sk=" + URLEncoder.encode("1." + TBS.Adv.getUtsid() + ".SinaWeibo.Page_Item", "UTF-8");
		assertEquals("Look " + LINK + "&" + key + " now", text);
		Uri pic = weibo.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(pic.getPath()).length() > 0);

		view.pick(SharePlatform.SMS);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(1, count(sms.getStringExtra("sms_body"), "ut_sk="));

		view.pick(SharePlatform.Copy);
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(".Copy.Page_Item"));

		view.pick(SharePlatform.Wangxin);
		Intent im = shadowOf(app).getNextStartedActivity();
		assertEquals("com.alibaba.mobileim", im.getComponent().getPackageName());
		assertEquals(3, im.getIntExtra("message_type", 0)); // an article with the picture
		assertTrue(im.getStringExtra("horizotal_message_link").startsWith(LINK + "&ut_sk="));

		view.pick(SharePlatform.Weixin);
		SendMessageToWX.Req chat = WeixinShareTest.sentToWeixin(app);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertTrue(((WXWebpageObject) chat.message.mediaObject).webpageUrl.contains(".Weixin.Page_Item"));
		view.pick(SharePlatform.WeixinPengyouquan);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WeixinShareTest.sentToWeixin(app).scene);

		List<String> events = shareEvents(6);
		assertEquals(6, events.size());
		assertTrue(events.get(0), events.get(0).contains("arg1:Page_Item,arg2:" + SharePlatform.SinaWeibo.getValue() + ",arg3:" + LINK));
	}

	@Test
	public void sharesTagTheGivenTextOnceEachTime() {
		component(data(null));
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		view.pick(SharePlatform.Copy);
		view.pick(SharePlatform.Copy);
		assertEquals(1, count(clipboard.getPrimaryClip().getItemAt(0).getText().toString(), "ut_sk="));
	}

	@Test
	public void qrCodeIsSharedAsThePicture() throws Exception {
		ShareData data = data(null);
		data.setEncodeInfo(new EncodeEntity(LINK, 120));
		component(data);
		view.pick(SharePlatform.SinaWeibo);
		Intent weibo = null;
		for (int i = 0; i < 250 && weibo == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			weibo = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(weibo);
		Uri qr = weibo.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(qr.getPath().endsWith("qrcode_pic_tmp.jpg") && new File(qr.getPath()).length() > 0);
	}

	@Test
	public void picturelessWangxinArticleIsReportedAsFailed() {
		ShareData data = data(null);
		data.addCustomParam(SharePlatform.Wangxin, WangxinExecutor.KEY_LAYOUT, "k_vertical");
		component(data);
		view.pick(SharePlatform.Wangxin);
		assertEquals("啊呀，调用旺信失败了", ShadowToast.getTextOfLatestToast());
	}
}
