/*
 * Turns tracked events into trace lines and adds them to the data cache. doTrace checks that
 * tracing is on and asks the ratio sampler from config B01N2; when there is no sampler, every
 * event passes. recordTrace builds the line: previous page, event id, current page, two arguments
 * and params, joined by "||", followed by a dep field and a running idx. It adds the clock's time
 * prefix and drops a repeat of the same content within 100 ms. The kept bytes go to the delayed
 * cache when the event sampler from B01N5 chooses the event, and to the normal cache otherwise.
 * The idx counter is kept under "R_IDX" in the common store. doTrace is synchronized, so the
 * counter and the last-trace fields change under one lock.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.config.ConfigBusiness;
import com.taobao.statistic.module.h.TraceFormatter;
import com.taobao.statistic.module.g.BaseSampler;
import com.taobao.statistic.module.g.EventSampler;
import com.taobao.statistic.module.g.SampleResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.garnevio.android.utils.MistimingClock;
import org.garnevio.android.utils.StringUtils;

/**
 * 事件追踪器
 */
public class TraceRecorder extends ConfigBusiness {

    /*
     * 记录下最后一次trace的time
     * 和trace的content
     * 每次trace的时候,判断与last有无重复
     * B01N2 比例采样策略
     * B01N5 事件触发策略
     */
    private String lastTraceContent = "";
    /**
     * Holds the content, without dep and idx, and the time of the last trace for the 100 ms repeat
     * check. A value of 0 means no trace yet.
     */
    private long   lastTraceTime    = 0;

    // 记录上次保存流水索引的时间戳
    private long lastSaveTime = System.currentTimeMillis();

    //流水号索引
    private long recordIndex = - 1;

    //比例采样器
    private BaseSampler simpleStrategy = null;

    //事件触发采样器
    private EventSampler eventStrategy = null;

    public TraceRecorder(StatisticEngine aRuntime) {
        super(aRuntime);
    }

    /**
     * Applies the locally stored B01N2 and B01N5 configs, if present, through the same parser used
     * for updates. Any failure is swallowed, so the samplers stay as they were.
     */
    public void loadBusinessConfigs() {
        try {
            JSONObject lLocalBusiness = runtime.getBusinessConfigManager().getBusinessConfig("B01N2");
            if (null != lLocalBusiness) {
                applyConfiguration("B01N2", lLocalBusiness.toString());
            }
            lLocalBusiness = runtime.getBusinessConfigManager().getBusinessConfig("B01N5");
            if (null != lLocalBusiness) {
                applyConfiguration("B01N5", lLocalBusiness.toString());
            }
        } catch (Exception e) {
        }
    }

    /*
     * 退出时调用,只记录流水索引,不记录最后一次trace
     */
    public void destroy() {
        // Writes the next unused index, so a later load continues the sequence; with no trace in
        // this run (-1) the stored index stays. The last trace content is not kept.
        KeyValueStore store = runtime.getLocalStore().getCommonConfig();
        if (null != store && recordIndex != -1) {
            store.putLong("R_IDX", recordIndex);
            store.commit();
        }
        lastSaveTime = System.currentTimeMillis();
    }

    private String buildTraceContent(long traceServerTime, String previousPageName, int eventID,
                                     String currentPageName, String arg1, String arg2, String... params) {
        // Example: previous "A", event 2001, current "B", args "x" and "y", params ["k=v"], dep
        // 123 and idx 5 give "A||2001||B||x||y||k=v,dep=123,idx=5". After that the counter is 6.
        StringBuffer sb = new StringBuffer(200);
        sb.append(previousPageName).append("||")
                .append(eventID).append("||")
                .append(currentPageName).append("||")
                .append(arg1).append("||")
                .append(arg2).append("||");

        // Params are joined with commas, then dep is added, so dep is always present. recordTrace
        // depends on that to cut it off.
        if (null != params && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                if (i != 0) sb.append(",");
                sb.append(params[i]);
            }
            sb.append(",").append("dep=").append(traceServerTime); // add at the end dep field.
        } else {
            sb.append("dep=").append(traceServerTime);
        }
        // add at the end idx field.
        // 从存储中取索引
        if (recordIndex == - 1) {
            // Lazy load: the stored index is read only on the first trace after start or while it
            // is still -1.
            KeyValueStore store = runtime.getLocalStore().getCommonConfig();
            if (null != store) {
                recordIndex = store.getLong("R_IDX");
            }
        }
        // The written idx is the value before the increment, so the stored "next" index after
        // destroy is never reused.
        sb.append(",").append("idx=").append(recordIndex);
        // 内存自增
        recordIndex++;
        // When the counter reaches Long.MAX_VALUE, 0 is written to the store.
        if (recordIndex == Long.MAX_VALUE) {
            // 记录到文件
            KeyValueStore store = runtime.getLocalStore().getCommonConfig();
            if (null != store) {
                store.putLong("R_IDX", 0);
                store.commit();
            }
        }

