/*
 * Tests the SDK's crash handling under Robolectric. Each test installs a recording handler as the
 * default before starting the engine, and after uninit puts back the JVM's own handler. Crashes
 * are raised by calling the current default handler directly. Results are read through
 * EngineLifecycleTest.lines by event id: uncaught crashes under 1, caught app exceptions under 2
 * and the SDK's own under 6002. Other tests cover daemon-thread listeners, a dispatch thread that
 * dies, turning the handler off, and the toast-and-restart mode.
 */
package com.taobao.statistic;

import static com.taobao.statistic.EngineLifecycleTest.lines;
import static com.taobao.statistic.EngineLifecycleTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.taobao.statistic.core.Config;
import com.taobao.statistic.core.MethodEnum;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.util.ActionBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Crash handling through TBS.CrashHandler: the engine's crash channel stands before the app's
 * previous uncaught exception handler.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** The handler that was there before the SDK: the one that ends the app. */
    static class PreviousHandler implements Thread.UncaughtExceptionHandler {
        /**
         * The last throwable passed on; it stays null when the SDK keeps the crash to itself.
         */
        Throwable caught;

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            caught = ex;
        }
    }

    private Thread.UncaughtExceptionHandler jvmHandler;
    private PreviousHandler previous = new PreviousHandler();
    /**
     * Set only by the OnCrashCaughtListener registered in setUp.
     */
    private boolean crashTold = false;

    @Before
    public void setUp() {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This recorder is installed before the engine starts. The tests expect crashes the SDK
        // passes on to land here.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        Config.setDefaultUrls("", "", "");
        // start must return 0, or no test here runs against a live engine.
        assertEquals(0, start("crash"));
        TBS.CrashHandler.setOnCrashCaughtListener(new TBS.CrashHandler.OnCrashCaughtListener() {
            @Override
            public void OnCrashCaught() {
                crashTold = true;
            }
        });
        // no toast and no wait before the previous handler
        TBS.CrashHandler.disableEffect();
    }

    @After
    public void tearDown() {
        TBS.uninit();
        // Restoring the JVM's handler keeps this recorder from catching crashes in later tests in
        // the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private static StatisticEngine engine() {
        // The one engine behind TBS, reached through easytrace. Its config, callback handler and
        // exec proxy are used below.
        return TBS.EasyTrace.getUserTrackRuntime();
    }

    /** The server time arrives: queued calls are replayed from now on; waits for them. */
    private static void live() {
        // Until a server time arrives, calls wait in a queue. Feeding the current time and then
        // waiting for the replay makes the Buy click part of the recent actions before the crash.
        engine().getCallbackHandler().onTimestampArrive(System.currentTimeMillis());
        engine().getExecProxy().awaitReplay();
    }

    /** An exception thrown in the app's own code. */
    private static Throwable appException(String message) {
        Throwable ex = new IllegalStateException(message);
        // A single frame in an app package marks this as the app's own exception. caughtExceptions
        // test files such exceptions under event 2, not under 6002.
        ex.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.example.app.MainActivity", "onClick", "MainActivity.java", 42) });
        return ex;
    }

    private static void crash(Thread thread, Throwable ex) {
        // The handler runs on the test thread, so its effects are done when this call returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
    }

    @Test
    public void uncaughtCrashIsRecordedWithItsKeyAndRecentActionsThenPassedOn() {
        TBS.Page.create("home", "Home");
        TBS.Page.enter("home");
        TBS.Adv.ctrlClicked(CT.Button, "Buy");
        live();
        Throwable boom = appException("boom");
        crash(Looper.getMainLooper().getThread(), boom);
        assertTrue(crashTold);
        assertSame(boom, previous.caught);
        // the handler stopped the engine, which stored the crash event
        String line = lines(1).get(0);
        // The pattern checks page CrashHandler, a key of 32 uppercase hex digits, and the
        // exception class. The click appears in the history as -:Button-Buy.
        assertTrue(line, line.matches(".*\\{Page:CrashHandler,MD5:[0-9A-F]{32},Exception:java.lang.IllegalStateException.*"));
        assertTrue(line, line.contains("OperatorHistory=====>-:Button-Buy"));
    }

    @Test
    public void theRecentActionsWindowJoinsTheNewestOnes() {
        // With three actions and a window of 2, the newest two are joined in order: "b,c".
        ActionBuffer actions = new ActionBuffer();
        for (String action : new String[] { "a", "b", "c" }) {
            actions.addAction(action);
        }
        assertEquals("b,c", actions.joinActions(2, ","));
    }

    @Test
    public void caughtExceptionsAreCountedAndSentAtExit() {
        // The same app exception twice becomes one aggregated line with Count:2, written only at
        // uninit.
        for (int i = 0; i < 2; i++) {
            TBS.CrashHandler.onCaughException(appException("bad"));
        }
        // one of the SDK's own: its stack names the SDK's package
        TBS.CrashHandler.onCaughException(new IllegalArgumentException("own"));
        TBS.uninit();
        // Only one line is stored under 2: the SDK's own exception is counted separately under
        // 6002.
        assertEquals(1, lines(2).size());
        assertTrue(lines(2).get(0), lines(2).get(0).contains("Exception:java.lang.IllegalStateException,Count:2"));
        assertTrue(lines(6002).get(0).contains("Exception:java.lang.IllegalArgumentException,Count:1"));
    }

    @Test
    public void daemonThreadCrashGoesToItsListenerAndTheAppGoesOn() throws InterruptedException {
        final List<String> told = new ArrayList<String>();
        // The named listener is for threads called "worker" and the second listener is for any
        // thread. The first crash reaches only the named one, and after its removal the second
        // crash reaches the general one.
        TBS.CrashHandler.setOnDaemonThreadCrashCaughtListener("worker", new TBS.CrashHandler.OnDaemonThreadCrashCaughtListener() {
            @Override
            public void OnDaemonThreadCrashCaught(Thread thread) {
                told.add("worker:" + thread.getName());
            }
        });
        TBS.CrashHandler.setOnDaemonThreadCrashCaughtListener(new TBS.CrashHandler.OnDaemonThreadCrashCaughtListener() {
            @Override
            public void OnDaemonThreadCrashCaught(Thread thread) {
                told.add("any:" + thread.getName());
            }
        });
        crashDaemon("worker");
        TBS.CrashHandler.removeDaemonThreadCrashCaughtListener("worker");
        crashDaemon("worker");
        assertEquals(java.util.Arrays.asList("worker:worker", "any:worker"), told);
        // Daemon crashes are not passed on, do not tell the crash listener and do not stop the
        // engine.
        assertNull(previous.caught);
        assertFalse(crashTold);
        assertTrue(engine().getConfig().isInitialized());
    }

    /**
     * The uncaught handler runs on the dying thread before it ends, so join returns only after the
     * handler has finished.
     */
    private static void crashDaemon(String name) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("daemon");
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        thread.join();
    }

    @Test
    public void deadDispatchThreadIsRestartedAndLaterEventsArrive() {
        // Going live first makes the next call replay at once on the dispatch thread.
        live();
        // a call whose replay fails: the dispatch thread dies
        engine().getExecProxy().call(MethodEnum.COMMIT_EVENT_2, "Page_Home", "not an event id");
        TBS.Ext.commitEvent("Page_Home", 19001, "after");
        TBS.uninit();
        assertEquals(1, lines(19001).size());
        assertNull(previous.caught);
    }

    @Test
    public void turnedOffLeavesCrashesToThePreviousHandler() {
        // When turned off, the crash goes straight to the previous handler: the listener is not
        // told and nothing is stored under 1.
        TBS.CrashHandler.turnOff();
        Throwable boom = appException("boom");
        crash(Looper.getMainLooper().getThread(), boom);
        assertSame(boom, previous.caught);
        assertFalse(crashTold);
        TBS.uninit();
        assertTrue(lines(1).isEmpty());
    }

    @Test
    public void crashShowsTheToastAndRestartsTheActivityUpToTheGivenTimes() throws InterruptedException {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // enableEffectMode undoes setUp's disableEffect. The final 1 allows one restart, since the
        // second crash schedules none.
        TBS.CrashHandler.enableEffectMode();
        TBS.CrashHandler.setToastStyle(0, "Restarting");
        TBS.CrashHandler.withRestart(Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN)).setup().get(), 100, 1);
        crash(Looper.getMainLooper().getThread(), appException("boom"));
        assertEquals("Restarting", toast(1));
        // The restart is an AlarmManager pending intent. Its saved intent is the crashed
        // activity's ACTION_MAIN intent.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());

        // the restarted activity crashes too: it is not restarted again
        assertEquals(0, start("crash"));
        // A null text makes the toast fall back to the built-in default message checked below.
        TBS.CrashHandler.setToastStyle(0, null);
        TBS.CrashHandler.withRestart(Robolectric.buildActivity(Activity.class, restart).setup().get(), 100, 1);
        crash(Looper.getMainLooper().getThread(), appException("boom"));
        assertEquals("程序开个小差，正在退出", toast(2));
        // No alarm is scheduled, because the one allowed restart is spent.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** The latest toast, once the toast thread has shown the n-th. */
    private static String toast(int n) throws InterruptedException {
        // Toasts are shown from another thread, so this polls up to 100 times 20 ms, about 2 s.
        // After a timeout it still returns the latest toast so the assertion shows what did
        // appear.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < n; i++) {
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
