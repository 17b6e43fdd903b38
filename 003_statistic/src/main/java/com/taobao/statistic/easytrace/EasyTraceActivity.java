/*
 * Activity base class that reports page entry on each resume and page exit on each pause to
 * EasyTraceIntegrator, after the framework callback has run.
 */
package com.taobao.statistic.easytrace;

import android.app.Activity;
import android.util.Log;

public class EasyTraceActivity extends Activity {
    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        try {
            // Any throwable is logged and swallowed so that tracing cannot break the lifecycle.
            EasyTraceIntegrator.enterPage(this);
        } catch (Throwable e) {
            Log.e("EasyTraceActivity", "onResume(): easytrace don't work!");
        }
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        try {
            EasyTraceIntegrator.leavePage(this);
        } catch (Throwable e) {
            Log.e("EasyTraceActivity", "onPause(): easytrace don't work!");
        }
    }
}
