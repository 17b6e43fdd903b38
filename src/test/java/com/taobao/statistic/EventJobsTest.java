/*
 * Drives the tracking API end to end and checks the trace lines and log messages it produces.
 * setUp starts an engine with empty collector URLs, each test makes its calls and then calls
 * uninit so the queued calls replay, and the lines helper imported from the lifecycle test filters
 * the readable trace lines by event id. A shadow of TrafficStats gives byte counters that grow at
 * each reading, so the traffic test can predict its totals. Calls that are refused rather than
 * traced are checked through logged, which searches one log tag for a substring.
 */
package com.taobao.statistic;

import static com.taobao.statistic.EngineLifecycleTest.lines;
import static com.taobao.statistic.EngineLifecycleTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.webkit.CookieManager;

import com.taobao.statistic.core.Config;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Page, control, custom, user and other events, UT cookies, traffic and debug output through
 * TBS: each test drives the calls, stops the engine (which replays the queue) and reads the traced
 * lines.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = EventJobsTest.GrowingTrafficStats.class)
public class EventJobsTest {

    /** The app's byte counters grow by 1000 (rx) and 100 (tx) at each reading. */
    @Implements(TrafficStats.class)
    public static class GrowingTrafficStats {
        /**
         * A static counter shared by both readings: each rx reading advances it, and a tx reading
         * reports the count of rx readings made so far.
         */
        static long reads = 0;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // Pre-increment: the first reading returns 1000, the second 2000.
            return ++reads * 1000;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // After the first rx reading this returns 101, after the second 201; the +1 cancels in
            // any difference of two readings.
            return reads * 100 + 1;
        }
    }

    @Before
    public void setUp() {
        Config.setDefaultUrls("", "", "");
        // Every test starts with key events; the UTSID test expects that key inside the id.
        assertEquals(0, start("events"));
    }

    @After
    public void tearDown() {
        // Tests that already stopped the engine reach this second uninit call.
        TBS.uninit();
    }

    /**
     * True if any message under the tag contains the text; refusals and advice are logged this way
     * rather than traced.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pageVisitsGive2001WithPreviousPageAndDuration() {
        TBS.Page.create("home", "Home");
        TBS.Page.enter("home");
        TBS.Page.leave("home");
        TBS.Page.destroy("home");
        // Going back between the two pages makes the cart visit record From:Page_Home and
        // By:Page_Usertrack_Button_SystemBack.
        TBS.Page.goBack();
        TBS.Page.create("cart", "Cart");
        Properties properties = new Properties();
        properties.setProperty("p", "1");
        // Properties set between create and enter show up in the cart visit's line as p=1.
        TBS.Page.updatePageProperties("cart", properties);
        TBS.Page.enter("cart");
        TBS.Page.leave("cart");
        // The name holds the || field separator, so this visit leaves no 2001 line and only the
        // home and cart visits remain.
        TBS.Page.create("bad", "Bad||Name");
        TBS.Page.enter("bad");
        TBS.Page.leave("bad");
        TBS.uninit();
        List<String> pages = lines(2001);
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).contains("Page:Home,From:-,By:-,Duration:"));
        assertTrue(pages.get(1).contains("Page:Cart,From:Page_Home,By:Page_Usertrack_Button_SystemBack,Duration:"));
        assertTrue(pages.get(1).contains("p=1"));
        // a page name with "||" is refused
        assertTrue(logged("TraceFormatError", "Bad||Name"));
    }

    @Test
    public void controlsGive2101_2103_2102() {
        TBS.Page.create("home", "Home");
        TBS.Page.enter("home");
        TBS.Adv.ctrlClicked(CT.Button, "Buy");
        // The long click passes its page name, while the plain click takes Home from the page
        // entered above.
        TBS.Adv.ctrlLongClicked("Home", CT.Button, "Buy");
        TBS.Adv.itemSelected(CT.Button, "List", 3);
        // an empty control name ("Button-") is dropped
        TBS.Adv.ctrlClicked(CT.Button, "");
        TBS.uninit();
        assertEquals(1, lines(2101).size());
        assertTrue(lines(2101).get(0).contains("PAGE_CTL_CLICKED){Page:Home,ControlName:Buy"));
        assertTrue(lines(2103).get(0).contains("ControlName:Buy"));
        assertTrue(lines(2102).get(0).contains("ControlName:List,Index:3"));
    }

    @Test
    public void customEventsKeepTheirArgs() {
        // The page Page_Home is traced as Page:Home, and the fourth argument becomes the Kvs
        // field.
        TBS.Ext.commitEvent("Page_Home", 19001, "a1", "a2", "a3", "k=v");
        Properties properties = new Properties();
        properties.setProperty("x", "1");
        // Events with a string id are all traced as 19999 and carry the name as EventID; a single
        // commit has Duration:0(ms).
        TBS.Ext.commitEvent("buy_click", properties);
        // Begin and end with the same id give one 19999 line whose duration is measured between
        // the two calls.
        TBS.Ext.commitEventBegin("load", null);
        TBS.Ext.commitEventEnd("load", null);
        // The space in the id is refused and logged under EventIDInvalidError, so no third 19999
        // line appears.
        TBS.Ext.commitEvent("bad id", properties);
        // "dep" and "idx" are reserved as written, in lower case
        TBS.Ext.commitEvent("Page_Home", 19002, "a1", null, null, "page=DepositPage");
        TBS.Ext.commitEvent("Page_Home", 19003, "a1", null, null, "x=dep");
        // the same event again within 100 ms is stored once
        TBS.Ext.commitEvent("Page_Home", 19004, "a1", null, null, "k=v");
        TBS.Ext.commitEvent("Page_Home", 19004, "a1", null, null, "k=v");
        TBS.uninit();
        assertTrue(lines(19001).get(0).contains("{Page:Home,arg1:a1,arg2:a2,arg3:a3,Kvs:k=v"));
        List<String> custom = lines(19999);
        assertEquals(2, custom.size());
        assertTrue(custom.get(0).contains("{EventID:buy_click,Duration:0(ms),Kvs:x=1"));
        assertTrue(custom.get(1).contains("{EventID:load,Duration:"));
        assertTrue(logged("EventIDInvalidError", "invalid character"));
        // page=DepositPage is kept since its Dep is capitalised, while x=dep holds the reserved
        // word and is dropped.
        assertEquals(1, lines(19002).size());
        assertEquals(0, lines(19003).size());
        assertEquals(1, lines(19004).size());
    }

    @Test
    public void accountChangesGive1007_1008AndRegister1006() {
        // Two 1007 lines, the second for the second nick, and two 1008 lines, for the first nick
        // and then the second, one as each nick is replaced.
        TBS.updateUserAccount("alice");
        TBS.updateUserAccount("bob");
        TBS.userRegister("bob");
        // a logout with a null nick
        TBS.updateUserAccount(null);
        TBS.uninit();
        assertEquals(2, lines(1007).size());
        assertTrue(lines(1007).get(1).contains("UserNick:bob"));
        assertEquals(2, lines(1008).size());
        // The page field may be empty or any text without a comma; the match fixes only that the
        // first nick follows it.
        assertTrue(lines(1008).get(0), lines(1008).get(0).matches(".*\\{Page:[^,]*,UserNick:alice.*"));
        assertTrue(lines(1008).get(1).contains("UserNick:bob"));
        assertTrue(lines(1006).get(0).contains("UserNick:bob"));
    }

    @Test
    public void otherEventsAndKeptKvs() {
        TBS.Page.create("home", "Home");
        // The key is kept for page home before its value is put, so the city value joins home's
        // 2001 line when the page is left.
        TBS.Adv.keepKvs("home", "city");
        TBS.Adv.putKvs("city", "Hangzhou");
        TBS.Page.enter("home");
        TBS.updateGPSInfo("Home", 120.1, 30.2);
        // A negative longitude leaves no line, so only the first fix gives a 1005 line.
        TBS.updateGPSInfo("Home", -1, 30.2);
        TBS.trade("order42");
        // An empty order id is refused and logged under TradeInvalidException, leaving one 8001
        // line.
        TBS.trade("");
        TBS.Network.download("apps", "item7", 2048, 300, false);
        TBS.Ext.pushArrive("news");
        TBS.Ext.pushDisplay("news");
        TBS.Ext.pushView("news");
        TBS.Ext.searchKeyword("shop", "shoes");
        TBS.Ext.weiboShare("sina", "hello");
        TBS.Page.leave("home");
        TBS.uninit();
        assertEquals(1, lines(1005).size());
        assertTrue(lines(1005).get(0).contains("longitude:120.1,latitude:30.2"));
        assertEquals(1, lines(8001).size());
        assertTrue(lines(8001).get(0).contains("BizOrderID:order42"));
        assertTrue(logged("TradeInvalidException", "BizOrderID"));
        assertTrue(lines(4008).get(0).contains("ItemId:item7,Size:2048B,TimeConsume:300ms"));
        assertTrue(lines(4002).get(0).contains("Category:news"));
        assertTrue(lines(4003).get(0).contains("Category:news"));
        assertTrue(lines(4004).get(0).contains("Category:news"));
        assertTrue(lines(4005).get(0).contains("Category:shop,Keyword:shoes"));
        assertTrue(lines(5001).get(0).contains("Type:sina,Content:hello"));
        assertTrue(lines(2001).get(0).contains("city=Hangzhou"));
    }

    @Test
    public void utsidAndUtCookieGoIntoTheWebViewCookie() {
        // The id holds the app key between underscores, _events_ from setUp.
        String utsid = TBS.Adv.getUtsid();
        assertTrue(utsid.contains("_events_"));
        TBS.Adv.updateUTSIDToCookie("http://shop.example.test/page?x=1");
        // a later UT cookie keeps the keys of the earlier one
        TBS.Adv.updateUTCookie("http://shop.example.test/page", Collections.singletonMap("id", "1"));
        TBS.Adv.updateUTCookie("http://shop.example.test/other", Collections.singletonMap("nick", "a b"));
        String cookie = CookieManager.getInstance().getCookie("http://shop.example.test");
        assertTrue(cookie, cookie.contains("utsid=" + utsid));
        // Either key order is accepted; the space in the nick is form-encoded as a plus sign.
        assertTrue(cookie, cookie.matches(".*utkey=(id=1,nick=a\\+b|nick=a\\+b,id=1).*"));
    }

    @Test
    public void connectionChangesAndExitCommitTheTrafficOfTheSession() {
        // the app moves to Wi-Fi: the receiver charges the bytes so far to the mobile network
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // back to mobile and to Wi-Fi again: each network's intervals add up
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        TBS.uninit();
        String traffic = lines(4007).get(0);
        // Two consecutive counter readings differ by 1000 rx plus 100 tx, 1100 bytes; four
        // intervals, two charged to mobile and two to Wi-Fi, give 4400 in total and 2200 each.
        assertTrue(traffic, traffic.contains("Page:UsertrackUninit,Total:4400B,Mobile:2200B,Wifi:2200B"));
    }

    @Test
    public void debugOutputIsReadableAndValidatorAdvises() {
        TBS.Page.create("main", "MainActivity");
        TBS.Page.enter("main");
        TBS.Adv.ctrlClicked(CT.Button, "OkButton");
        TBS.uninit();
        assertTrue(lines(2101).get(0).contains("(2101:PAGE_CTL_CLICKED){Page:MainActivity,ControlName:OkButton"));
        // the page left open is closed at exit
        assertTrue(lines(2001).get(0).contains("Page:MainActivity"));
        // a short line, or one with no numeric event id, still gives a readable line
        assertEquals("(0:NoMatch){Page:Home,arg1:-,arg2:-,arg3:-,Kvs:-}",
                com.taobao.statistic.module.h.TraceFormatter.formatTrace("t||1||Home"));
        // Advice is matched as a substring of the validator's message, which puts the checked name
        // in parentheses.
        assertTrue(logged("Advice", "(MainActivity)The page name should not end with"));
        assertTrue(logged("Advice", "(OkButton)The control name should not include"));
        // Robolectric's default manifest requests no permissions and declares no service
        assertTrue(logged("PermissionsLabelValidate", "android.permission.INTERNET"));
        assertTrue(logged("ServiceLabelValidate", "module.data.Yolanda"));
    }
}
