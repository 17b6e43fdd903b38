/*
 * Writes a "utkey" cookie of comma-separated key=value pairs and a "utsid" session cookie into the
 * WebView cookie store for a page's scheme and host, and also for a fixed analytics host.
 * updateUTCookie reads the existing cookies for the page, merges new pairs into the old utkey
 * value, writes the result, and records the page URL in local storage. refreshUTCookies replays
 * those recorded URLs with null pairs, which resets each page's utkey to empty.
 */
package com.taobao.statistic.module.cookie;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.core.store.KeyValueStore;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnevio.common.codec.binary.base64.Base64Codec;
import org.garnevio.android.utils.StringUtils;

/**
 * UT Cookie管理器
 */
public final class UTCookieManager extends RuntimeHolder {
    /**
     * 构造方法
     * 
     * @param aRuntime 运行环境
     */
    public UTCookieManager(StatisticEngine aRuntime) {
        super(aRuntime);
    }

    /**
     * 合并UT Cookie，UT Cookie格式: utkey=id=1,name=nick 合并规则： 在key相同时，旧值将会被覆盖；key不同时，旧值不变
     * 
     * @param allCookie 该domain下的所有cookie
     * @param kvs k-v，如果为null，生成空的Cookie，如果为空，不做Cookie修改
     * @return UT Cookie
     */
    private String mergeUTCookie(String allCookie, Map<String, String> kvs) {
        // A null map gives the bare "utkey=", which clears all pairs; an empty map gives null,
        // which tells the caller to leave the cookie alone.
        if (kvs == null) {
            return "utkey=";
        }
        if (kvs.isEmpty()) {
            return null;
        }

        String oldCookie = null;

        try {
            String k = "utkey=";

            // 在该domain下找到utkey对应的值，用于旧cookie回显用
            if (allCookie != null && allCookie.length() > 0) {
                // The first segment starting with "utkey=" is taken as the old value, with its
                // prefix kept.
                String[] allCookies = allCookie.split(";");
                for (int i = 0; i < allCookies.length; i++) {
                    if (allCookies[i].trim().startsWith(k)) {
                        oldCookie = allCookies[i].trim();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("mergeUTCookie", "cookie format error, please read docs.", e);
            return null;
        }

        try {
            Map<String, String> cookieCache = new HashMap<String, String>();

            // A null key throws here, so the catch returns the old cookie unchanged, which may be
            // null.
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
                if (entry.getKey() == null) {
                    throw new IllegalArgumentException("k should not be null, nothing to do.");
                }
            }

            if (oldCookie != null && oldCookie.length() > 0) {
                // oldCookie keeps its prefix, so the catch below returns the whole segment.
                String[] oldCookies = oldCookie.substring("utkey=".length()).split(",");
                for (int i = 0; i < oldCookies.length; i++) {
                    if (oldCookies[i].contains("=")) {
                        int eqidx = oldCookies[i].indexOf('=');

                        // Segments without "=" are dropped. Keys and values are URL-decoded here
                        // and re-encoded below, so a comma or "=" inside a value does not split a
                        // pair.
                        String ck = URLDecoder.decode(oldCookies[i].substring(0, eqidx), "UTF-8");
                        String cv = URLDecoder.decode(oldCookies[i].substring(eqidx + 1), "UTF-8");

                        cookieCache.put(ck, cv);
                    }
                }
            }

            // New pairs overwrite old ones with the same key. Example: old "utkey=id=1,name=nick"
            // with {name: bob} gives id=1 and name=bob, in HashMap order, so the order of pairs is
            // not fixed.
            cookieCache.putAll(kvs);

            StringBuilder mergedUtCookie = new StringBuilder();
            for (Map.Entry<String, String> entry : cookieCache.entrySet()) {
                mergedUtCookie.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                mergedUtCookie.append('=');
                // A null value produces "key=" with nothing after it.
                if (entry.getValue() != null) {
                    mergedUtCookie.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                mergedUtCookie.append(',');
            }

            if (mergedUtCookie.length() > 0 && mergedUtCookie.charAt(mergedUtCookie.length() - 1) == ',') {
                mergedUtCookie.deleteCharAt(mergedUtCookie.length() - 1);
            }

            return "utkey=" + mergedUtCookie.toString(); // 返回新cookie
        } catch (Exception e) {
            Log.e("mergeUTCookie", "cookie format error, please read docs.", e);
            return oldCookie; // 返回旧cookie
        }
    }

    /**
     * 更新WebView中的UT Cookie
     * 
     * @param aUrl H5页面链接
     * @param kvs UT Cookie数据
     */
    public void updateUTCookie(String aUrl, Map<String, String> kvs) {

        // 更新Cookie
        CookieSyncManager.createInstance(this.runtime.getContext());
        // createInstance must come before CookieSyncManager.getInstance() at the end of the
        // method, which the Android platform rejects otherwise.
        CookieManager cookieManager = CookieManager.getInstance();

        // 如果为null，则不进行任何操作
        if (cookieManager != null) {
            cookieManager.setAcceptCookie(true);
            try {
                String address = getAddress(aUrl);
                if (address != null) {
                    String allCookie = cookieManager.getCookie(address);
                    String utCookie = mergeUTCookie(allCookie, kvs);
                    if (utCookie != null) {
                        cookieManager.setCookie(address, utCookie);
                    }

                    //最终拼接一次 utCookie
                    cookieManager.setCookie("http://log.analytics.example", utCookie);
                    // The full URL, not just the address, is recorded so that refreshUTCookies can
                    // pass it back through getAddress.
                    persistCookieDomain(aUrl);
                }
            } catch (Exception e) {
                Log.e("updateUTCookie", "Call is not allowed (SDK not initialized).", e);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * 当更新过Cookie之后的页面保存起来
     * 
     * @param aUrl H5页面链接
     */
    private void persistCookieDomain(String aUrl) {
        List<String> cookieDomains = loadCookieDomains();
        // Each URL is Base64-encoded before being joined with commas; standard Base64 output has
        // no commas, so loadCookieDomains can split on them. The whole list is rewritten on each
        // addition.
        if (!cookieDomains.contains(aUrl)) {
            StringBuilder cdomains = new StringBuilder();
            for (String cookieDomain : cookieDomains) {
                cdomains.append(Base64Codec.encode(cookieDomain.getBytes())).append(',');
            }
            cdomains.append(Base64Codec.encode(aUrl.getBytes()));
            KeyValueStore cpc = runtime.getLocalStore().getCommonConfig();
            if (cpc != null) {
                cpc.putString("utCookieDomains", cdomains.toString());
                cpc.commit();
                TBSLog.info(2, "saveCookieDomain", "aUrl is :" + aUrl);
            }
        }
    }

    /**
     * 加载已更新过Cookie的网页链接
     * 
     * @return cookieDomains 网页链接列表
     */
    private List<String> loadCookieDomains() {
        // Returns an empty list when nothing is stored. Entries that decode to nothing are
        // skipped.
        List<String> cookieDomains = new ArrayList<String>();
        String xmlcdomains = null;
        KeyValueStore cpc = runtime.getLocalStore().getCommonConfig();
        if (cpc != null) {
            xmlcdomains = cpc.getString("utCookieDomains");
        }
        if (!StringUtils.isEmpty(xmlcdomains)) {
            String[] base64cdomains = xmlcdomains.split(",");
            for (String base64cdomain : base64cdomains) {
                byte[] xmlcdomainsByte = Base64Codec.decode(base64cdomain);
                if (xmlcdomainsByte != null && xmlcdomainsByte.length > 0) {
                    cookieDomains.add(new String(xmlcdomainsByte));
                }
            }
        }
        return cookieDomains;
    }

    /**
     * 重置所有已记录页面的UT Cookie
     */
    public void refreshUTCookies() {
        List<String> cookieDomains = loadCookieDomains();
        for (String cookieDomain : cookieDomains) {
            // Passing null pairs makes mergeUTCookie return "utkey=", so every recorded page's
            // pairs are cleared.
            updateUTCookie(cookieDomain, null);
        }
    }

    /**
     * 获取地址
     * 
     * @param aUrl H5页面链接
     * @return 地址，无法解析主机时为null
     */
    private String getAddress(String aUrl) throws Exception {
        String address = null;

        URI url = new URI(aUrl);
        String host = url.getHost();
        String scheme = url.getScheme();
        if (StringUtils.isEmpty(host)) {
            Log.e("getAddress", "aUrl is malformed, or no protocol, aUrl=" + aUrl);
        } else {
            if (StringUtils.isEmpty(scheme)) {
                address = host;
            } else {
                address = scheme + "://" + host;
            }
        }

        return address;
    }

    /**
     * 更新UTsid到Cookie
     * 
     * @param aUrl H5页面链接
     */
    public void updateUTSIDToCookie(String aUrl) {
        CookieSyncManager.createInstance(this.runtime.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        // 如果为null，则不进行任何操作
        if (cookieManager != null) {
            cookieManager.setAcceptCookie(true);
            try {
                String address = getAddress(aUrl);
                if (address != null) {
                    // The current session id is written for the page address and the analytics
                    // host without merging, so each call simply overwrites the earlier utsid.
                    String utsid = this.runtime.getSessionManager().getSessionId();
                    cookieManager.setCookie(address, "utsid=" + utsid);

                    //最终拼接一次 utsid
                    cookieManager.setCookie("http://log.analytics.example", "utsid=" + utsid);
                }
            } catch (Exception e) {
                Log.e("updateUTSIDToCookie", "Call is not allowed (SDK not initialized).");
            }
            CookieSyncManager.getInstance().sync();
        }
    }
}
