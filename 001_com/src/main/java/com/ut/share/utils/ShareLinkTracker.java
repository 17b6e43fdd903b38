/*
 * Tags share links with a ut_sk query parameter whose value is "1.<utsid>.<platform>.<pageKey>",
 * URL-encoded as UTF-8. appendShareKey tags one link, and appendShareKeyToLinks tags each URL
 * found in a text. Any exception returns the input unchanged.
 */
package com.ut.share.utils;

import com.taobao.statistic.TBS;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 分享链接封装
 * 
 */

public class ShareLinkTracker {
	private static final Pattern URL_PATTERN = Pattern.compile("[.]*(http[s]{0,1}://[\\p{Alnum}|.]+[:\\d]?[\\p{Graph}]*)[.]*");

	public static String appendShareKey(String pageKey, String sharePlatform, String shareLink) {
		try {
			String utsid = TBS.Adv.getUtsid();
			
			StringBuilder retlink = new StringBuilder(shareLink);
			
			String prepend = "";
			// The separator is "?" when the link has no '?', "&" when a '?' is present but not
			// last, and nothing when the link ends in '?'.
			int qtIdx = shareLink.indexOf('?');
			int sharpIdx = shareLink.indexOf('#');
			
			if (qtIdx >= 0 && !shareLink.endsWith("?")) {
				prepend = "&";
			}
			
			if( qtIdx < 0 ){
				prepend = "?";
			}
			String sk = buildShareKeyParam(prepend, pageKey, sharePlatform, utsid);
			//插入指定位置
			if(sharpIdx >=0 && qtIdx< sharpIdx){
				retlink.insert(sharpIdx, sk);
			}else{
				retlink.append(sk);
			}
			return retlink.toString();
		} catch (Exception e) {
		}
		return shareLink;
	}

	private static String buildShareKeyParam(String prepend, String pageKey, String sharePlatform, String utsid) throws Exception {

		StringBuilder keyParam = new StringBuilder(prepend);
		StringBuilder keyValue = new StringBuilder();
		keyValue.append(1).append(".");
		keyValue.append(utsid).append(".");
		keyValue.append(sharePlatform).append(".").append(pageKey);

		keyParam.append("ut_sk").append('=').append(URLEncoder.encode(keyValue.toString(), "UTF-8"));

		return keyParam.toString();
	}
	
	 public static String appendShareKeyToLinks(String pageKey, String sharePlatform,String shareText){
	    	try{
	    		StringBuilder wtext = new StringBuilder();
	    		Matcher matcher = URL_PATTERN.matcher(shareText);
	    		int stIdx = 0;
	    		// Copies the text between matches unchanged and replaces each matched URL with its
	    		// tagged form. The text after the last match is appended below.
	    		while( matcher != null && matcher.find()){
	    			wtext.append( shareText.substring(stIdx, matcher.start()));
	    			String murl = matcher.group();
	    			wtext.append(appendShareKey(pageKey, sharePlatform, murl));
	    			stIdx = matcher.end();
	    		}
	    		wtext.append( shareText.substring(stIdx) );
	    		return wtext.toString();
	    	}catch(Exception e){
	    		
	    	}
	    	return shareText;
	    }
}
