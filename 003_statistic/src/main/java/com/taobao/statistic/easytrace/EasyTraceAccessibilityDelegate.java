/*
 * Wraps a view's accessibility delegate so that each click accessibility event the view sends is
 * reported to EasyTraceClickUtil before being passed on. install reads the view's current delegate
 * through a reflected private field and wraps it once. sendAccessibilityEvent then forwards every
 * event to the wrapped delegate, or to the default behaviour when there was none.
 */
package com.taobao.statistic.easytrace;

import android.annotation.TargetApi;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Field;

@TargetApi(14)
public class EasyTraceAccessibilityDelegate extends View.AccessibilityDelegate {
    /**
     * Null when the field lookup failed; install then does nothing and returns false.
     */
    private static final Field delegateField;
    /**
     * Null when the view had no delegate before wrapping; events then go to the superclass.
     */
    private final View.AccessibilityDelegate originalDelegate;

    static {
        Field field = null;
        try {
            field = View.class.getDeclaredField("mAccessibilityDelegate");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        delegateField = field;
    }

    public EasyTraceAccessibilityDelegate(View.AccessibilityDelegate originalDelegate) {
        this.originalDelegate = originalDelegate;
    }

    /** Wraps the view's current accessibility delegate, unless it is already wrapped. */
    public static boolean install(View view) {
        if (delegateField == null) {
            return false;
        }
        try {
            View.AccessibilityDelegate current = (View.AccessibilityDelegate) delegateField.get(view);
            // The instanceof check stops a second install from wrapping a wrapper, so each click
            // event is recorded once.
            if (!(current instanceof EasyTraceAccessibilityDelegate)) {
                EasyTraceAccessibilityDelegate wrapper = new EasyTraceAccessibilityDelegate(current);
                view.setAccessibilityDelegate(wrapper);
                return true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override // android.view.View.AccessibilityDelegate
    public void sendAccessibilityEvent(View host, int eventType) {
        // The click is recorded before the event is forwarded.
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            EasyTraceClickUtil.getInstance().onViewClicked(host, true, null);
        }
        if (this.originalDelegate != null) {
            this.originalDelegate.sendAccessibilityEvent(host, eventType);
        } else {
            super.sendAccessibilityEvent(host, eventType);
        }
    }
}
