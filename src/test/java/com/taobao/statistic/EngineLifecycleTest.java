/*
 * Tests engine startup and shutdown, and supplies the static helpers the other test classes
 * import. start sets environment, key, channel and debug mode, runs init and returns the status
 * its listener reported, while traced, lines and tracedEvent read the trace lines that ShadowLog
 * captured. Each test begins with empty default URLs and ends with uninit, so no engine runs on
 * into the next test. Assertions read the log after uninit, because stopping the engine is what
 * replays the queued calls into trace lines.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taobao.statistic.core.Config;
import com.taobao.statistic.core.ConfigStore;
import com.taobao.statistic.module.record.RecordManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.garnevio.android.library.dispatch.AsyncDispatcher;
import org.garnevio.android.library.dispatch.DispatchListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine starts and stops through TBS.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // no collector: nothing is posted
        Config.setDefaultUrls("", "", "");
    }

    @After
    public void tearDown() {
        // Runs after each test, even one that failed midway, so the next start begins from a
        // stopped engine.
        TBS.uninit();
    }

    /** Starts the engine with a key, debug on; the listener's status. */
    static int start(String appKey) {
        // The listener writes into this one-element array; reading -1 means onFinish had not run
        // before init returned.
        final int[] status = { -1 };
        TBS.setEnvironment(RuntimeEnvironment.getApplication());
        TBS.setKey(appKey, "secret");
        TBS.setChannel("store@promo");
        TBS.turnDebug();
        TBS.init(new TBS.OnInitFinishListener() {
            @Override
            public void onFinish(int s) {
                status[0] = s;
            }
        });
        return status[0];
    }

    /** The readable trace lines logged so far. */
    static List<String> traced() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TraceContent(\u221A)")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The traced lines of one event. */
    static List<String> lines(int eventId) {
        List<String> result = new ArrayList<String>();
        for (String line : traced()) {
            // A trace line names its event as "(id:" then a name, as in "(2101:PAGE_CTL_CLICKED)",
            // so the parenthesis and colon keep id 210 from matching 2101.
            if (line.contains("(" + eventId + ":")) {
                result.add(line);
            }
        }
        return result;
    }

    static boolean tracedEvent(int eventId) {
        return !lines(eventId).isEmpty();
    }

    @Test
    public void startsTracesInitAndExitEventsAndStoresThem() {
        assertEquals(0, start("lifecycle"));
        // no server time has come: the events wait, and exit gives them the local time
        TBS.uninit();
        assertTrue(tracedEvent(1002));
        assertTrue(tracedEvent(1010));
        assertTrue(tracedEvent(1004));
        // The package is read back from the store under .UTSystemConfig and the package name; a
        // non-null result shows the exit also stored the events.
        ConfigStore store = new ConfigStore(app, "", ".UTSystemConfig" + File.separator + app.getPackageName());
        assertNotNull(new RecordManager(store, null).getRecordPackage(false, new ArrayList<String>()));

        // Clearing the log leaves only the second run's lines, so event 1003 is checked for the
        // restart alone.
        ShadowLog.clear();
        assertEquals(0, start("lifecycle"));
        TBS.uninit();
        assertTrue(tracedEvent(1003));
    }

    @Test
    public void theCallQueueHandsOnEqualCallsEachTime() {
        final List<String> got = new CopyOnWriteArrayList<String>();
        // Two equal strings added in a row must both reach the listener, in order, rather than
        // being merged as duplicates.
        AsyncDispatcher<String> queue = new AsyncDispatcher<String>(new DispatchListener<String>() {
            @Override
            public void dispatch(String call) {
                got.add(call);
            }
        }, false);
        queue.add("e");
        queue.add("e");
        // The list is checked right after shutdown, so both calls have been dispatched by the time
        // it returns.
        queue.shutdown();
        assertEquals(Arrays.asList("e", "e"), got);
    }

    @Test
    public void initWithoutKeyFinishesWithStatus2ThenStartsWithIt() {
        final int[] status = { -1 };
        TBS.setEnvironment(app);
        TBS.init(new TBS.OnInitFinishListener() {
            @Override
            public void onFinish(int s) {
                status[0] = s;
            }
        });
        // Without setKey, init reports status 2 through the listener before it returns.
        assertEquals(2, status[0]);
        // with the key set, init is tried again
        assertEquals(0, start("lifecycle"));
    }
}
