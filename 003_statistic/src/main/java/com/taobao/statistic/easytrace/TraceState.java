/*
 * Per-slot trace record: index and depth start at -1, tracking is off and there is no xpath, plus
 * its own click listener for the owning activity.
 */
package com.taobao.statistic.easytrace;

	final class TraceState {

		public int index = -1;

		public int depth = -1;

		public boolean tracking = false;

		public String xPath = null;

		public TraceClickListener traceListener;

		final BaseTraceActivity activity;

		TraceState(BaseTraceActivity activity) {
			this.activity = activity;
			traceListener = new TraceClickListener(activity);
		}

	}
