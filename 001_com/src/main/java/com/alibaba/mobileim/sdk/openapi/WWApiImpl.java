/*
 * Implements ApiHandler for sending requests to the com.alibaba.mobileim app. sendReq runs a fixed
 * sequence: confirm the installed app's signature, validate the request, flatten it into a Bundle,
 * and hand it to ShareSender, with its own negative code for each failure. The signatureChecked
 * flag is shared by sendReq and checkSignatures: once a check passes, or ignoreSign is set, later
 * sends on this instance skip the package lookup. isAppSupported is a separate version check that
 * sendReq does not call.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.mobileim.sdk.share.ShareSender;

public class WWApiImpl implements ApiHandler {
    private static final String TAG = WWApiImpl.class.getSimpleName();

    /**
     * 应用上下文
     */
    private Context mContext;

    private boolean signatureChecked;
    private boolean ignoreSign;
    private String appId;

    protected WWApiImpl(Context context, String appId, boolean ignoreSign) {
        this.mContext = context;
        this.appId = appId;
        this.ignoreSign = ignoreSign;
    }


    @Override
    public int sendReq(BaseRequest baseRequest) {
        // Returns -1 when the signature check fails. A null request is not guarded and throws
        // NullPointerException at checkArgs.
        if (!signatureChecked && !isSignatureValid()) {
            Log.w(TAG, "sendReq failed for wx app signature check failed");
            return -1;
        }

        if (!baseRequest.checkArgs()) {
            Log.w(TAG, "sendReq failed for checkArgs failed");
            return -2;
        }

        Bundle data = new Bundle();
        baseRequest.toBundle(data);

        // Returns 0 when the activity was started and -3 when ShareSender rejects the arguments or
        // finds no activity. 270 is sent as the SDK version, the same value isAppSupported
        // requires as the minimum versionCode.
        if(ShareSender.send(mContext, appId, data, 270)) {
        	return 0;
        } else {
        	return -3;
        }
    }


    @Override
    public boolean isSignatureValid() {
        try {
            // If the app is not installed, the NameNotFoundException is caught below and the
            // result is false.
            PackageInfo packInfo = mContext.getPackageManager().getPackageInfo("com.alibaba.mobileim", PackageManager.GET_SIGNATURES);
            if (packInfo == null) {
                return false;
            }
            return checkSignatures(packInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    
    @Override
    public boolean isAppSupported() {
    	  try {
              PackageInfo packInfo = mContext.getPackageManager().getPackageInfo("com.alibaba.mobileim", 0);
              if (packInfo == null) {
                  return false;
              }
              int versionCode = packInfo.versionCode;
              // Accepts any versionCode of 270 or higher: 269 returns false and 270 returns true.
              if(270 > versionCode) {
              	return false;
              }
              return true;
          } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
          }
          return false;
    }

    

    private boolean checkSignatures(Signature[] signatures) {
        // With ignoreSign set, no signature is inspected and the check is still recorded as
        // passed.
        if (ignoreSign) {
            Log.d(TAG, "ignore signature");
            signatureChecked = true;
            return true;
        }

        if (null == signatures) {
            return false;
        }

        // Passes if any one non-null signature matches the expected string exactly. Null entries
        // are skipped.
        for (Signature signature : signatures) {
            if (null != signature && "3082022b30820194a00302010202044c7232f2300d06092a864886f70d010105050030593111300f060355040813087a68656a69616e673111300f0603550407130868616e677a686f753110300e060355040a1307616c6962616261310f300d060355040b1306616c6979756e310e300c06035504031305616c6977773020170d3130303832333038333630325a180f32313130303733303038333630325a30593111300f060355040813087a68656a69616e673111300f0603550407130868616e677a686f753110300e060355040a1307616c6962616261310f300d060355040b1306616c6979756e310e300c06035504031305616c69777730819f300d06092a864886f70d010101050003818d0030818902818100abd42ebef34927a6c58535563fbd06debadaef61b2f2100cc145c456ef2cb6875e82b278e3d7d57686a91d713e572df4652938868a9d12ce41bee1b072bc5fc2f8a6937df00bb93a5e89d4e65a03b6892ca9d9c829fdff00f94067d9948f8b19170aaa7e8a7dcf4a1714d5636f2ba8a6d9ac7379e324207f8e5a1c15291d8ae70203010001300d06092a864886f70d010105050003818100a6c4cdc7508b96c6a59a0f6c3d6e9437cac4ab1c7802c5484f708519b19f79dafb681283c4789ab8d6cf06329e8e165641ffcb7f28f1260c7226c1fc1c0c3d84c6d526e95d39c49f63d0a5190c1cae483a43f280285d27019013e48a4ee10cf7a8ab79218b1390bced96d4637ba65245a0a6424e496f9b1aeaf68c64d2bfa9ec".equals(signature.toCharsString())) {
                signatureChecked = true;
                return true;
            }
        }
        return false;
    }
}
