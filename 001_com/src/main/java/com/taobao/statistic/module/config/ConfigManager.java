/*
 * Pulls remote configuration on a background thread, keeps it in the local key-value store and
 * hands it to registered config businesses and listeners. startBusinesses starts each business and
 * then calls syncConfiguration, which spawns ConfigSyncThread. That thread loads the cached
 * config, uploads each entry's timestamp, merges the reply with the cache, stores the result and
 * dispatches it, or else passes the raw reply text to listeners. The cache is shared as a
 * Base64-encoded JSON string under "UTConfCache". Its readers and writers are synchronized on this
 * manager, but the HTTP post runs outside that lock.
 */
package com.taobao.statistic.module.config;

import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.util.ResponseParser;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.data.HttpPoster;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.garnevio.common.codec.binary.base64.Base64Codec;
import org.garnevio.android.utils.StringUtils;

/**
 * 配置管理
 */
public class ConfigManager extends RuntimeHolder {
    /**
     * Businesses receive both dispatched config values and response text; shutdown empties this
     * list.
     */
    private Vector<ConfigBusiness> businesses;
    /**
     * Listeners only receive response text, and shutdown leaves them registered.
     */
    private Vector<ConfigListener> listeners;
    /**
     * Set by shutdown so that a sync thread finishing later dispatches nothing.
     */
    private boolean isShutdown = false;

    /**
     * 构造方法
     * 
     * @param aRuntime 运行环境
     */
    public ConfigManager(StatisticEngine aRuntime) {
        super(aRuntime);
        businesses = new Vector<ConfigBusiness>();
        listeners = new Vector<ConfigListener>();
    }

