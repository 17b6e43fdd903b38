/*
 * Holds a device's identifiers and environment details, with every string defaulting to "" and
 * every number to 0. A getter returns null only after its setter was given null. The checksum,
 * create-timestamp and identifier setters are package-private, so only com.ut.device code can set
 * them. The access, brand, app-version, OS and screen-size setters are public.
 */
package com.ut.device;

/**
 * 设备信息
 */
public class DeviceInfo
{

	/**
	 * imei, imsi, deviceId and utdid are the four fields BFoundIt and BQueryWhoHasOne require to
	 * be non-empty before accepting or sending a record. The empty default fails that check.
	 */
	private String imei = "";
	private String imsi = "";
	private String cpu = "";
	private String carrier = "";
	private String deviceId = "";
	private String deviceModel = "";
	private String country = "";
	private String language = "";
	private String timezone = "";
	private String resolution = "";
	private String access = "";
	private String accessSubType = "";
	private String brand = "";
	private String appVersion = "";
	private String versionCode = "";
	private String osName = "";
	private String osVersion = "";
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * The value UTDevice.getUtdid returns.
	 */
	private String utdid = "";
	/**
	 * 0 means never set: BFoundIt keeps this default when the incoming "t" is not positive.
	 */
	private long createTimestamp = 0;
	/**
	 * 0 means no checksum, and BQueryWhoHasOne refuses to share a stored record whose sum is 0.
	 * Any other value must equal DeviceStore.computeCheckSum of the record.
	 */
	private long checkSum = 0;

	/**
	 * Package-private like setCheckSum, so callers outside com.ut.device can neither read nor set
	 * the sum.
	 */
	long getCheckSum()
	{
		return checkSum;
	}

	void setCheckSum(long checkSum)
	{
		this.checkSum = checkSum;
	}

	long getCreateTimestamp()
	{
		return createTimestamp;
	}

	void setCreateTimestamp(long createTimestamp)
	{
		this.createTimestamp = createTimestamp;
	}

	public void setScreenWidth(int screenWidth)
	{
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}

	void setImei(String imei)
	{
		this.imei = imei;
	}

	public String getImei()
	{
		return imei;
	}

	public String getImsi()
	{
		return imsi;
	}

	void setImsi(String imsi)
	{
		this.imsi = imsi;
	}

	public String getCpu()
	{
		return cpu;
	}

	void setCpu(String cpu)
	{
		this.cpu = cpu;
	}

	public String getCarrier()
	{
		return carrier;
	}

	void setCarrier(String carrier)
	{
		this.carrier = carrier;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}

	public String getCountry()
	{
		return country;
	}

	void setCountry(String country)
	{
		this.country = country;
	}

	public String getLanguage()
	{
		return language;
	}

	void setLanguage(String language)
	{
		this.language = language;
	}

	void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}


	public String getResolution()
	{
		return resolution;
	}

	void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	public String getAccess()
	{
		return access;
	}

	public void setAccess(String access)
	{
		this.access = access;
	}

	public String getAccessSubType()
	{
		return accessSubType;
	}

	public void setAccessSubType(String accessSubType)
	{
		this.accessSubType = accessSubType;
	}

	public String getBrand()
	{
		return brand;
	}

	public void setBrand(String brand)
	{
		this.brand = brand;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public void setVersionCode(String versionCode)
	{
		this.versionCode = versionCode;
	}

	public String getOsName()
	{
		return osName;
	}

	public void setOsName(String osName)
	{
		this.osName = osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public void setOsVersion(String osVersion)
	{
		this.osVersion = osVersion;
	}

	public String getUtdid()
	{
		return utdid;
	}

	void setUtdid(String utdid)
	{
		this.utdid = utdid;
	}
}