        // 双击一把,防止丢失
        if (System.currentTimeMillis() - lastSaveTime > 10000) {
            // The index is also saved at most once per 10 seconds during tracing, so a process
            // that ends without destroy loses at most that window of increments.
            KeyValueStore store = runtime.getLocalStore().getCommonConfig();
            if (null != store) {
                store.putLong("R_IDX", recordIndex);
                store.commit();
            }
            lastSaveTime = System.currentTimeMillis();
        }

        return sb.toString();
    }

    /**
     * @param simpleFormatString
     * @return 带时间前缀的trace，无时间工具时返回空串
     */
    private String buildTraceLine(Date opTime, String simpleFormatString) {
        // The line becomes "formatted time||corrected millis||content", both taken from the same
        // operation time.
        MistimingClock clock = runtime.getMistimingClock();
        if (null != clock) {
            String sTime = clock.formatTime(opTime);
            long lTime = clock.getCorrectedTime(opTime);
            StringBuffer sb = new StringBuffer(200);
            sb.append(sTime).append("||").append(lTime).append("||").append(simpleFormatString);
            return sb.toString();
        }

        // With no clock, an empty line is returned and recordTrace stores nothing. The idx has
        // still been used up.
        return "";
    }

    private void recordTrace(SampleResult pResult, Date opTime, long traceServerTime, String previousPageName, int eventID,
                             String currentPageName, String arg1, String arg2, String... params) {

        // 返回TRACE字符串
        String simpleFormatString = buildTraceContent(traceServerTime, previousPageName, eventID, currentPageName, arg1, arg2, params);
        // The idx is taken here even when the trace is then dropped as a repeat, so stored indexes
        // can have gaps.
        String strTrace = buildTraceLine(opTime, simpleFormatString);
        // The dep and idx fields differ on every trace, so duplicates are compared without them.
        String traceContent = simpleFormatString.substring(0, simpleFormatString.lastIndexOf("dep="));

        // 第一次初始化
        if (lastTraceTime == 0) {
            // For the first trace the time difference is 0, but lastTraceContent is still empty,
            // so that trace is never treated as a repeat.
            lastTraceTime = opTime.getTime();
        }

        // 非第一次,正常比较处理逻辑
        if (lastTraceTime > 0) {
            // Each dropped repeat also moves lastTraceTime forward. Identical traces at 0, 80 and
            // 160 ms keep only the first, even though 160 ms is more than 100 ms after it.
            if (opTime.getTime() - lastTraceTime < 100) {
                if (lastTraceContent.equals(traceContent)) {
                    if(runtime.getRuntimeFlags().isLogFriendly()){
                    	TBSLog.verbose(1, "TraceContent(X)",TraceFormatter.formatTrace(strTrace));
                    }else{
                    	TBSLog.verbose(1, "TraceContent(X)",strTrace);
                    }
                    lastTraceTime = opTime.getTime();
                    return;
                }
            }
        }

        // 追加命中比例字段
        if (null != pResult && !StringUtils.isEmpty(strTrace)) {
            // 非命中率100%的时候,加上命中比例字段cp
            if (pResult.getProbability() != 100) {
                // Adds the sampling percentage for sampled events, so 30% gives ",_cp=30". Fully
                // kept events get no field.
                strTrace = String.format("%s,_cp=%s", strTrace, pResult.getProbability());
            }
        }

        // 无异常时,保存
        if (!StringUtils.isEmpty(strTrace) && !strTrace.startsWith("||")) {
            // A line that starts with "||" has an empty time part and is not stored.
            byte[] b_traceContent = encodeTrace(eventID, strTrace);
            if (null != b_traceContent) {

                // 事件策略,返回结果
                SampleResult lResult = null;
                String tag = "TraceContent(\u221A)";

                // 按事件触发比例
                if (null != eventStrategy) {
                    // The event sampler only chooses the cache; it never drops a trace that passed
                    // the ratio sampler.
                    lResult = eventStrategy.sample(eventID);
                }

                //保存缓存数据
                if (null != lResult && lResult.isOk()) {
                    // Events chosen by the B01N5 sampler go to the delayed cache; all others go to
                    // the normal trace cache.
                    runtime.getDataCache().appendDelayTrace(b_traceContent);
                    tag = "TraceContent(Delay)";
                } else {
                    runtime.getDataCache().appendTrace(b_traceContent);
                }

                if (runtime.getRuntimeFlags().isLogFriendly()) {
                    TBSLog.verbose(1, tag, TraceFormatter.formatTrace(strTrace));
                } else {
                    TBSLog.verbose(1, tag, strTrace);
                }
            }
        }

        // 设置上次时间
        lastTraceContent = traceContent;
        // The last content and time are updated even when nothing was stored, such as a line
        // without a clock.
        lastTraceTime = opTime.getTime();
    }

    public synchronized boolean doTrace(Date opTime, long traceServerTime, String previousPageName, int eventID,
                                        String currentPageName, String arg1, String arg2, String... params) {
        // Returns false without using an idx when tracing is off.
        if (!runtime.getConfig().isTraceEnabled()) {
            return false;
        }

        // 简单比例逻辑
        SampleResult lResult = null;
        // Without a B01N2 sampler, lResult stays null and every event is recorded with no _cp
        // field.
        if (null != simpleStrategy) {
            lResult = simpleStrategy.sample(eventID);
        }

        // 命中
        if (null == lResult || (null != lResult && lResult.isOk())) {
            // true means the trace passed sampling, not that it was stored; it may still be
            // dropped as a repeat or for lack of a clock.
            recordTrace(lResult, opTime, traceServerTime, previousPageName, eventID,
                    currentPageName, arg1, arg2, params);
            return true;
        } else {
            TBSLog.info(1, "doTrace",
                    String.format("(%s) Skip by EventStrategier", eventID));
            return false;
        }
    }

    /**
     * 按格式编码trace
     *
     * @param aTraceContent
     * @return
     */
    private byte[] encodeTrace(int aEventID, String aTraceContent) {
        if (!StringUtils.isEmpty(aTraceContent)) {
            if (runtime.getConfig().isTraceEnabled()) {
                return toUtf8Bytes(aTraceContent);
            }
            return toUtf8Bytes(aTraceContent);
        }

        return null;
    }

    private byte[] toUtf8Bytes(String aTraceContent) {
        if (!StringUtils.isEmpty(aTraceContent)) {
            byte[] b_traceContent = null;
            try {
                b_traceContent = aTraceContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return b_traceContent;
        }

        return null;
    }

    /**
     * Returns a new list holding only B01N2.
     */
    @Override
    public List<String> getConfigurationNames() {
        ArrayList<String> lNeedConfigurations = new ArrayList<String>();
        lNeedConfigurations.add("B01N2");
        return lNeedConfigurations;
    }

    @Override
    public void applyConfiguration(String configurationName, String configuration) {
        JSONObject jConf = null;
        try {
            // Bad JSON leaves jConf null. Neither sampler is then replaced.
            jConf = new JSONObject(configuration);
        } catch (Exception e) {
        }

        JSONArray jContent = null;
        try {
            if (null != jConf && jConf.has("content")) {
                jContent = jConf.getJSONArray("content");
            }
        } catch (JSONException e) {
        }

        if (configurationName.equals("B01N2")) {
            if (null != jContent) {
                // A new sampler is filled and then swapped in, so old B01N2 rules do not carry
                // over. Entries without "eid" are skipped.
                BaseSampler lSimpleStrategier = new BaseSampler();
                // int eventId, int cp
                JSONObject jData = null;
                for (int i = 0; i < jContent.length(); i++) {
                    jData = null;
                    try {
                        jData = jContent.getJSONObject(i);
                    } catch (JSONException e) {
                    }

                    if (null != jData && jData.has("eid")) {
                        try {
                            int eventId = jData.getInt("eid");
                            // A missing "cp" reads as 0. Values outside 0 to 100 are ignored
                            // instead of clamped.
                            int cp = jData.optInt("cp");

                            if (cp >= 0 && cp <= 100) {
                                lSimpleStrategier.putRule(eventId, cp);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
                // Replaced only when "content" parsed; a config without it keeps the previous
                // sampler.
                simpleStrategy = lSimpleStrategier;
            }
        } else if (configurationName.equals("B01N5")) {
            if (null != jContent && jContent.length() > 0) {
                // For B01N5, "content" is a plain array of event ids; entries that are not
                // integers are skipped.
                List<Integer> lEventIDS = new LinkedList<Integer>();
                for (int i = 0; i < jContent.length(); i++) {
                    try {
                        int lV = jContent.getInt(i);
                        lEventIDS.add(lV);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 生成事件策略
                EventSampler lEventStrategier = new EventSampler();
                lEventStrategier.applyStrategies(lEventIDS);
                // An empty or missing array keeps the old event sampler. A valid one also turns on
                // the config's event-strategy flag.
                eventStrategy = lEventStrategier;
                // 设置
                runtime.getConfig().setEventStrategyEnabled(true);
            }
        }
    }
}
