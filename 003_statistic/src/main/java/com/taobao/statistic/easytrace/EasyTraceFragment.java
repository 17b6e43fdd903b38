/*
 * Platform Fragment base class (API 11 and up) that tags its root view's content description with
 * the class name on resume and reports fragment entry and exit to EasyTraceIntegrator.
 */
package com.taobao.statistic.easytrace;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.util.Log;
import android.view.View;

@TargetApi(11)
public class EasyTraceFragment extends Fragment {
    @Override // android.app.Fragment
    public void onResume() {
        super.onResume();
        try {
            View view = getView();
            // For a subclass named MyFragment this sets _EasyTraceFragment_MyFragment; if getView
            // returns null the call throws, the error is logged and entry is not reported.
            view.setContentDescription("_EasyTraceFragment_" + getClass().getSimpleName());
            EasyTraceIntegrator.enterFragmentPage(this);
        } catch (Throwable e) {
            Log.e("EasyTraceFragment", "onResume(): easytrace don't work!");
        }
    }

    @Override // android.app.Fragment
    public void onPause() {
        super.onPause();
        try {
            EasyTraceIntegrator.leaveFragmentPage(this);
        } catch (Throwable e) {
            Log.e("EasyTraceFragment", "onPause(): easytrace don't work!");
        }
    }
}
