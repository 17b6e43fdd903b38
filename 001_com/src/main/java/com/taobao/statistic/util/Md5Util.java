/*
 * Computes MD5 digests of byte arrays or UTF-8 strings and renders them as uppercase hexadecimal.
 * md5 produces the raw bytes, md5Hex wraps it with a fixed fallback string when no digest is made,
 * and md5HexOfString encodes to UTF-8 first. Failures are printed and passed to TBS.CrashHandler
 * instead of thrown.
 */
package com.taobao.statistic.util;

import com.taobao.statistic.TBS;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.garnevio.android.utils.StringUtils;

public class Md5Util
{
  public static char[] HEX_DIGITS = { '0', 
    '1', 
    '2', 
    '3', 
    '4', 
    '5', 
    '6', 
    '7', 
    '8', 
    '9', 
    'A', 
    'B', 
    'C', 
    'D', 
    'E', 
    'F' };

  public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      // Each byte becomes two characters, high nibble first, so 0x3C gives "3C". Masking before
      // the shift keeps negative bytes within the table.
      sb.append(HEX_DIGITS[((bytes[i] & 0xF0) >>> 4)]);
      sb.append(HEX_DIGITS[(bytes[i] & 0xF)]);
    }
    return sb.toString();
  }

  public static byte[] md5(byte[] data) {
    if (data != null)
      try {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data);
        return digest.digest(); } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        TBS.CrashHandler.onCaughException(e);
      }
    return null;
  }

  public static String md5Hex(byte[] data)
  {
    // Returned unchanged when md5 gives null, which happens for null input or when no MD5 provider
    // exists.
    String str = "0000000000000000";
    byte[] hash = md5(data);
    if (hash != null)
    {
      str = toHex(hash);
    }
    return str;
  }

  public static String md5HexOfString(String info)
  {
    if (!StringUtils.isEmpty(info))
    {
      byte[] data = null;
      try
      {
        data = info.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        TBS.CrashHandler.onCaughException(e);
      }
      return md5Hex(data);
    }
    return "0000000000000000";
  }
}
