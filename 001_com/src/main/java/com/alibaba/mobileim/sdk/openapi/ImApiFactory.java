package com.alibaba.mobileim.sdk.openapi;

import android.content.Context;

/**
 * Factory of the IM open API: the one way to get a {@link WWApiImpl}.
 */
public class ImApiFactory {

	/**
	 * @param ignoreSign true skips the comparison of the installed IM app's signing certificate
	 */
	public static ApiHandler createApi(Context context, String appId, boolean ignoreSign) {
		return new WWApiImpl(context, appId, ignoreSign);
	}
}
