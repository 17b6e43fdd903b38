package com.taobao.statistic.easytrace;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;
import com.taobao.statistic.config.trace.TraceConfig;
import com.taobao.statistic.core.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Which pages and fragments easytrace collects (one TraceConfig per page or fragment class name),
 * the click hooks on a page's views, each view's xpath, and the clicks of each page kept until
 * its leave.
 */
public class EasyTraceClickUtil {
    private static final String TAG = "EasyTraceClickUtil";
    /** The fragment bases put this and their class name in their root view's content description. */
    private static final String FRAGMENT_MARK = "_EasyTraceFragment_";
    private static EasyTraceClickUtil instance = null;
    private static final Map<String, TraceConfig> traceConfigs = new HashMap<String, TraceConfig>();
    /** View's private listener holder and its click listener, for the listener hook. */
    private static Field listenerInfoField = null;
    private static Field clickListenerField = null;

    static {
        try {
            listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            clickListenerField = listenerInfoField.getType().getDeclaredField("mOnClickListener");
            clickListenerField.setAccessible(true);
        } catch (Exception e) {
            listenerInfoField = null;
        }
    }

    private final Map<View, TraceInfo> traceInfos = new WeakHashMap<View, TraceInfo>();
    /** Per page (activity or fragment class name): clicked xpaths and their counts. */
    private final Map<String, Map<String, Integer>> clicks = new HashMap<String, Map<String, Integer>>();

    public static synchronized EasyTraceClickUtil getInstance() {
        if (instance == null) {
            instance = new EasyTraceClickUtil();
        }
        return instance;
    }

    /** Sets (or, with null, removes) the config of a page or fragment class name. */
    public static void setTraceConfig(String pageName, TraceConfig traceConfig) {
        synchronized (traceConfigs) {
            if (traceConfig == null) {
                traceConfigs.remove(pageName);
            } else {
                traceConfigs.put(pageName, traceConfig);
            }
        }
    }

    public static TraceConfig getTraceConfig(String pageName) {
        synchronized (traceConfigs) {
            return traceConfigs.get(pageName);
        }
    }

    /** A page with no config is not collected. */
    public static boolean isCollect(String pageName) {
        TraceConfig traceConfig = getTraceConfig(pageName);
        return traceConfig != null && traceConfig.isCollect();
    }

    /** Fragments have their own configs, under their class names. */
    public static boolean isCollectFragment(String fragmentName) {
        return isCollect(fragmentName);
    }

    /**
     * Hooks every clickable view under root: an accessibility delegate where the view allows it,
     * else a one-shot click listener (put back by the next hook pass).
     */
    public void hookViews(View root) {
        if (root == null) {
            return;
        }
        if (root.isClickable() && !EasyTraceAccessibilityDelegate.install(root)) {
            wrapClickListener(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                hookViews(group.getChildAt(i));
            }
        }
    }

    private static void wrapClickListener(View view) {
        try {
            Object listenerInfo = listenerInfoField.get(view);
            View.OnClickListener original = listenerInfo == null ? null
                    : (View.OnClickListener) clickListenerField.get(listenerInfo);
            if (!(original instanceof EasyTraceClickListener)) {
                EasyTraceClickListener wrapper = new EasyTraceClickListener();
                wrapper.setOriginalClickListener(original);
                view.setOnClickListener(wrapper);
            }
        } catch (Throwable t) {
            Logger.d(1, TAG, "wrapClickListener has error:", t);
        }
    }

    /**
     * Counts a click for the view's page (its collected fragment, else its activity) and, with
     * commit, records it at once as a control click named by the view's xpath.
     */
    public void onViewClicked(View view, boolean commit, String spm) {
        try {
            TraceInfo traceInfo = getTraceInfo(view);
            if (spm != null) {
                traceInfo.setSpm(spm);
            }
            String pageName = getPageName(view);
            if (pageName != null) {
                synchronized (clicks) {
                    Map<String, Integer> pageClicks = clicks.get(pageName);
                    if (pageClicks == null) {
                        pageClicks = new LinkedHashMap<String, Integer>();
                        clicks.put(pageName, pageClicks);
                    }
                    Integer count = pageClicks.get(traceInfo.getXPath());
                    pageClicks.put(traceInfo.getXPath(), count == null ? 1 : count + 1);
                }
            }
            if (commit) {
                // A control click (2101) on the current page, the one easytrace entered last.
                if (traceInfo.getSpm() != null) {
                    TBS.Adv.ctrlClicked(CT.Button, traceInfo.getXPath(), "spm=" + traceInfo.getSpm());
                } else {
                    TBS.Adv.ctrlClicked(CT.Button, traceInfo.getXPath());
                }
            }
        } catch (Throwable t) {
            Logger.d(1, TAG, "onViewClicked has error:", t);
        }
    }

    /** The view's TraceInfo, its xpath taken from where the view stands now. */
    public TraceInfo getTraceInfo(View view) {
        synchronized (traceInfos) {
            TraceInfo traceInfo = traceInfos.get(view);
            if (traceInfo == null) {
                traceInfo = new TraceInfo();
                traceInfos.put(view, traceInfo);
            }
            traceInfo.setXPath(getXPath(view));
            return traceInfo;
        }
    }

    /**
     * "/DecorView/LinearLayout[0]/.../Button[1]": each view's class name from the window's root
     * down, with its index among the siblings of the same class.
     */
    static String getXPath(View view) {
        StringBuilder xpath = new StringBuilder();
        View child = view;
        while (child != null) {
            ViewParent parent = child.getParent();
            String step = child.getClass().getSimpleName();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int index = 0;
                for (int i = 0; i < group.getChildCount() && group.getChildAt(i) != child; i++) {
                    if (group.getChildAt(i).getClass() == child.getClass()) {
                        index++;
                    }
                }
                step = step + "[" + index + "]";
            }
            xpath.insert(0, "/" + step);
            child = parent instanceof View ? (View) parent : null;
        }
        return xpath.toString();
    }

    /** The collected fragment the view stands in (by the fragment bases' mark), else its activity. */
    private static String getPageName(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            CharSequence description = v.getContentDescription();
            if (description != null && description.toString().startsWith(FRAGMENT_MARK)) {
                String fragmentName = description.toString().substring(FRAGMENT_MARK.length());
                if (isCollectFragment(fragmentName)) {
                    return fragmentName;
                }
            }
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? context.getClass().getSimpleName() : null;
    }

    /**
     * At a page's leave: hooks its views again (new views, one-shot listeners) and hands out the
     * clicks counted since its last leave as "xpath=count". A null fragmentName is the activity.
     */
    public String[] pvDataAllCollect(String fragmentName, Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (fragmentName != null) {
            root = findFragmentView(root, fragmentName);
        }
        hookViews(root);
        List<String> pvdata = new ArrayList<String>();
        synchronized (clicks) {
            Map<String, Integer> pageClicks = clicks.remove(fragmentName != null ? fragmentName
                    : activity.getClass().getSimpleName());
            if (pageClicks != null) {
                for (Map.Entry<String, Integer> entry : pageClicks.entrySet()) {
                    pvdata.add(entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        return pvdata.toArray(new String[pvdata.size()]);
    }

    /**
     * A manual page's clicks are its activity's (or fragment's): pageName only names the page
     * the caller leaves.
     */
    public String[] pvDataAllCollectEasyTraceManul(String fragmentName, Activity activity, String pageName) {
        return pvDataAllCollect(fragmentName, activity);
    }

    private static View findFragmentView(View view, String fragmentName) {
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().equals(FRAGMENT_MARK + fragmentName)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFragmentView(group.getChildAt(i), fragmentName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
