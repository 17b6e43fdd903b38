/*
 * Tests easytrace end to end under Robolectric. Traced activities, platform and support fragments,
 * and manual pages run through their lifecycle; after uninit, the stored lines are filtered by
 * event id and page name. setUp gives every name in PAGES a collecting config except Off, which
 * gets a non-collecting one, and Manual, which gets none. tearDown clears them all because the
 * configs live in a static map. The events checked are 2101 for clicks, 2001 for page visits with
 * their click counts, and 6688 for the debug leave.
 */
package com.taobao.statistic;

import static com.taobao.statistic.EngineLifecycleTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.taobao.statistic.config.trace.TraceConfig;
import com.taobao.statistic.core.Config;
import com.taobao.statistic.easytrace.EasyTraceActivity;
import com.taobao.statistic.easytrace.EasyTraceClickUtil;
import com.taobao.statistic.easytrace.EasyTraceFragment;
import com.taobao.statistic.easytrace.EasyTraceFragmentActivity;
import com.taobao.statistic.easytrace.EasyTraceFragmentV4;
import com.taobao.statistic.easytrace.EasyTraceIntegrator;
import com.taobao.statistic.util.HashUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Easytrace pages and clicks reach the main engine.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyTraceTest {

    /**
     * The second button has one Button sibling before it, so its xpath step is Button[1].
     */
    public static class Traced extends EasyTraceActivity {
        Button button;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            layout.addView(new Button(this));
            button = new Button(this);
            layout.addView(button);
            setContentView(layout);
        }
    }

    /**
     * No config is set under this name and there is no layout, so only the automatic page path is
     * exercised.
     */
    public static class Untraced extends EasyTraceActivity {
    }

    public static class Frag extends EasyTraceFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getActivity());
        }
    }

    public static class FragV4 extends EasyTraceFragmentV4 {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getActivity());
        }
    }

    /**
     * A plain platform Activity, not an easytrace base. commitNow attaches the fragment's view
     * during setup.
     */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout layout = new FrameLayout(this);
            layout.setId(7);
            setContentView(layout);
            getFragmentManager().beginTransaction().add(7, new Frag()).commitNow();
        }
    }

    /**
     * The support host is itself an easytrace page and is recorded under HostV4.
     */
    public static class HostV4 extends EasyTraceFragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout layout = new FrameLayout(this);
            layout.setId(7);
            setContentView(layout);
            getSupportFragmentManager().beginTransaction().add(7, new FragV4()).commit();
        }
    }

    /**
     * Manual is listed so that tearDown clears it too, though setUp leaves it without a config.
     */
    private static final String[] PAGES = {"Traced", "Frag", "FragV4", "HostV4", "Manual", "Off"};

    @Before
    public void setUp() {
        Config.setDefaultUrls("", "", "");
        assertEquals(0, start("easytrace"));
        for (String page : PAGES) {
            EasyTraceClickUtil.setTraceConfig(page, new TraceConfig(!page.equals("Off")));
        }
        // Null removes the config, so Manual has none.
        EasyTraceClickUtil.setTraceConfig("Manual", null);
    }

    @After
    public void tearDown() {
        TBS.uninit();
        for (String page : PAGES) {
            EasyTraceClickUtil.setTraceConfig(page, null);
        }
    }

    /** The traced lines of one event on one page. */
    private static List<String> lines(int eventId, String page) {
        List<String> result = new ArrayList<String>();
        for (String line : EngineLifecycleTest.lines(eventId)) {
            // The trailing comma keeps "Host" from matching HostV4's lines.
            if (line.contains("Page:" + page + ",")) {
                result.add(line);
            }
        }
        return result;
    }

    @Test
    public void activityPageRecordsEnterLeaveAndClickWithXpath() {
        ActivityController<Traced> controller = Robolectric.buildActivity(Traced.class).setup();
        controller.get().button.performClick();
        // getTraceInfo recomputes the xpath from where the view stands, so it is read while the
        // button is still attached.
        String xpath = EasyTraceClickUtil.getInstance().getTraceInfo(controller.get().button).getXPath();
        // Pausing the activity is its leave. The leave should store the visit with its click
        // counts and, with debug on, event 6688.
        controller.pause();
        TBS.uninit();
        assertTrue(xpath, xpath.endsWith("/LinearLayout[0]/Button[1]"));
        List<String> clicks = lines(2101, "Traced");
        assertEquals(1, clicks.size());
        assertTrue(clicks.get(0), clicks.get(0).contains(xpath));
        List<String> visits = lines(2001, "Traced");
        assertEquals(1, visits.size());
        // The visit line carries the click count as xpath=count, here 1 for the single click.
        assertTrue(visits.get(0), visits.get(0).contains(xpath + "=1"));
        // debug is on: leave commits 6688 with the page name and its hash
        List<String> debug = lines(6688, "Traced");
        assertEquals(1, debug.size());
        assertTrue(debug.get(0), debug.get(0).contains("_xPath=Traced")
                && debug.get(0).contains("_xp=" + HashUtil.hash("Traced")));
    }

    @Test
    public void fragmentsAndFragmentActivityRecordTheirOwnPages() {
        // Pausing each host makes its pages leave.
        Robolectric.buildActivity(Host.class).setup().pause();
        Robolectric.buildActivity(HostV4.class).setup().pause();
        TBS.uninit();
        assertEquals(1, lines(2001, "Frag").size());
        assertEquals(1, lines(2001, "FragV4").size());
        assertEquals(1, lines(2001, "HostV4").size());
        // the platform host is no easytrace page
        assertEquals(0, lines(2001, "Host").size());
    }

    @Test
    public void pageWithoutConfigIsLeftOutAutomaticallyButTracedManually() {
        // Untraced has no config, so its automatic enter and leave record nothing.
        Activity activity = Robolectric.buildActivity(Untraced.class).setup().pause().get();
        // Manual has no config either, yet the manual path records it; only Off's explicit
        // non-collect config stops that path.
        EasyTraceIntegrator.easyTraceEnterPageMaual(activity, "Manual");
        EasyTraceIntegrator.easyTraceLeavePageMaual(activity, "Manual");
        // an explicit non-collect config stops the manual path too
        EasyTraceIntegrator.easyTraceEnterPageMaual(activity, "Off");
        EasyTraceIntegrator.easyTraceLeavePageMaual(activity, "Off");
        TBS.uninit();
        assertEquals(0, lines(2001, "Untraced").size());
        assertEquals(1, lines(2001, "Manual").size());
        assertEquals(0, lines(2001, "Off").size());
    }
}
