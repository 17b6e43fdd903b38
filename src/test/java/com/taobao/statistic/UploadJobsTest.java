package com.taobao.statistic;

import static com.taobao.statistic.EngineLifecycleTest.lines;
import static com.taobao.statistic.EngineLifecycleTest.start;
import static com.taobao.statistic.EngineLifecycleTest.tracedEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.taobao.statistic.core.Config;
import com.taobao.statistic.core.ConfigStore;
import com.taobao.statistic.module.g.BaseSampler;
import com.taobao.statistic.module.g.EventSampler;
import com.taobao.statistic.module.data.Yolanda;
import com.taobao.statistic.module.record.RecordManager;

import collector.CollectorServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Upload and config sync against the collector stand-in on loopback: the app's upload, the upload
 * service started at exit, and what config sync returns.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer(0).start();
        Config.setDefaultUrls(collector.getUrl("/rest/ur"), collector.getUrl("/rest/gc"), collector.getUrl("/rest/er"));
    }

    @After
    public void tearDown() {
        TBS.uninit();
        collector.stop();
    }

    /** The trace lines the collector kept for an event, waiting up to 10 s until it has count of them. */
    private List<String> received(int eventId, int count) throws InterruptedException {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 500 && lines.size() < count; i++) {
            Thread.sleep(20);
            lines.clear();
            for (String line : collector.getTraceLines()) {
                if (line.contains("||" + eventId + "||")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private RecordManager.RecordPackage stored() {
        ConfigStore store = new ConfigStore(app, "", ".UTSystemConfig" + File.separator + app.getPackageName());
        return new RecordManager(store, null).getRecordPackage(false, new ArrayList<String>());
    }

    @Test
    public void packagesReachTheCollectorAndAreReleasedAfterOneFailure() throws Exception {
        collector.failNextUpload();
        assertEquals(0, start("upload"));
        // the init events go at once; the failed post is sent again
        assertEquals(1, received(1002, 1).size());
        assertEquals(1, received(1009, 1).size());
        // a full buffer is stored and sent
        String text = new String(new char[200]).replace('\0', 'x');
        for (int i = 0; i < 30; i++) {
            TBS.Ext.commitEvent("Page_Home", 19001, text, "" + i, "a3");
        }
        assertTrue(received(19001, 10).get(0).contains("||Page_Home||19001||" + text + "||0||a3||"));
        for (int i = 0; i < 500 && stored() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(stored());
        assertEquals("upload", collector.getPackages().get(0).getSessionFields().get(12));
    }

    @Test
    public void configSyncMovesTimesSamplesEventsAndMovesUploads() throws Exception {
        collector.setClockOffset(3600 * 1000L);
        collector.setSampling(19002, 0);
        collector.setCollectorUrls(null, collector.getUrl("/moved/ur"), null);
        assertEquals(0, start("sync"));
        String init = received(1002, 1).get(0);
        long traced = Long.parseLong(init.split("\\|\\|")[1]);
        assertTrue(init, Math.abs(System.currentTimeMillis() + 3600 * 1000L - traced) < 60 * 1000L);
        assertTrue(collector.getPackages().get(0).getPath().startsWith("/moved/ur?ak=sync"));

        TBS.Ext.commitEvent("Page_Home", 19002, "dropped", null, null);
        TBS.Ext.commitEvent("Page_Home", 19001, "kept", null, null);
        TBS.uninit();
        assertTrue(tracedEvent(19001));
        assertFalse(tracedEvent(19002));
    }

    @Test
    public void aWhitelistedEventIsAlwaysSampledAndNeverDelayed() {
        BaseSampler rates = new BaseSampler() {
            {
                whitelist = Arrays.asList(19002);
            }
        };
        rates.putRule(19002, 0);
        assertTrue(rates.sample(19002).isOk());
        EventSampler delays = new EventSampler() {
            {
                whitelist = Arrays.asList(19003);
            }
        };
        delays.applyStrategies(Arrays.asList(19003));
        assertFalse(delays.sample(19003).isOk());
    }

    @Test
    public void withServerTimeARevisitLastsFromItsOwnEnter() throws Exception {
        assertEquals(0, start("pages"));
        // with the server time the queued calls replay as they come
        received(1002, 1);
        TBS.Page.create("home", "Home");
        TBS.Page.enter("home");
        Thread.sleep(400);
        TBS.Page.leave("home");
        TBS.Page.enter("home");
        Thread.sleep(100);
        TBS.Page.leave("home");
        TBS.uninit();
        // durations run on the replay's clock, so a busy machine shortens them: compare the visits
        List<String> visits = lines(2001);
        long first = Long.parseLong(visits.get(0).replaceAll(".*Duration:(\\d+).*", "$1"));
        long duration = Long.parseLong(visits.get(1).replaceAll(".*Duration:(\\d+).*", "$1"));
        assertTrue(visits.toString(), duration < first);
    }

    /** Runs the upload service with the intent the app started it with, until it stops itself. */
    private Intent runService() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Yolanda.class.getName(), started.getComponent().getClassName());
        Yolanda service = Robolectric.buildService(Yolanda.class, started).create().startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        return started;
    }

    @Test
    public void serviceStartedAtExitUploadsWhatTheAppLeft() throws Exception {
        // the delayed-event config the sync returns takes effect at the next start
        collector.setDelayedEvents(19003);
        assertEquals(0, start("service"));
        received(1002, 1);
        TBS.Ext.commitEvent("Page_Home", 19001, "left", null, null);
        TBS.uninit();
        assertNotNull(stored());

        // the app starts again while the service sends what it was handed
        assertEquals(0, start("service"));
        received(1003, 1);
        // the two share one package file: the app's upload has ended before the service runs
        for (int i = 0; i < 500 && TBS.EasyTrace.getUserTrackRuntime().getConfig().isUploading(); i++) {
            Thread.sleep(20);
        }
        Intent first = runService();
        assertEquals(collector.getUrl("/rest/ur") + "?ak=service&c=store", first.getStringExtra("url"));
        assertEquals(1, received(19001, 1).size());
        TBS.Ext.commitEvent("Page_Home", 19003, "delayed", null, null);
        TBS.uninit();
        // the service keeps a package the collector refuses and sends it again
        collector.failNextUpload();
        assertTrue(runService().hasExtra("delay"));
        assertEquals(1, received(19003, 1).size());
        assertEquals(2, received(1004, 2).size());
        assertEquals(1, received(19001, 1).size());
        assertNull(stored());
    }
}
