/*
 * One-shot click listener that stands in for a view's own listener, hands the click to that
 * listener and then records it.
 */
package com.taobao.statistic.easytrace;

import android.view.View;

public class EasyTraceClickListener implements View.OnClickListener {
    public View.OnClickListener originalClickListener = null;

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // restore the original listener, forward the click, then record it
        View.OnClickListener original = this.originalClickListener;
        // The view gets its original listener back, so later clicks skip this wrapper and are not
        // recorded here unless it is set again.
        view.setOnClickListener(original);
        if (original != null) {
            original.onClick(view);
        }
        EasyTraceClickUtil.getInstance().onViewClicked(view, true, null);
    }

    public void setOriginalClickListener(View.OnClickListener oldClickListener) {
        this.originalClickListener = oldClickListener;
    }
}
