/*
 * Splits a combined name of the form prefix_page-control into its page and control parts.
 */
package com.taobao.statistic.library;

import org.garnevio.android.utils.StringUtils;

public class MixedNameParser
{
  public static String getPageName(String mixedName)
  {
    if (!StringUtils.isEmpty(mixedName)) {
      int underscoreIndex = mixedName.indexOf("_");
      // An underscore at index 0, or none at all, returns the whole name; "x_home-buy" gives
      // "home", and "x_home" also gives "home".
      if (underscoreIndex > 0) {
        int minusIndex = mixedName.indexOf("-", underscoreIndex);
        if (minusIndex > 0) {
          return mixedName.substring(underscoreIndex + 1, minusIndex);
        }

        return mixedName.substring(underscoreIndex + 1);
      }
      return mixedName;
    }

    return "";
  }

  public static String getControlName(String mixedName) {
    if (!StringUtils.isEmpty(mixedName)) {
      int lastIndex = mixedName.lastIndexOf("-");
      // Returns the text after the last '-', so "x_home-buy" gives "buy"; a '-' only at index 0,
      // or none, returns the whole name.
      if (lastIndex > 0) {
        int nextIndex = mixedName.indexOf("-", lastIndex + 1);
        if (nextIndex > 0) {
          return mixedName.substring(lastIndex + 1, nextIndex);
        }

        return mixedName.substring(lastIndex + 1);
      }
      return mixedName;
    }

    return "";
  }
}
