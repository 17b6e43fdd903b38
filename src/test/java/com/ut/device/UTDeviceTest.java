/*
 * Tests the device id and the broadcast exchange that shares it between apps. The id must stay the
 * same across calls and reloads from DeviceStore. A stored device goes to a querying package only
 * when its checksum matches computeCheckSum. A UTDevice.getUtdid call blocked on another thread
 * takes the id from a reply broadcast unless the reply's checksum is wrong. The helpers build a
 * device with fixed fields and its checksum, send a query as an ordered broadcast and collect sent
 * broadcasts by action.
 */
package com.ut.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id, and sharing it between apps. */
@RunWith(RobolectricTestRunner.class)
public class UTDeviceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void utdidStaysAcrossCallsAndReload() {
		String utdid = UTDevice.getUtdid(app);
		assertTrue(utdid.length() > 0);
		assertEquals(utdid, UTDevice.getUtdid(app));
		assertEquals(utdid, DeviceStore.loadDevice(app).getUtdid());
		// The same id comes back through UTDevice, the stored device and the core DeviceInfo's
		// udid.
		assertEquals(utdid, com.taobao.statistic.core.DeviceInfo.getDevice(app).getUdid());
		// no phone permission: imei and imsi cannot be read
		assertEquals("-", UTDevice.getUtImei(app));
		assertEquals("-", UTDevice.getUtImsi(app));
	}

	private static DeviceInfo device(String utdid) {
		// Every field is set before the checksum is computed, so the saved copy passes the check
		// that the refused-query test breaks.
		DeviceInfo d = new DeviceInfo();
		d.setImei("860000000000001");
		d.setImsi("460000000000001");
		d.setDeviceId("a1b2c3");
		d.setUtdid(utdid);
		d.setCreateTimestamp(1700000000000L);
		d.setCheckSum(DeviceStore.computeCheckSum(d));
		return d;
	}

	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) found.add(i);
		}
		return found;
	}

	private void query() {
		// The query receiver is registered in this app while the query names another package as
		// its source; idling the main looper delivers the ordered broadcast.
		app.registerReceiver(new BQueryWhoHasOne(), new IntentFilter(DeviceStore.QUERY_ACTION));
		app.sendOrderedBroadcast(new Intent(DeviceStore.QUERY_ACTION).putExtra("src", "com.other.app"), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void queryIsAnsweredWithStoredDevice() {
		DeviceStore.saveDevice(device("shared-utdid"), app);
		query();
		List<Intent> replies = sent("UT.FoundIT");
		assertEquals(1, replies.size());
		assertEquals("com.other.app", replies.get(0).getPackage());
		assertEquals("shared-utdid", replies.get(0).getStringExtra("u"));
		// The reply's checksum under S equals one computed afresh from a device with the same
		// fields.
		assertEquals(DeviceStore.computeCheckSum(device("shared-utdid")), replies.get(0).getLongExtra("S", 0));
	}

	@Test
	public void queryIsRefusedWhenStoredChecksumIsWrong() {
		DeviceInfo d = device("shared-utdid");
		// Adding one breaks the match with the fields, so the stored device is not handed out.
		d.setCheckSum(d.getCheckSum() + 1);
		DeviceStore.saveDevice(d, app);
		query();
		assertTrue(sent("UT.FoundIT").isEmpty());
	}

	private static Intent reply(DeviceInfo d) {
		return new Intent("UT.FoundIT").putExtra("e", d.getImei()).putExtra("s", d.getImsi())
				.putExtra("d", d.getDeviceId()).putExtra("u", d.getUtdid())
				.putExtra("t", d.getCreateTimestamp()).putExtra("S", d.getCheckSum());
	}

	/** Runs getDevice on another thread while another app, asked by the query, replies. */
	private String getDeviceAnsweredWith(final Intent answer) throws Exception {
		// Answers the query by passing the prepared reply straight to BFoundIt, the way another
		// app's reply would arrive.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new BFoundIt().onReceive(context, answer);
			}
		}, new IntentFilter(DeviceStore.QUERY_ACTION), DeviceStore.PERMISSION, null);
		final String[] utdid = new String[1];
		// getUtdid runs on its own thread because it waits for a reply that arrives only while
		// this thread idles the main looper.
		Thread asking = new Thread() {
			public void run() {
				utdid[0] = UTDevice.getUtdid(app);
			}
		};
		asking.start();
		while (asking.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return utdid[0];
	}

	@Test
	public void replyWakesWaitingGetDevice() throws Exception {
		assertEquals("other-app-utdid", getDeviceAnsweredWith(reply(device("other-app-utdid"))));
		// A valid reply is also saved, so loading the stored device returns the other app's id.
		assertEquals("other-app-utdid", DeviceStore.loadDevice(app).getUtdid());
	}

	@Test
	public void replyWithWrongChecksumIsDropped() throws Exception {
		DeviceInfo d = device("forged-utdid");
		Intent forged = reply(d).putExtra("S", d.getCheckSum() + 1);
		assertNotEquals("forged-utdid", getDeviceAnsweredWith(forged));
		// latest may be null, but if it is set it must not hold the forged id.
		DeviceInfo latest = BFoundIt.getLatestDevice();
		assertTrue(latest == null || !"forged-utdid".equals(latest.getUtdid()));
	}
}
