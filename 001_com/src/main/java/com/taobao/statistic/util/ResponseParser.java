/*
 * Returns true only when the JSON text has a "success" field whose string value equals "success";
 * a missing field or a JSONException gives false.
 */
package com.taobao.statistic.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.garnevio.android.utils.StringUtils;

public class ResponseParser {
	
	public static boolean isSuccess(String pContent){
		try {
		JSONObject json = new JSONObject(pContent);
		if (json.has("success")){
			String s = json.getString("success");
				if (!StringUtils.isEmpty(s)
					&& s.equals("success"))
					return true;
			else
				return false;
		}else
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