    /**
     * 添加监听
     * 
     * @param listener 监听
     */
    public synchronized void addListener(ConfigListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 添加配置业务实体
     * 
     * @param aBusiness 业务实体
     */
    public synchronized void addBusiness(ConfigBusiness aBusiness) {
        if (aBusiness != null) {
            businesses.add(aBusiness);
        }
    }

    /**
     * 同步配置
     */
    public void syncConfiguration() {

        // 获取配置Url
        String configurationUrl = null;
        // Any exception while reading the URL leaves it null, which the empty check below turns
        // into a no-op.
        try {
            configurationUrl = runtime.getEventQueue().getConfigUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果配置Url为空，则不做任何操作
        if (StringUtils.isEmpty(configurationUrl)) {
            return;
        }

        // 启动线程，不阻塞调用线程
        ConfigSyncThread syncConfigurationThread = new ConfigSyncThread(configurationUrl);
        syncConfigurationThread.setName("SyncConfigurationThread");
        // As a daemon, the thread does not keep the process alive while the HTTP post is pending.
        syncConfigurationThread.setDaemon(true);
        syncConfigurationThread.start();
    }

    /**
     * 启动所有已经添加的业务实体
     */
    public synchronized void startBusinesses() {
        for (ConfigBusiness business : businesses) {
            business.start();
        }

        // Sync runs after every business has started, so businesses are live before any config
        // reaches them.
        syncConfiguration();
    }

    /**
     * 关闭配置管理，释放内部资源
     */
    public synchronized void shutdown() {
        for (ConfigBusiness business : businesses) {
            business.stop();
        }

        businesses.clear();

        isShutdown = true;
    }

    /**
     * 分发配置
     * 
     * @param aConfigurations 配置数据
     */
    private synchronized void dispatchConfigurations(JSONObject aConfigurations) {
        if (isShutdown) {
            return;
        }

        // For each business, each name it asks for is looked up in the merged data. A name that is
        // missing from the data throws JSONException and is skipped. The found entry (a {t,
        // content} object after merging) is applied only when StringUtils.asString gives a
        // non-empty value.
        if (aConfigurations != null && businesses != null) {
            for (ConfigBusiness configurationBusiness : businesses) {
                if (configurationBusiness != null) {
                    List<String> configurationNameList = configurationBusiness.getConfigurationNames();
                    if (configurationNameList != null && configurationNameList.size() > 0) {
                        for (String configurationName : configurationNameList) {
                            Object cContent = null;
                            try {
                                cContent = aConfigurations.get(configurationName);
                            } catch (JSONException e) {
                                continue;
                            }
                            String value = StringUtils.asString(cContent);
                            if (!StringUtils.isEmpty(value)) {
                                configurationBusiness.applyConfiguration(configurationName, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 分发文本给监听器
     * 
     * @param responseText 请求返回或错误信息
     */
    private synchronized void notifyListeners(String responseText) {
        for (ConfigBusiness business : businesses) {
            business.onResponse(responseText);
        }

        for (ConfigListener listener : listeners) {
            listener.onResponse(responseText);
        }
    }

    /**
     * 根据业务代码，获取缓存的灰度配置
     * 
     * @param pBusinessName 业务名
     * @return 业务配置，不存在时为null
     */
    public synchronized JSONObject getBusinessConfig(String pBusinessName) {
        // Returns null when the name is null, or when the cached entry is absent or not a JSON
        // object.
        JSONObject businessConfig = null;
        if (null != pBusinessName) {
            JSONObject lServerConfig = loadServerConfig();
            if (null != lServerConfig) {
                try {
                    businessConfig = lServerConfig.getJSONObject(pBusinessName);
                } catch (JSONException e) {
                }
            }
        }
        return businessConfig;
    }

    /**
     * 删除缓存的业务配置
     * 
     * @param pBusinessName 业务名
     */
    public synchronized void removeBusinessConfig(String pBusinessName) {
        if (null != pBusinessName) {
            JSONObject lServerConfig = loadServerConfig();
            if (null != lServerConfig) {
                try {
                    // The whole cache is rewritten without this key, so the next sync no longer
                    // uploads its timestamp.
                    lServerConfig.remove(pBusinessName);
                    storeConfig(lServerConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void processResponse(String responseText, JSONObject localData) {
        try {
            // A "data" value is only read as an object when its string form is non-empty;
            // otherwise an empty object is used. A top-level "t" string is stored under B01N1 with
            // timestamp 0. Because prepareUpConfig drops timestamps that are not positive, B01N1
            // is never reported back to the server. The merged result replaces the cache before it
            // is dispatched.
            JSONObject jResult = new JSONObject(responseText);
            if (jResult != null) {
                JSONObject jData = null;
                if (jResult.has("data")) { //兼容无data只有t的情况
                    String vData = jResult.getString("data");
                    if (!StringUtils.isEmpty(vData)) {
                        jData = jResult.getJSONObject("data");
                    }
                }
                if (jData == null) {
                    jData = new JSONObject();
                }
                if (jResult.has("t")) {
                    String tValue = jResult.getString("t");
                    if (!StringUtils.isEmpty(tValue)) {
                        JSONObject lJson = new JSONObject();
                        lJson.put("content", tValue);
                        lJson.put("t", 0); //时间戳为0，上传时会被忽略
                        jData.put("B01N1", lJson);
                    }
                }
                JSONObject mergedData = mergeServerConfig(jData, localData);
                storeConfig(mergedData);
                dispatchConfigurations(mergedData);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 服务端数据和本地数据 融合 -- 规则： 针对每个BizCode： 1.如果服务端下发数据，用服务端数据的t和content 2.如果服务端content为gc_304：用本地数据的t，和本地数据的content
     * 
     * @param jData 服务端数据
     * @param localData 本地数据
     * @return 融合后的数据，出错时为空对象
     */
    private JSONObject mergeServerConfig(JSONObject jData, JSONObject localData) {
        // Only keys present in the server data that carry "content" survive, so keys that exist
        // only locally are dropped. Example: server {"A":{"t":5,"content":"gc_304"}} with local
        // {"A":{"t":3,"content":"x"}} gives {"A":{"t":3,"content":"x"}}. Any exception, such as a
        // gc_304 key with no local entry, makes the method return an empty object.
        try {
            JSONObject mergedData = new JSONObject();
            Iterator<String> kiter = jData.keys();
            while (kiter.hasNext()) {
                String bizK = kiter.next();
                JSONObject serverV = jData.optJSONObject(bizK);
                if (serverV != null && serverV.has("content")) {
                    JSONObject bizm = new JSONObject();
                    if ("gc_304".equals(serverV.optString("content"))) {
                        JSONObject localV = localData.optJSONObject(bizK);
                        bizm.put("t", localV.getLong("t"));
                        bizm.put("content", localV.get("content"));
                    } else {
                        bizm.put("t", serverV.getLong("t"));
                        bizm.put("content", serverV.get("content"));
                    }
                    mergedData.put(bizK, bizm);
                }
            }
            TBSLog.info(2, "mergeServerConfig", mergedData.toString());
            return mergedData;
        } catch (Exception e) {
        }
        return new JSONObject();
    }

   /**
    * 读取本地持久化的配置数据
    * @return 配置数据，不存在或出错时为空对象
    */
    private synchronized JSONObject loadServerConfig() {
        // Never returns null: a missing store, empty value, bad Base64 or bad JSON all give an
        // empty object. The bytes are decoded with the platform default charset, which matches
        // storeConfig's getBytes.
        try {
            String serverConfig = null;
            String xmlServerConfig = null;
            KeyValueStore cpc = runtime.getLocalStore().getCommonConfig();
            if (cpc != null) {
                xmlServerConfig = cpc.getString("UTConfCache");
            }
            if (!StringUtils.isEmpty(xmlServerConfig)) {
                byte[] xmlServerConfigByte = Base64Codec.decode(xmlServerConfig);
                if (xmlServerConfigByte != null && xmlServerConfigByte.length > 0) {
                    serverConfig = new String(xmlServerConfigByte);
                    TBSLog.info(2, "loadServerConfig", serverConfig);
                }
            }
            if (serverConfig == null) {
                return new JSONObject();
            } else {
                return new JSONObject(serverConfig);
            }
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 将服务器的配置数据Base64编码后持久化
     * 
     * @param mergedData 配置数据
     */
    private synchronized void storeConfig(JSONObject mergedData) {
        // The mergedData argument must be non-null. The Base64 string is committed under the same
        // key that loadServerConfig reads.
        String storeData = mergedData.toString();
        KeyValueStore cpc = runtime.getLocalStore().getCommonConfig();
        if (cpc != null) {
            String base64Value = Base64Codec.encode(storeData.getBytes());
            cpc.putString("UTConfCache", base64Value);
            cpc.commit();
            TBSLog.info(2, "storeConfig", storeData);
        }
    }

    /**
     * 上传到服务端的配置数据，格式如下：{"A" : {"t":100000}}; 本地配置 ： {"A" : {"content":"" , "t":100000}}
     * 
     * @param localData 本地配置
     * @return 上传数据，出错时为空字符串
     */
    private String prepareUpConfig(JSONObject localData) {
        // Sends only positive timestamps, so the server can compare versions. Example:
        // {"A":{"content":"x","t":100},"B01N1":{"content":"y","t":0}} becomes {"A":{"t":100}}.
        try {
            JSONObject upData = new JSONObject();
            Iterator<String> kiter = localData.keys();
            while (kiter.hasNext()) {
                String bizK = kiter.next();
                JSONObject bizV = localData.optJSONObject(bizK);
                if (bizV != null && bizV.has("t") && bizV.optLong("t") > 0) {
                    JSONObject bizV2 = new JSONObject();
                    bizV2.put("t", bizV.getLong("t"));
                    upData.put(bizK, bizV2);
                }
            }
            TBSLog.info(2, "prepareUpConfig", upData.toString());
            return upData.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Carries the URL captured when the thread was created. The cache is read once, so the same
     * snapshot is used both for the upload and for resolving gc_304 entries in the reply.
     */
    private class ConfigSyncThread extends Thread {
        private String syncUrl = null;

        public ConfigSyncThread(String aConfigurationUrl) {
            syncUrl = aConfigurationUrl;
        }

        @Override
        public void run() {
            String responseText = "";

            if (!StringUtils.isEmpty(syncUrl)) {

                JSONObject localData = loadServerConfig();
                String cf = prepareUpConfig(localData);
                Map<String, Object> postbody = new HashMap<String, Object>();
                postbody.put("cf", cf);

                // The encoded timestamps are posted as form field "cf".
                byte[] data = HttpPoster.post(3, syncUrl, postbody);

                if (data != null && data.length > 0) {
                    try {
                        responseText = new String(data, 0, data.length, "UTF-8");
                        TBSLog.info(2, "ConfigurationData", responseText);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // On a successful reply, processResponse stores and dispatches the config
                        // and listeners are not notified. Any other reply, an empty body, or an
                        // exception falls through to notifyListeners with the text (possibly
                        // empty). A UTF-8 decoding failure returns before any notification.
                        if (ResponseParser.isSuccess(responseText)) {
                            processResponse(responseText, localData);
                            return;
                        }
                    } catch (Exception e) {
                    }

                }

                try {
                    notifyListeners(responseText);
                    return;
                } catch (Exception e) {
                }
            }

            // Reached only if the URL is empty or if notifying with the response text threw.
            notifyListeners("");
        }
    }
}
