/*
 * Intercepts one click: it puts the wrapped listener back on the view, forwards the click to it,
 * reports the activity's first trace-state xpath with the view's class name, then resets the
 * activity's depth to 0.
 */
package com.taobao.statistic.easytrace;

import android.util.Log;
import android.view.View;

import com.taobao.statistic.CT;

final class TraceClickListener implements View.OnClickListener {
	public View.OnClickListener clickListener = null;

	final BaseTraceActivity activity;

	TraceClickListener(BaseTraceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// 在添加完这个监听器之后，需要删除掉
		view.setOnClickListener(clickListener);
		// With no wrapped listener, the view is left without one and nothing is forwarded.
		if (clickListener != null)
			clickListener.onClick(view);
		Log.e("easytrace", "进入埋点处理函数:动态增加listener方式，然后删除;usertrack要发送的xpath: "
				+ activity.getTraceStates()[0].xPath);
		String xpath = activity.getTraceStates()[0].xPath;
		c.cm().a(xpath, view.getClass().getSimpleName(), CT.Button.toString(),
				null);
		activity.setDepth(0);
	}

}
