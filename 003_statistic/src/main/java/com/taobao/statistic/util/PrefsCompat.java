/*
 * Saves a SharedPreferences editor's changes with apply, which writes asynchronously; a null
 * editor is ignored.
 */
package com.taobao.statistic.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

public class PrefsCompat {
    @TargetApi(9)
	public static void apply(SharedPreferences.Editor pEditor) {
    	if (null != pEditor) {
    		pEditor.apply();
    	}
    }
}
