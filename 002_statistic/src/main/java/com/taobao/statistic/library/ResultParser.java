/*
 * Decides whether a JSON response reports success by reading its "ret" array.
 */
package com.taobao.statistic.library;

import com.taobao.statistic.TBS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser
{
  public static boolean isSuccess(String result)
  {
    try
    {
      JSONObject json = new JSONObject(result);
      JSONArray retArray = json.getJSONArray("ret");
      int size = retArray.length();
      for (int i = 0; i < size; i++)
      {
        String info = retArray.getString(i);

        // Entries without "::" are skipped and the first one with it decides, so ["SUCCESS::ok"]
        // is true and ["FAIL::x","SUCCESS::ok"] is false. Bad JSON or a missing "ret" array also
        // gives false.
        int splitIndex = info.indexOf("::");
        if (splitIndex >= 0) {
          String retCode = info.substring(0, splitIndex);
          if ("SUCCESS".equals(retCode)) {
            return true;
          }

          return false;
        }
      }

    }
    catch (JSONException e)
    {
      e.printStackTrace();
      TBS.CrashHandler.onCaughException(e);
    }
    return false;
  }
}
