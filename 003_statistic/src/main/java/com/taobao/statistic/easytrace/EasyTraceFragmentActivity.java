/*
 * Support-library FragmentActivity counterpart of EasyTraceActivity: each resume reports page
 * entry and each pause reports page exit through EasyTraceIntegrator, with failures logged rather
 * than thrown.
 */
package com.taobao.statistic.easytrace;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class EasyTraceFragmentActivity extends FragmentActivity {
    /**
     * The tag reuses EasyTraceActivity's name, so log lines from both classes look the same.
     */
    private static final String TAG = "EasyTraceActivity";

    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        try {
            EasyTraceIntegrator.enterPage(this);
        } catch (Throwable e) {
            Log.e(TAG, "onResume(): easytrace don't work!");
        }
    }

    @Override // android.support.v4.app.FragmentActivity, android.app.Activity
    protected void onPause() {
        super.onPause();
        try {
            EasyTraceIntegrator.leavePage(this);
        } catch (Throwable e) {
            Log.e(TAG, "onPause(): easytrace don't work!");
        }
    }
}
