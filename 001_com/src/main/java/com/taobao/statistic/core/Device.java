/*
 * Plain holder for udid, IMEI and IMSI strings; each starts empty, and the setters store whatever
 * they are given, null included.
 */
package com.taobao.statistic.core;

public class Device {

	private String udid = "";
	private String imei = "";
	private String imsi = "";
	
	public void setUdid(String udid) {
		this.udid = udid;
	}
	
	public void setImei(String imei) {
		this.imei = imei;
	}
	
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	
	public String getUdid()
	{
		return this.udid;
	}
	
	public String getImei()
	{
		return this.imei;
	}
	
	public String getImsi()
	{
		return this.imsi;
	}
}
