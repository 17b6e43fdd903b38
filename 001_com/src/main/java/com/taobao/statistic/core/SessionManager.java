/*
 * Keeps per-session state for the engine: the session id, the user nick and the stored long-login
 * nick, global key/value pairs, key lists per page, the page and control history, and time in the
 * foreground. init runs once to make the session id, load the stored nick, refresh cookies and
 * load config. After that the page lifecycle calls enterPage, onPageStart, onPagePause and
 * onPageLeave in turn. Each one updates the current page and the bit mask in pageFlags.
 * buildReportHeader reads this state and the device and config values to make the "||"-separated
 * header sent with reports. reset clears the navigation and timing state but keeps the session id
 * and user nicks.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.PageType;
import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.store.KeyValueStore;
import com.ut.device.DeviceInfo;

import org.garnevio.android.utils.StringUtils;
import org.garnevio.common.codec.binary.base64.Base64Codec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * 全局变量管理器
 * <ul>
 * <li>session_id</li>
 * <li>全局变量KEYS</li>
 * <li>每个页面的TIMESTAMP</li>
 * <li>上个控件</li>
 * <li>当前控件</li>
 * <li>上个页面</li>
 * <li>当前页面</li>
 * <li>总运行时长</li>
 * <li>上次运行时长</li>
 * </ul>
 */
public class SessionManager extends RuntimeHolder {

    /**
     * Empty until init runs generateSessionId. reset does not clear it.
     */
    private String sessionId = "";
    private boolean initialized = false;

    public SessionManager(StatisticEngine aRuntime) {
        super(aRuntime);
    }

    public String getUserNick() {
        return userNick;
    }

    public String getLongLoginUserNick() {
        return longLoginUserNick;
    }

    public void addPageKeys(String pageKey, String... keys) {
        // Keys are only checked against a list that already exists. A new list takes the arguments
        // as given, so addPageKeys("p", "a", "a") on a new page stores [a, a].
        if (!StringUtils.isEmpty(pageKey) && null != pageKeys
                && null != keys && keys.length > 0) {
            ArrayList<String> keyNames = pageKeys.get(pageKey);
            if (null == keyNames) {
                keyNames = new ArrayList<String>();
                for (String key : keys) {
                    keyNames.add(key);
                }
                pageKeys.put(pageKey, keyNames);
            } else {
                for (String key : keys) {
                    if (!keyNames.contains(key)) {
                        keyNames.add(key);
                    }
                }
            }
        }
    }

