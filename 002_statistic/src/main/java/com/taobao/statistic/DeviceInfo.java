/*
 * Carries device, platform and app properties as plain fields, each starting empty or zero. IMEI,
 * IMSI and app version are also kept in DepositoryStore. Their setters write through under the
 * keys "e", "f" and "g", and their getters fall back to the store when the in-memory field is
 * empty. A value saved by an earlier instance can therefore be read back by a new one, as long as
 * the store holds it.
 */
package com.taobao.statistic;

import com.taobao.statistic.library.DepositoryStore;
import org.garnevio.android.utils.StringUtils;

/**
 * @功能 设备信息类
 */
class DeviceInfo {
	
    /**
     * Fields start as empty strings rather than null, so the first call to a getter with a store
     * fallback goes to the store.
     */
    private String imei = "";              // 国际移动设备身份证号码
    private String imsi = "";              // 国际移动用户IMSI
    private String cpu = "";               // CPU
    private String carrier = "";           // 运营商
    private String deviceId = "";          // 设备ID
    private String deviceModel = "";       // 手机型号
    private String osVersion = "";         // 系统版本
    private String platform = "";          // 平台
    private String appVersion = "";        // 应用程序版本
    private String versionCode = "";       // 版本码
    private String country = "";           // 国家
    private String language = "";          // 使用语言
    private String timezone = "";          // 时区
    private String resolution = "";        // 分辨率
    private String access = "";            // 接入方式
    private String accessSubType = "";     // 子方式
    private String brand = "";             // 品牌
    private String systemVersion = "";     // 系统版本
    /**
     * The screen dimensions are the only numeric fields, and they stay 0 until their setters run.
     */
    private int screenWidth = 0;           // 屏幕宽度
    private int screenHeight = 0;          // 屏幕高度

    void setScreenWidth(int screenWidth) {
    	
        this.screenWidth = screenWidth;
    }

    void setScreenHeight(int screenHeight) {
    	
        this.screenHeight = screenHeight;
    }
    
    String getImei() {
        
        if (StringUtils.isEmpty(imei)) {
            
            // Lazy fallback: an empty field is filled from the store and cached, so later calls
            // skip the lookup until the field is empty again; whatever the store returns for the
            // key is cached and returned as it is.
            imei = DepositoryStore.getInstance().get("e");
        }
        return imei;
    }

    void setImei(String imei) {
    	
        this.imei = imei;
        // Writes through on every set, including an empty value, so the stored copy follows the
        // in-memory field.
        DepositoryStore.getInstance().put("e", imei);
    }

    String getImsi() {
    	
        if (StringUtils.isEmpty(imsi)) {
            
            // Same fallback as getImei, using the store key "f".
            imsi = DepositoryStore.getInstance().get("f");
        }
        return imsi;
    }

    void setImsi(String imsi) {
    	
        this.imsi = imsi;
        DepositoryStore.getInstance().put("f", imsi);
    }

    void setCpu(String cpu) {
    	
        this.cpu = cpu;
    }

    void setCarrier(String carrier) {
    	
        this.carrier = carrier;
    }

    void setDeviceId(String deviceId) {
    	
        this.deviceId = deviceId;
    }

    void setDeviceModel(String deviceModel) {
    	
        this.deviceModel = deviceModel;
    }

    String getAppVersion() {
    	
        if (StringUtils.isEmpty(appVersion)) {
            
            appVersion = DepositoryStore.getInstance().get("g");
        }
        return appVersion;
    }

    void setAppVersion(String appVersion) {
    	
        this.appVersion = appVersion;
        // Persisting here lets getAppVersion recover the value when a fresh instance starts with
        // an empty field.
        DepositoryStore.getInstance().put("g", appVersion);
    }
    
    /**
     * @功能 设置版本码
     * @param versionCode
     */
    void setVersionCode(String versionCode) {
    	
        this.versionCode = versionCode;
    }
    
    /**
     * @功能 设置国家
     * @param country
     */
    void setCountry(String country) {
    	
        this.country = country;
    }
    
    /**
     * @功能 设置使用语言
     * @param language
     */
    void setLanguage(String language) {
    	
        this.language = language;
    }
    
    /**
     * @功能 设置时区
     * @param timezone
     */
    void setTimezone(String timezone) {
    	
        this.timezone = timezone;
    }
    
    /**
     * @功能 设置分辨率
     * @param resolution
     */
    void setResolution(String resolution) {
    	
        this.resolution = resolution;
    }
    
    /**
     * @功能 设置接入方式
     * @param access
     */
    void setAccess(String access) {
    	
        this.access = access;
    }
    
    /**
     * @功能 设置子类型方式
     * @param accessSubType
     */
    void setAccessSubType(String accessSubType) {
    	
        this.accessSubType = accessSubType;
    }
    
    /**
     * @功能 设置手机品牌
     * @param brand
     */
    void setBrand(String brand) {
    	
        this.brand = brand;
    }
    
    /**
     * @功能 设置系统版本
     * @param version
     */
    void setSystemVersion(String version) {
    	
        this.systemVersion = version;
    }
}
