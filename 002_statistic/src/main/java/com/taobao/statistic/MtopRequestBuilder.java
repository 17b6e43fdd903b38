/*
 * Builds the two signed requests this package sends: a query string that asks for the server
 * timestamp, and a multipart form body for a resource-config upload. Both read imei, imsi and the
 * app key from the GlobalConfig singleton. Both sign with SignUtil over the app key, app secret,
 * api name, version "*" and the current time in milliseconds.
 */
package com.taobao.statistic;

import com.taobao.statistic.library.SignUtil;

class MtopRequestBuilder {

	static String buildTimestampUrl() {
		StringBuffer urlSb = new StringBuffer();

		try {
			String api = "mtop.common.getTimestamp";
			String version = "*";
			// One timestamp feeds both the t parameter and the signature, so the two always carry
			// the same value.
			long timestamp = System.currentTimeMillis();

			urlSb.append("http://api.example/rest/api3.do?");
			urlSb.append("v=" + version + "&");
			urlSb.append("api=" + api + "&");
			urlSb.append("t=" + timestamp + "&");
			urlSb.append("imei=").append(GlobalConfig.getInstance().getStorage().getImei())
					.append("&");
			urlSb.append("ttid=").append(GlobalConfig.getInstance().getTtid()).append("&");
			urlSb.append("imsi=")
					.append(GlobalConfig.getInstance().getStorage().getImsi()).append("&");
			urlSb.append("appKey=").append(GlobalConfig.getInstance().getAppKey())
					.append("&");
			urlSb.append("sign=")
					.append(SignUtil.getSign(GlobalConfig.getInstance()
							.getAppKey(), GlobalConfig.getInstance()
							.getAppSecret(), api, version, GlobalConfig.getInstance()
							.getStorage().getImei(), GlobalConfig
							.getInstance().getStorage().getImsi(), "",
							timestamp+"", ""));
		} catch (Exception e) {
		}

		// If any step above throws, the empty catch lets this return run, and the query ends at
		// whatever was appended before the failure.
		return urlSb.toString();
	}

	static String buildUploadBody() {
		String boundary = "android_BOUNDARY";
		String contentDisposition = "Content-Disposition: form-data; name=\"%s\"";
		// Each field takes two %s slots, name then value, and ends with a boundary line. Six of
		// these plus one final bare field take fourteen arguments. For example, name v with value
		// * becomes the disposition line for "v", a blank line, *, then --android_BOUNDARY.
		String formatedKeyValue = contentDisposition + "\r\n\r\n" + "%s"
				+ "\r\n--" + boundary + "\r\n";
		String api="mtop.common.uploadResourceConfig";
		long timestamp = System.currentTimeMillis();
		String version = "*";
		
		try {
			// the last field is not followed by a boundary line
			return String.format("--"
					+ boundary
					+ "\r\n"
					+ formatedKeyValue
					+ formatedKeyValue
					+ formatedKeyValue
					+ formatedKeyValue
					+ formatedKeyValue
					+ formatedKeyValue
					+ contentDisposition + "\r\n\r\n" + "%s" + "\r\n", "v", "*", "t", timestamp+"", "imei", GlobalConfig
					.getInstance().getStorage().getImei(), "imsi", GlobalConfig.getInstance()
					.getStorage().getImsi(), "appKey", GlobalConfig.getInstance()
					.getAppKey(), "sign", SignUtil.getSign(GlobalConfig.getInstance()
					.getAppKey(), GlobalConfig.getInstance()
					.getAppSecret(), api, version, GlobalConfig.getInstance()
					.getStorage().getImei(), GlobalConfig
					.getInstance().getStorage().getImsi(), "",
					timestamp+"", ""), "ttid", GlobalConfig.getInstance()
					.getChannel());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when building the body throws, so callers get an empty string in that case.
		return "";
	}
}
