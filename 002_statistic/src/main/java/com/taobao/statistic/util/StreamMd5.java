/*
 * Hashes everything an input stream yields with MD5 and returns uppercase hex through
 * Md5Util.toHex.
 */
package com.taobao.statistic.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class StreamMd5
{
  public static String digest(InputStream in)
    throws IOException
  {
    return digest(in, "MD5");
  }

  private static String digest(InputStream in, String algorithm) throws IOException
  {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      int STREAM_BUFFER_LENGTH = 1024;
      byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
      // Reads in 1024-byte chunks until read returns -1. The stream is not closed here, and read
      // errors propagate as IOException.
      int read = in.read(buffer, 0, STREAM_BUFFER_LENGTH);

      for (; read > -1; read = 
        in.read(buffer, 0, STREAM_BUFFER_LENGTH))
      {
        digest.update(buffer, 0, read);
      }
      return Md5Util.toHex(digest.digest());
    } catch (GeneralSecurityException e) {
      // A missing algorithm becomes an unchecked IllegalStateException.
      throw new IllegalStateException("Security exception", e); }
  }
}