    public void removePageKeys(String pageKey, String... keys) {
        if (!StringUtils.isEmpty(pageKey) && null != pageKeys
                && null != keys && keys.length > 0) {
            if (pageKeys.containsKey(pageKey)) {
                // Removes one occurrence of each key. An emptied list stays in the map, and
                // getPageKeys returns null for it.
                ArrayList<String> keyNames = pageKeys.get(pageKey);
                if (null != keyNames) {
                    for (String key : keys) {
                        if (keyNames.contains(key)) {
                            keyNames.remove(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param keysName
     * @return "key=value" 形式的数组，无有效数据时返回null
     */
    public String[] getKeyValues(String[] keysName) {
        // Only names with a non-empty stored value are included. For keyValues {a=1} and names [a,
        // b, ""], the result is ["a=1"]; with no matches it is null, not an empty array.
        if (null != keysName) {
            List<String> values = new LinkedList<String>();
            String value = null;
            for (String keyName : keysName) {
                if (!StringUtils.isEmpty(keyName)) {
                    value = keyValues.get(keyName);
                    if (!StringUtils.isEmpty(value)) {
                        values.add(keyName + "=" + value);
                    }
                }
            }

            if (null != values && values.size() > 0) {
                String[] results = new String[values.size()];
                return values.toArray(results);
            }

            return null;
        } else {
            return null;
        }
    }

    public String[] getPageKeys(String pageKey) {
        // Returns a new array copied from the list, so changing it does not change the stored
        // keys.
        if (!StringUtils.isEmpty(pageKey) && null != pageKeys
                && pageKeys.containsKey(pageKey)) {
            ArrayList<String> keyNames = pageKeys.get(pageKey);
            if (null != keyNames && keyNames.size() > 0) {
                String[] keys = new String[keyNames.size()];
                keyNames.toArray(keys);
                return keys;
            }
        }

        return null;
    }

    /**
     * 添加全局数据
     *
     * @param key
     * @param value
     */
    public void putKvs(String key, Object value) {
        if (!StringUtils.isEmpty(key)) {
            // An empty string form removes the key, so an empty value means "delete". Otherwise
            // any old value is replaced.
            String stringValue = StringUtils.toStringValue(value);
            if (StringUtils.isEmpty(stringValue)) {
                if (this.keyValues.containsKey(key)) {
                    this.keyValues.remove(key);
                }
            } else {
                if (this.keyValues.containsKey(key)) {
                    this.keyValues.remove(key);
                }
                this.keyValues.put(key, stringValue);
            }
        }
    }


    /**
     * 获取Session ID
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 更新用户账号
     */
    public void updateUserAccount(String userNick) {
        // A null nick counts as an empty one. Nothing happens unless the
        // nick actually changes. An empty nick or "-" means logout: only event 1008 is sent for
        // the old nick. Otherwise 1008 for the old nick is sent before 1007 for the new one.
        // Moving from "A" to "B" sends 1008 A and then 1007 B.
        String oldUserNick = this.userNick;
        if (userNick == null || !userNick.equals(oldUserNick)) { // 与上次不一致才处理
            if (!StringUtils.isEmpty(userNick) && !userNick.equals("-")) {
                // 注销上一个用户账号
                if (!StringUtils.isEmpty(oldUserNick)
                        && !oldUserNick.equals("-")) {
                    runtime.getExecProxy().commitEvent("Page_Usertrack",
                            1008, oldUserNick);
                }
                // 登录当前用户账号
                runtime.getExecProxy().commitEvent("Page_Usertrack",
                        1007, userNick);
                // 保存长登用户账号
                saveLongLoginUserNick(userNick);
            } else {
                if (!StringUtils.isEmpty(oldUserNick)
                        && !oldUserNick.equals("-")) {
                    runtime.getExecProxy().commitEvent("Page_Usertrack",
                            1008, oldUserNick);
                }
            }
            // The empty case is stored as "-", the same default the field starts with. Later calls
            // from the logged-out state then compare against "-".
            if (StringUtils.isEmpty(userNick)) {
                userNick = "-";
            }
            this.userNick = userNick;
            // Uploads resume after every real change of nick, including logout.
            runtime.getReporter().resumeUpload();
        }
    }

    /**
     * 生成Session ID，格式为 utdid_appkey_currentTimeMillis
     */
    private void generateSessionId() {
        // Called only from init, so the id lasts for the object's life. The app key comes from
        // runtime flags, so it must be set before init.
        sessionId = String.format("%s_%s_%s",
                runtime.getDeviceInfo().getUtdid(),
                runtime.getRuntimeFlags().getAppKey(),
                System.currentTimeMillis());
    }

    /**
     * 返回当前前台运行总时长
     */
    public long getTotalForegroundTime() {
        return totalForegroundTime;
    }

    private void saveLongLoginUserNick(String userNick) {
        // Only app keys listed in longLoginAppKeys keep the nick. For other apps,
        // longLoginUserNick stays "-" and the header shows "-".
        if (PageType.longLoginAppKeys.contains(runtime.getRuntimeFlags().getAppKey())) {
            longLoginUserNick = userNick;
            KeyValueStore store = runtime.getLocalStore().getCommonConfig();
            if (null != store) {
                // Stored as Base64 of the nick's default-charset bytes; loadLongLoginUserNick
                // reverses this with the same charset.
                String base64userNick = Base64Codec.encode(userNick.getBytes());
                store.putString("longLoginUserNick", base64userNick);
                store.commit();
                TBSLog.info(2, "saveLongLoginUserNick", "userNick is :" + userNick);
            }
        }
    }

    private void loadLongLoginUserNick() {
        // Uses the same app-key gate as saving, so a nick stored under an allowed key is ignored
        // if the key later falls outside the list.
        if (PageType.longLoginAppKeys.contains(runtime.getRuntimeFlags().getAppKey())) {
            String xmlLongLoginUserNick = null;
            KeyValueStore store = runtime.getLocalStore().getCommonConfig();
            if (null != store) {
                xmlLongLoginUserNick = store.getString("longLoginUserNick");
            }
            if (!StringUtils.isEmpty(xmlLongLoginUserNick)) {
                // A value that decodes to null or zero bytes leaves longLoginUserNick unchanged.
                byte[] xmlLongLoginUserNickByte = Base64Codec.decode(xmlLongLoginUserNick);
                if (null != xmlLongLoginUserNickByte && xmlLongLoginUserNickByte.length > 0) {
                    longLoginUserNick = new String(xmlLongLoginUserNickByte);
                    TBSLog.info(2, "loadLongLoginUserNick", "longLoginUserNick is :" + longLoginUserNick);
                }
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }


    /**
     * startTime is set on the first start of a page key and never changes. lastTime moves on every
     * start and is the base for getPageDuration.
     */
    private class PageTimes {
        long startTime = 0;
        long lastTime = 0;
    }


    public synchronized void init() {
        // Being synchronized with this flag means concurrent or repeated calls run the setup only
        // once. The session id is made first, and uploads resume last, after config is loaded.
        if (!initialized) {
            // 生成会话ID
            generateSessionId();
            // 从本地加载持久化UserNick
            loadLongLoginUserNick();
            runtime.getCookieManager().refreshUTCookies();
            // 添加UTSID到COOKIE
            for (String url : PageType.utsidAppKeys) {
                // Each entry of utsidAppKeys is passed to the cookie manager as a URL.
                runtime.getCookieManager().updateUTSIDToCookie(url);
            }
            // 加载配置
            runtime.getConfig().loadConfig();
            runtime.getReporter().resumeUpload();
            // 初始化完成
            initialized = true;
        }
    }

    /**
     * Start Activity
     *
     * @param pageKey 页面唯一标示
     * @param page    当前页面的名称
     */
    public void enterPage(String pageKey, String page) {
        // 放入map
        if (pages.containsKey(pageKey)) {
            pages.remove(pageKey);
        }
        pages.put(pageKey, page);

        // The first page entered does not shift history, so previousPage stays "-". Entering A
        // then B makes previousPage A's name and previousPageKey A's key.
        if (hasPreviousPage) {
            previousPage = currentPage;
            previousPageKey = lastPageKey;
        } else {
            hasPreviousPage = true;
        }

        lastPageKey = pageKey;
        currentPage = page;
        currentPageKey = pageKey;

        // 设置当前处于运行中
        paused = false;

        // Resets the lifecycle mask for the new page. Later calls OR in 2 (started with the same
        // name), 4 (paused) and 8 (left). The full sequence on one page gives 1, 3, 7, 15.
        pageFlags = 1;
    }

    public String getCurrentPageKey() {
        return currentPageKey;
    }

    /**
     * on Activity Start
     */
    public void onPageStart(String pageKey, String page) {
        // 参数出入判断
        if (StringUtils.isEmpty(pageKey) || StringUtils.isEmpty(page)) {
            return;
        }

        // 记录开始运行的时间
        pageResumeTime = System.currentTimeMillis();

        // 放入map
        if (pages.containsKey(pageKey)) {
            pages.remove(pageKey);
        }

        // Checked before currentPage is updated, so bit 2 is set only when this page's name equals
        // the current one, as after enterPage with the same name.
        if (page.equals(currentPage)) {
            pageFlags |= 2;
        }
        pages.put(pageKey, page);
        currentPage = page;
        lastPageKey = pageKey;

        // Page的时间统计
        PageTimes pageTimeStamps = null;
        // The first start of a key sets both times; later starts only move lastTime. Page duration
        // is therefore measured from the latest start.
        if (!pageTimes.containsKey(pageKey)) {
            pageTimes.put(pageKey, pageTimeStamps = new PageTimes());
        } else {
            pageTimeStamps = pageTimes.get(pageKey);
        }
        if (null != pageTimeStamps) {
            if (pageTimeStamps.startTime == 0) { // 第一次，初始化开始时间和最后时间
                pageTimeStamps.startTime = System.currentTimeMillis();
                pageTimeStamps.lastTime = pageTimeStamps.startTime;
            } else {
                pageTimeStamps.lastTime = System.currentTimeMillis();
            }
        }
        // 设置当前处于运行中
        paused = false;
    }

    /**
     * 获取页面停留时间
     *
     * @param pageKey
     * @return
     */
    public long getPageDuration(String pageKey) {
        // The duration runs from the latest start of this key. A negative value, for example after
        // the clock is set back, is clamped to 0.
        if (!StringUtils.isEmpty(pageKey)) {
            if (pageTimes.containsKey(pageKey)) {
                Long value = pageTimes.get(pageKey).lastTime;
                if (null != value) {
                    value = System.currentTimeMillis() - value.longValue();
                    if (value < 0) value = 0L;
                    return value;
                }
            }
        }

        return 0L;
    }

    /**
     * 页面暂停，累计前台运行时间
     *
     * @return 页面是否已记录
     */
    public boolean onPagePause(String pageKey) {
        if (!StringUtils.isEmpty(pageKey) && pages.containsKey(pageKey)) {
            // 计算前台运行时间
            if (pageKey.equals(lastPageKey) && pageResumeTime > 0) {
                // 计算本次运行时间
                long perForegroundResident = System.currentTimeMillis()
                        - pageResumeTime;

                // 未上报数据叠加上时间
                pendingForegroundTime += perForegroundResident;

                // 保存上次运行时间
                lastForegroundDuration = perForegroundResident;

                // 累加总运行时间
                totalForegroundTime += perForegroundResident;
            }
            // 为当前页面时
            if (pageKey.equals(lastPageKey)) {
                pageFlags |= 4;
            }

            // An unknown key returns false and leaves paused unchanged.
            paused = true;
            return true;
        }

        return false;
    }

    public boolean onPageLeave(String pageKey) {
        if (!StringUtils.isEmpty(pageKey) && pages.containsKey(pageKey)) {
            // 为当前页面时
            if (pageKey.equals(lastPageKey)) {
                // Leaving does not remove the key from pages, so getPageName still resolves it
                // afterwards.
                pageFlags |= 8;
            }

            return true;
        }

        return false;
    }

    public String getPageName(String pageKey) {
        if (!StringUtils.isEmpty(pageKey) && pages.containsKey(pageKey)) {
            String page = pages.get(pageKey);
            if (!StringUtils.isEmpty(page)) {
                return page;
            }
        }

        // The same "-" placeholder is used elsewhere for unknown values in this class.
        return "-";
    }

    /**
     * 返回上次运行时长
     */
    public long getLastForegroundDuration() {
        return lastForegroundDuration;
    }


    public int getPageFlags() {
        return this.pageFlags;
    }

    public String getPreviousPage() {
        return previousPage;
    }

    /**
     * @return the currentPage
     */
    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * @return the currentControl
     */
    public String getCurrentControl() {
        return currentControl;
    }

    public void onControlChange(String currentControlName) {
        if (!StringUtils.isEmpty(currentControlName)) {
            // The first control name becomes current without shifting, so previousControl stays
            // "-" until the second change. Empty names are ignored.
            if (hasPreviousControl) {
                previousControl = currentControl;
            } else {
                hasPreviousControl = true;
            }

            currentControl = currentControlName;
        }
    }

    public String getLastPageKey() {
        return this.lastPageKey;
    }

    /**
     * 返回并重置上报时间
     */
    public long getAndResetForegroundTime() {
        // 保存到返回变量
        long resident = pendingForegroundTime;
        // 重置保存值
        pendingForegroundTime = 0;
        // 返回保存值
        return resident;
    }

    /**
     * 生成上报数据头
     */
    public String buildReportHeader() {
        // Each field is read through nullToDash, so null or empty values appear as "-". That keeps
        // the "||" positions fixed for the reader.
        Config config = runtime.getConfig();
        DeviceInfo device = runtime.getDeviceInfo();
        ConfigManager runtimeFlags = runtime.getRuntimeFlags();

        String ndkReleaseVersion = nullToDash(config.getNdkReleaseVersion());

        String imei = nullToDash(device.getImei());
        String imsi = nullToDash(device.getImsi());
        String brand = nullToDash(device.getBrand());
        String cpu = nullToDash(device.getCpu());

        String deviceId = nullToDash(device.getDeviceId());
        String deviceModel = nullToDash(device.getDeviceModel());
        String resolution = nullToDash(device.getResolution());
        String carrier = nullToDash(device.getCarrier());
        String access = nullToDash(device.getAccess());
        String accessSubType = nullToDash(device.getAccessSubType());

        String channel = nullToDash(runtimeFlags.getChannel());
        String appKey = nullToDash(runtimeFlags.getAppKey());

        String appVersion = nullToDash(device.getAppVersion());
        String longLoginUserNick = nullToDash(getLongLoginUserNick());
        String userNick = nullToDash(getUserNick());
        // The phone-number slot is always "-".
        String phoneNumber = "-";

        String country = nullToDash(device.getCountry());
        String language = nullToDash(device.getLanguage());
        String os = nullToDash(device.getOsName());
        String osVersion = nullToDash(device.getOsVersion());

        String sdkType = nullToDash(config.getSdkType());
        String sdkReleaseVersion = nullToDash(config.getSdkReleaseVersion());

        // RESERVED
        String reserve1 = nullToDash(getSessionId());
        String reserve2 = nullToDash(device.getUtdid());
        String identifier = runtime.getConfig().getIdentifier();
        String reserve3 = "-";
        // The config identifier fills the third reserved slot only when it is set and not
        // disabled; otherwise it is "-".
        if (!StringUtils.isEmpty(identifier) && !runtime.getConfig().isIdentifierDisabled()) {
            reserve3 = nullToDash(identifier);
        }
        String reserve4 = "-";
        String reserve5 = "-";
        String reserve6 = "-";

        // There are 29 fields, each followed by "||", including the last. With a session id "s",
        // the 24th field is "s".
        return String.format("%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||%s||",
                ndkReleaseVersion, imei, imsi, brand, cpu, deviceId, deviceModel, resolution, carrier,
                access, accessSubType, channel, appKey, appVersion, longLoginUserNick, userNick,phoneNumber,
                country, language, os, osVersion, sdkType, sdkReleaseVersion,
                reserve1, reserve2, reserve3, reserve4, reserve5, reserve6);
    }

    private String nullToDash(String value) {
        if (StringUtils.isEmpty(value)) {
            return "-";
        } else {
            return value;
        }
    }

    /***************
     * 变量定义
     ****************/
    private String userNick = "-";
    private String longLoginUserNick = "-";

    private String previousControl = "-", currentControl = "-";

    private String currentPage = "-";
    private String lastPageKey = "";

    private String previousPage = "-", previousPageKey = "";
    private String currentPageKey = "";

    /**
     * A bit mask of page lifecycle steps on the current page: 1 entered, 2 started, 4 paused, 8
     * left.
     */
    private int pageFlags = 0;

    /**
     * Global key/value pairs; each value is non-empty because putKvs removes a key instead of
     * storing an empty string.
     */
    private Hashtable<String, String> keyValues = new Hashtable<String, String>();
    private Hashtable<String, ArrayList<String>> pageKeys = new Hashtable<String, ArrayList<String>>();
    /**
     * Maps page key to page name; read by getPageName and checked by onPagePause and onPageLeave.
     */
    private Hashtable<String, String> pages = new Hashtable<String, String>();

    /**
     * Start times per page key, used by getPageDuration.
     */
    private Hashtable<String, PageTimes> pageTimes = new Hashtable<String, SessionManager.PageTimes>();

    // 状态变量
    private boolean paused = false;

    // 前后一对独特性
    private boolean hasPreviousPage = false;
    private boolean hasPreviousControl = false;

    // 时间相关
    private long totalForegroundTime = 0;
    /**
     * Foreground time not yet reported; getAndResetForegroundTime hands it out and zeros it, while
     * totalForegroundTime keeps growing.
     */
    private long pendingForegroundTime = 0;
    private long pageResumeTime = 0;
    private long lastForegroundDuration = 0;

    /**
     * Returns navigation, control, timing and key state to the start values. sessionId, userNick,
     * longLoginUserNick and the initialized flag are kept, so init is not repeated.
     */
    public void reset() {
        paused = false;

        // 前后一对独特性
        hasPreviousPage = false;
        hasPreviousControl = false;

        // 时间相关
        totalForegroundTime = 0;
        pendingForegroundTime = 0;
        lastForegroundDuration = 0;
        pageResumeTime = 0;

        previousControl = "-";
        currentControl = "-";

        currentPage = "-";
        lastPageKey = "";

        previousPage = "-";
        previousPageKey = "";
        currentPageKey = "";

        pageFlags = 0;

        // Clearing and then replacing each map also empties any list a caller still holds from
        // before the reset.
        if (null != keyValues) {
            keyValues.clear();
        }
        keyValues = new Hashtable<String, String>();

        if (null != pageKeys) {
            pageKeys.clear();
        }
        pageKeys = new Hashtable<String, ArrayList<String>>();

        if (null != pages) {
            pages.clear();
        }
        pages = new Hashtable<String, String>();

        if (null != pageTimes) {
            pageTimes.clear();
        }
        pageTimes = new Hashtable<String, PageTimes>();
    }

}
