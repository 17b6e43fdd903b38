/*
 * Routes page and fragment lifecycle events into the tracing backend. Each entry point first
 * checks the global trace switch and the per-page collect setting from EasyTraceClickUtil. On
 * entry it reports the page to TBS.Adv and hooks the page's views for click capture; on leave it
 * gathers page-view data from EasyTraceClickUtil and reports that. Activity pages are reported
 * with the flag true and fragments with false. Errors are logged at debug level, but the fragment
 * overloads call hookViews outside a try block, so its exceptions reach the caller.
 */
package com.taobao.statistic.easytrace;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;

import com.taobao.statistic.TBS;
import com.taobao.statistic.config.trace.TraceConfig;
import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.util.HashUtil;
import org.garnevio.android.utils.StringUtils;

import java.util.Properties;

public class EasyTraceIntegrator {
    private static final String TAG = "EasyTraceIntegrator";

    public static void enterPage(Activity activity) {
        try {
            if (isDisableTraceConfig()) {
                return;
            }
            // Pages are keyed by the simple class name, so activities with the same simple name in
            // different packages share one page name.
            String pageName = activity.getClass().getSimpleName();
            if (EasyTraceClickUtil.isCollect(pageName)) {
                TBS.Adv.easyTraceEnter(pageName, true, (String[]) null);
                // Views are hooked only after the enter event is sent, and only for pages that
                // pass isCollect.
                EasyTraceClickUtil.getInstance().hookViews(activity.getWindow().getDecorView());
            }
        } catch (Throwable e) {
            Logger.d(1, TAG, "enterPage has error:", e);
        }
    }

    public static void leavePage(Activity activity) {
        try {
            if (isDisableTraceConfig()) {
                return;
            }
            String pageName = activity.getClass().getSimpleName();
            if (EasyTraceClickUtil.isCollect(pageName)) {
                outputXpathForDebug(pageName);
                // The first argument is null here, where leaveFragmentPage passes the fragment's
                // page name.
                String[] pvdata = EasyTraceClickUtil.getInstance().pvDataAllCollect(null, activity);
                TBS.Adv.easyTraceLeave(pageName, true, pvdata);
            }
        } catch (Throwable e) {
            Logger.d(1, TAG, "leavePage has error:", e);
        }
    }

    /**
     * Commits event 6688 with the xpath and its hash as _xPath and _xp text pairs, only when
     * runtime flags exist and report debug mode.
     */
    public static void outputXpathForDebug(String xpath) {
        StatisticEngine runtime = TBS.EasyTrace.getUserTrackRuntime();
        if (runtime.getRuntimeFlags() != null && runtime.getRuntimeFlags().isDebug()) {
            Properties param = new Properties();
            param.put("_xPath", xpath);
            String xpathHash = String.valueOf(HashUtil.hash(xpath));
            param.put("_xp", xpathHash);
            TBS.Ext.commitEvent(6688, "xPathForEasyTrace", "-", "-",
                    new String[]{"_xPath=" + xpath, "_xp=" + xpathHash});
        }
    }

    @TargetApi(11)
    public static void enterFragmentPage(Fragment fragment) {
        String pageName = fragment.getClass().getSimpleName();
        enterFragmentPage(pageName);
        if (!isDisableTraceConfig() && EasyTraceClickUtil.isCollectFragment(pageName)) {
            EasyTraceClickUtil.getInstance().hookViews(fragment.getView());
        }
    }

    public static void enterFragmentPage(android.support.v4.app.Fragment fragment) {
        String pageName = fragment.getClass().getSimpleName();
        enterFragmentPage(pageName);
        if (!isDisableTraceConfig() && EasyTraceClickUtil.isCollectFragment(pageName)) {
            EasyTraceClickUtil.getInstance().hookViews(fragment.getView());
        }
    }

    /**
     * Fragment pages are tested with isCollectFragment and reported with false, where activity
     * pages use isCollect and true.
     */
    public static void enterFragmentPage(String pageName) {
        try {
            if (isDisableTraceConfig() || !EasyTraceClickUtil.isCollectFragment(pageName)) {
                return;
            }
            TBS.Adv.easyTraceEnter(pageName, false, (String[]) null);
        } catch (Throwable t) {
            Logger.d(1, TAG, "enterFragmentPage has error:", t);
        }
    }

    @TargetApi(11)
    public static void leaveFragmentPage(Fragment fragment) {
        String pageName = fragment.getClass().getSimpleName();
        leaveFragmentPage(pageName, fragment.getActivity());
    }

    public static void leaveFragmentPage(android.support.v4.app.Fragment fragment) {
        String pageName = fragment.getClass().getSimpleName();
        leaveFragmentPage(pageName, fragment.getActivity());
    }

    public static void leaveFragmentPage(String pageName, Activity activity) {
        try {
            if (isDisableTraceConfig() || !EasyTraceClickUtil.isCollectFragment(pageName)) {
                return;
            }
            outputXpathForDebug(pageName);
            String[] pvdata = EasyTraceClickUtil.getInstance().pvDataAllCollect(pageName, activity);
            TBS.Adv.easyTraceLeave(pageName, false, pvdata);
        } catch (Throwable t) {
            Logger.d(1, TAG, "leaveFragmentPage has error:", t);
        }
    }

    private static boolean isDisableTraceConfig() {
        boolean isDisableTraceConfig = false;
        try {
            // The main engine has no easytrace switch of its own: easytrace is off when the
            // engine records no traces.
            isDisableTraceConfig = !TBS.EasyTrace.getUserTrackRuntime().getConfig().isTraceEnabled();
        } catch (Throwable t) {
            // TBS not initialized yet: tracing stays enabled
            Logger.d(1, TAG, "TBS still hasn't been initialed:" + t.getLocalizedMessage());
        }
        return isDisableTraceConfig;
    }

    /**
     * Manual variant for callers that supply their own page name. An empty name is ignored, and
     * the page is skipped only when a TraceConfig exists and says not to collect, so a page with
     * no config is collected.
     */
    public static void easyTraceEnterPageMaual(Activity activity, String pageName) {
        try {
            if (isDisableTraceConfig()) {
                return;
            }
            if (StringUtils.isEmpty(pageName)) {
                return;
            }
            // getInstance is called before the static getTraceConfig lookup, and its result is
            // discarded.
            EasyTraceClickUtil.getInstance();
            TraceConfig traceConfig = EasyTraceClickUtil.getTraceConfig(pageName);
            if (traceConfig != null && !traceConfig.isCollect()) {
                return;
            }
            TBS.Adv.easyTraceEnter(pageName, true, (String[]) null);
            EasyTraceClickUtil.getInstance().hookViews(activity.getWindow().getDecorView());
        } catch (Throwable e) {
            Logger.d(1, TAG, "enterPage has error:", e);
        }
    }

    public static void easyTraceLeavePageMaual(Activity activity, String pageName) {
        try {
            if (isDisableTraceConfig() || StringUtils.isEmpty(pageName)) {
                return;
            }
            EasyTraceClickUtil.getInstance();
            TraceConfig traceConfig = EasyTraceClickUtil.getTraceConfig(pageName);
            if (traceConfig != null && !traceConfig.isCollect()) {
                return;
            }
            outputXpathForDebug(pageName);
            // The manual collector gets the explicit page name, which need not match the
            // activity's class name.
            String[] pvdata = EasyTraceClickUtil.getInstance().pvDataAllCollectEasyTraceManul(null, activity, pageName);
            TBS.Adv.easyTraceLeave(pageName, true, pvdata);
        } catch (Throwable e) {
            Logger.d(1, TAG, "leavePage has error:", e);
        }
    }
}
