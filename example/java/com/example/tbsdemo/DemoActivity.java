package com.example.tbsdemo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;
import com.taobao.statistic.easytrace.EasyTraceActivity;
import com.ut.share.component.ShareComponent;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.data.ShareData;
import com.ut.share.view.ShareListener;
import com.ut.share.view.ShareView;

import java.util.List;

/**
 * The example's one page: traced by easytrace, with a button that commits a click and a custom
 * event and opens the share panel.
 */
public class DemoActivity extends EasyTraceActivity {
	public static final int SHARE_BUTTON = 1;

	/** A minimal share panel: it lists the targets and shares to the one the user picks. */
	public static class DemoShareView implements ShareView {
		private ShareListener listener;
		public List<ShareAppInfo> targets;

		public void setShareListener(ShareListener listener) {
			this.listener = listener;
		}

		public void makeView(String title, List<ShareAppInfo> appList) {
			targets = appList;
		}

		public void pick(int index) {
			listener.onShare(targets.get(index));
		}
	}

	public final DemoShareView shareView = new DemoShareView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		Button share = new Button(this);
		share.setId(SHARE_BUTTON);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TBS.Adv.ctrlClicked(CT.Button, "Share");
				TBS.Ext.commitEvent("Page_Demo", 19001, "share", "panel");
				ShareData data = new ShareData();
				data.setShareInfo("Page_Demo", "Demo", "Demo", "See http://example.com/item?id=7", "http://example.com/item?id=7");
				new ShareComponent(DemoActivity.this, shareView, data).showShareView();
			}
		});
		root.addView(share);
		setContentView(root);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TBS.uninit();
	}
}
