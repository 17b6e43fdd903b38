/*
 * Tests the IM open API against an IM app registered in Robolectric's package manager. One test
 * sends each message kind and checks the started intent's target, its new-task flag and its
 * per-type extras. The other checks the negative codes returned for a missing app, a wrong
 * signature, empty text and a missing receive activity, and that none of these starts anything.
 * The helpers share the app id "app1", the request id "r1" and the number 270, which sent asserts
 * on every intent.
 */
package com.alibaba.mobileim.sdk.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IM open API hands each message to the installed IM app's receive activity. */
@RunWith(RobolectricTestRunner.class)
public class WWApiImplTest {
	static final String IM = "com.alibaba.mobileim";
	static final String RECEIVER = "com.alibaba.mobileim.ui.sharereceive.ThridAppShareReceiveActivity";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Registers the IM app (versionCode 270), with its receive activity when withReceiver. */
	public static void installIm(Application app, boolean withReceiver, String signature) {
		// The PackageInfo is built by hand. Its versionCode of 270 is the same number that sent
		// checks as message_sdk_version.
		PackageInfo pi = new PackageInfo();
		pi.packageName = IM;
		pi.versionCode = 270;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = IM;
		// Signature takes hex text; both tests pass "0102".
		pi.signatures = new Signature[] { new Signature(signature) };
		// The failure test installs the app without this activity to reach the -3 case.
		if (withReceiver) {
			ActivityInfo ai = new ActivityInfo();
			ai.packageName = IM;
			ai.name = RECEIVER;
			ai.applicationInfo = pi.applicationInfo;
			pi.activities = new ActivityInfo[] { ai };
		}
		// After this call, the package manager the API queries reports the IM app as installed.
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/**
	 * Pops the next started activity, asserts the fields every send carries, and returns the
	 * extras for the per-type checks. A missing intent fails here with a NullPointerException.
	 */
	private Bundle sent(int expectedType) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(RECEIVER, intent.getComponent().getClassName());
		assertEquals(IM, intent.getComponent().getPackageName());
		// started from the application context, so in a task of its own
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Bundle extras = intent.getExtras();
		assertEquals(expectedType, extras.getInt("message_type"));
		assertEquals("app1", extras.getString("message_from"));
		assertEquals(270, extras.getInt("message_sdk_version"));
		assertEquals("r1", extras.getString("wwapi_basereq_id"));
		return extras;
	}

	/**
	 * Wraps the message in a request with id "r1", which sent checks as wwapi_basereq_id, and
	 * returns sendReq's code. That code is 0 for each successful send here.
	 */
	private int send(ApiHandler api, BaseMessage message) {
		SendMessageRequest req = new SendMessageRequest(message);
		req.setId("r1");
		return api.sendReq(req);
	}

	@Test
	public void sendsEachMessageTypeToTheImApp() {
		installIm(app, true, "0102");
		// With true as the last argument, the signature check is ignored; the failure test shows
		// false failing with the same app installed.
		ApiHandler api = ImApiFactory.createApi(app, "app1", true);
		assertEquals(true, api.isAppSupported());
		// The 8x8 bitmap serves both the horizontal and the vertical message; each arrives as a
		// byte array whose content is not checked.
		Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

		// Each kind goes out under its own message_type (text 1, image 2, horizontal 3, vertical
		// 4, compound 5, link 6) and its own extras keys.
		WWTextMessage text = new WWTextMessage();
		text.setText("hello");
		assertEquals(0, send(api, text));
		assertEquals("hello", sent(1).getString("text_message_text"));

		WWLinkMessage link = new WWLinkMessage();
		link.setText("see");
		link.setLink("http://a.b/c");
		assertEquals(0, send(api, link));
		Bundle b = sent(6);
		assertEquals("http://a.b/c", b.getString("link_message_link"));
		assertEquals("see", b.getString("link_message_text"));

		WWHorizontalMessage hor = new WWHorizontalMessage();
		hor.setImageBitmap(pic);
		hor.setLink("http://a.b/h");
		hor.setText("h");
		assertEquals(0, send(api, hor));
		b = sent(3);
		assertEquals("http://a.b/h", b.getString("horizotal_message_link"));
		assertEquals("h", b.getString("horizotal_message_text"));
		assertNotNull(b.getByteArray("horizotal_message_data"));

		WWVerticalMessage ver = new WWVerticalMessage();
		ver.setTitle("T");
		ver.setText("v");
		ver.setImageBitmap(pic);
		ver.setLink("http://a.b/v");
		assertEquals(0, send(api, ver));
		b = sent(4);
		assertEquals("T", b.getString("vertical_message_title"));
		assertEquals("v", b.getString("vertical_message_text"));
		assertEquals("http://a.b/v", b.getString("vertical_message_link"));
		assertNotNull(b.getByteArray("vertical_message_data"));

		WWImageMessage image = new WWImageMessage();
		// An image message carries only its path and MIME type; the path is checked, the MIME type
		// is not.
		image.setImagePath("/sdcard/a.png");
		image.setMimeType("image/png");
		assertEquals(0, send(api, image));
		assertEquals("/sdcard/a.png", sent(2).getString("image_message_path"));

		WWCompoundMessage compound = new WWCompoundMessage();
		compound.setImagePath("/sdcard/c.png");
		compound.setLink("http://a.b/c");
		compound.setText("c");
		compound.setTitle("C");
		WWCompoundMessage.CompoundItem item = new WWCompoundMessage.CompoundItem();
		item.setText("one");
		// A single item with only its text set serialises to [{"text":"one"}], so unset item
		// fields do not appear in the flow.
		compound.setMessages(java.util.Collections.singletonList(item));
		assertEquals(0, send(api, compound));
		b = sent(5);
		assertEquals("C", b.getString("compound_message_title"));
		assertEquals("[{\"text\":\"one\"}]", b.getString("compound_message_flow"));
	}

	@Test
	public void failuresReturnTheirCodesAndStartNothing() {
		// The API is created before any app is installed, so sending returns -1 and isAppSupported
		// is false.
		ApiHandler api = ImApiFactory.createApi(app, "app1", true);
		WWTextMessage text = new WWTextMessage();
		text.setText("hello");
		assertEquals(-1, send(api, text)); // no IM app installed
		assertEquals(false, api.isAppSupported());

		// The app is now installed, but without its receive activity.
		installIm(app, false, "0102");
		// a signature other than the IM app's own fails unless ignored
		assertEquals(-1, send(ImApiFactory.createApi(app, "app1", false), text));
		// A text message with no text returns -2, even with the app installed and the signature
		// check ignored.
		assertEquals(-2, send(api, new WWTextMessage())); // empty text
		// Makes Robolectric refuse to start an activity that no installed package declares, so the
		// missing receiver surfaces as -3.
		shadowOf(app).checkActivities(true);
		assertEquals(-3, send(api, text)); // no receive activity answers
		// The queue is empty, so none of the four failed sends started an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
