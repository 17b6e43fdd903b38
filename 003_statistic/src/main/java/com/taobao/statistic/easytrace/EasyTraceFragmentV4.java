/*
 * Support-library Fragment counterpart of EasyTraceFragment with the same resume and pause
 * behaviour.
 */
package com.taobao.statistic.easytrace;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

public class EasyTraceFragmentV4 extends Fragment {
    private static final String TAG = "EasyTraceFragmentV4";

    @Override // android.support.v4.app.Fragment
    public void onResume() {
        super.onResume();
        try {
            View view = getView();
            // For a subclass named CartFragment the description becomes
            // _EasyTraceFragment_CartFragment; a null view throws here, so entry is not reported.
            view.setContentDescription("_EasyTraceFragment_" + getClass().getSimpleName());
            EasyTraceIntegrator.enterFragmentPage(this);
        } catch (Throwable e) {
            Log.e(TAG, "onResume(): easytrace don't work!");
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onPause() {
        super.onPause();
        try {
            EasyTraceIntegrator.leaveFragmentPage(this);
        } catch (Throwable e) {
            Log.e(TAG, "onPause(): easytrace don't work!");
        }
    }
}
