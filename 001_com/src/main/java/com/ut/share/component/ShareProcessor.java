/*
 * Drives one share from app list to platform call. retrieveShareAppList builds the candidate apps
 * from the configured app IDs and disabled platforms, and gives each executor its data, preferring
 * a per-platform entry over the default ShareData. share(info) moves to the UI thread, logs an
 * event and tags links on a copy of the data. It then either runs the executor at once, or shows a
 * cancelable progress dialog while a QR code or picture file is prepared. gotoShare dismisses the
 * dialog and executes unless the user dismissed it first, so mPrepareDialog is the shared state
 * that carries cancellation.
 */
package com.ut.share.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.taobao.statistic.TBS;
import com.ut.share.SharePlatform;
import com.ut.share.executor.ShareExecutor;
import com.ut.share.executor.WeixinExecutor;
import com.ut.share.executor.WeixinPengyouquanExecutor;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.data.ShareAppListBuilder;
import com.ut.share.data.ShareData;
import com.ut.share.utils.ShareLinkTracker;
import com.ut.share.utils.ShareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareProcessor {
    private Activity mContext;
    private ProgressDialog mPrepareDialog;
    private ShareData mShareData;
    private String weixinAppID;
    private String wangxinAppID;
    /**
     * Grows only: each call adds to the set and nothing here removes entries.
     */
    private Set<SharePlatform> mDisablePlatforms = new HashSet<SharePlatform>();

    public ShareProcessor(Activity context, ShareData data) {
        this.mContext = context;
        this.mShareData = data;
    }

    public void setWeixinAppID(String appId) {
        this.weixinAppID = appId;
    }

    public void setWangxinAppID(String appId) {
        this.wangxinAppID = appId;
    }

    public void setDisableSharePlatforms(Set<SharePlatform> platforms) {
        // Null or empty input leaves the set unchanged.
        if (platforms != null && !platforms.isEmpty()) {
            mDisablePlatforms.addAll(platforms);
        }
    }

    public void setPic(Bitmap pic) {
        mShareData.setPic(pic);
    }

    /**
     * Per-platform overrides; platforms missing here fall back to mShareData both when the list is
     * built and when a share runs.
     */
    final private Map<SharePlatform, ShareData> platform2ShareData = new HashMap<SharePlatform, ShareData>();
    public void setShareData(SharePlatform platform, ShareData data) {
        // Null platform or data is ignored; a second call for the same platform replaces the
        // earlier entry.
        if (platform != null && data != null) {
            platform2ShareData.put(platform, data);
        }
    }

    public List<ShareAppInfo> retrieveShareAppList() {
        ShareAppListBuilder appProvider = new ShareAppListBuilder(mContext, weixinAppID, wangxinAppID, mDisablePlatforms);
        ArrayList<ShareAppInfo> appList = appProvider.queryShareAppInfos();
        if (appList == null) return null;
        for (int index = 0; index < appList.size(); index++) {
            ShareExecutor executor = appList.get(index).getExecutor();
            ShareData platformSpecificShareData = platform2ShareData.get(appList.get(index).getSpt());
            if (platformSpecificShareData == null) {
                platformSpecificShareData = mShareData;
            }

            executor.setShareData(platformSpecificShareData);
            // When a QR code will be shared, Weixin and WeixinPengyouquan executors get thumbnail
            // size 100; the casts require that executors reporting these platforms are those
            // classes.
            if (platformSpecificShareData.getEncodeEntity() != null) {
                if (executor.getSharePlatform() == SharePlatform.Weixin) {
                    ((WeixinExecutor) executor).setThumbnailSize(100);
                } else if (executor.getSharePlatform() == SharePlatform.WeixinPengyouquan) {
                    ((WeixinPengyouquanExecutor) executor).setThumbnailSize(100);
                }
            }
        }
        return appList;
    }

    /**
     * Builds a fresh list and shares to every listed app whose platform equals the argument.
     */
    public void share(SharePlatform platform) {
        List<ShareAppInfo> appList = retrieveShareAppList();
        for (final ShareAppInfo info : appList) {
            if (platform == info.getSpt()) {
                share(info);
            }
        }
    }

    /**
     * Null info does nothing; otherwise the work is posted to the UI thread because shareInternal
     * may show a dialog or run the executor directly.
     */
    public void share(final ShareAppInfo info) {
        if (info == null) return;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareInternal(info);
            }
        });
    }

    private void shareInternal(final ShareAppInfo info) {
        ShareData shareData = platform2ShareData.get(info.getSpt());
        if (shareData == null) {
            shareData = mShareData;
        }
        // Tagged on a copy, so each share tags the text as given once.
        shareData = shareData.copy();

        // Event 5002 is logged with the untagged link, before wrapLink changes the copy.
        TBS.Ext.commitEvent(5002, shareData.getPageName(), info.getSpt().getValue(), shareData.getLink());

        wrapLink(info, shareData);
        // Replaces the data retrieveShareAppList attached with the tagged copy.
        info.getExecutor().setShareData(shareData);

        // executors that need no preparation are invoked right away
        if (info.getExecutor().isDirectShare()) {
            info.getExecutor().execute();
            return;
        }
        // From here on the dialog must be showing, because gotoShare treats a missing or hidden
        // dialog as a cancel.
        showDialog();

        // QR data takes priority: the picture file is written only when there is no encode entity.
        if (shareData.getEncodeEntity() != null) {
            generateQRCode(info, shareData);
        } else {
            genPicFilePath(shareData.getPic(), shareData);
            gotoShare(info);
        }
    }

    /**
     * A null or empty link becomes an empty wrapped link rather than null, and links inside the
     * text are tagged with the same page and platform name.
     */
    private void wrapLink(ShareAppInfo info, ShareData shareData) {
        if (shareData.getLink() != null && shareData.getLink().length() > 0) {
            shareData.setWrappedLink(ShareLinkTracker.appendShareKey(shareData.getPageName(), info.getSpt().name(), shareData.getLink()));
        } else {
            shareData.setWrappedLink("");
        }

        String wrappedText = ShareLinkTracker.appendShareKeyToLinks(shareData.getPageName(), info.getSpt().name(), shareData.getText());
        shareData.setText(wrappedText);
    }

    private void showDialog() {
        mPrepareDialog = ProgressDialog.show(mContext, "温馨提示", "正在提交哦，请耐心等待一下吧~");
        // Cancelable, so dismissing it makes isCanceled true and stops the pending share.
        mPrepareDialog.setCancelable(true);
        mPrepareDialog.show();
        return;
    }

    /**
     * gotoShare runs once either way: from the callback, with the QR uri set only on success, or
     * at once when external storage is not mounted.
     */
    final private void generateQRCode(final ShareAppInfo info, final ShareData shareData) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Fixed path, so each QR share overwrites the previous file.
            final String savePath = Environment.getExternalStorageDirectory().toString()
                    + "/" + "taobao" + "/" + "qrcode_pic_tmp.jpg";
            ShareUtils.generateQRCode(savePath, shareData.getEncodeEntity(), new ShareUtils.QrCodeCallback() {
                @Override
                public void onGenerated(boolean res) {
                    if (res) {
                        shareData.setQRCodeUri(Uri.parse("file://" + savePath));
                    }
                    gotoShare(info);
                }
            });
        } else {
            gotoShare(info);
        }
    }

    /**
     * picUri is set only when a bitmap exists, storage is mounted and saving succeeds; otherwise
     * it is left untouched.
     */
    final private void genPicFilePath(Bitmap pic, ShareData shareData) {
        if (pic != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final String localPath = Environment.getExternalStorageDirectory().toString()
                    + "/" + "taobao" + "/" + "share_pic_tmp.jpg";
            if (ShareUtils.saveBitmap(pic, localPath, Bitmap.CompressFormat.JPEG)) {
                shareData.setPicUri(Uri.parse("file://" + localPath));
            }
        }
    }

    /**
     * Checked twice, because the user may dismiss the dialog between posting the runnable and its
     * run.
     */
    final private void gotoShare(final ShareAppInfo info) {
        // 如果已经取消,不进行调用
        if (isCanceled()) {
            return;
        }

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 再次判断是否取消
                if (isCanceled()) {
                    return;
                }

                mPrepareDialog.dismiss();

                // A false result shows a short toast naming the app.
                boolean res = info.getExecutor().execute();
                if (!res) {
                    Toast.makeText(mContext, String.format("啊呀，调用%s失败了", info.getName()), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Null means no dialog was shown; a hidden one means the user dismissed it.
     */
    private boolean isCanceled() {
        return mPrepareDialog == null || (!mPrepareDialog.isShowing());
    }
}
