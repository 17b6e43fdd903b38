/*
 * Turns app-facing tracking calls into trace records. It covers page lifecycle, control clicks,
 * timed custom events, downloads, push and share events, and switches for the network channel and
 * crash handling. Most public methods validate their input, log errors through TBSLog, and funnel
 * into commitEventInternal. That method normalises the page name and arguments, filters events in
 * background mode, and hands the record to the event tracker and trace recorder. Page calls are
 * meant to run in the order createPage, enterPage, leavePage, destroyPage. They share
 * session-manager state and the pageStates map, which the lock guards. Timed events pair
 * beginEvent and endEvent through the eventTimers map.
 */
package com.taobao.statistic.core;

import android.app.Activity;
import android.content.ComponentName;

import com.taobao.statistic.APPSTATUS;
import com.taobao.statistic.TBS;
import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.h.TraceUtils;

import org.garnevio.android.utils.AndroidVersion;
import org.garnevio.android.utils.PropertiesUtil;
import org.garnevio.android.utils.StringUtils;
import org.garnevio.android.utils.TopActivityFinder;
import org.garnevio.android.utils.ValueConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the tracking state of one statistic runtime and reaches every collaborator through the
 * inherited runtime field.
 */
public class EventRecorder extends RuntimeHolder
{    
    public EventRecorder(StatisticEngine runtime)
    {
        super(runtime);
    }

    /**
     * Sequence number handed to doTrace with each record; it is incremented only when doTrace
     * reports success, so rejected records do not consume a number.
     */
    private long eventCount = 0;
    /**
     * Monitor that guards each read and write of pageStates; eventTimers is not accessed under it.
     */
    private Object lock = new Object();
    /**
     * Receives the event ID of each 1002, 1003 or 1009 event committed through the non-control
     * path of commitEventInternal.
     */
    private OnPageEventListener eventListener = null;
    /**
     * Pending begin or end halves of custom timed events, keyed by event ID; beginEvent and
     * endEvent pair them up.
     */
    private HashMap<String,EventTimer> eventTimers = new HashMap<String,EventTimer>();
    /**
     * Per page key: start time, previous page and control, and extra key-value data captured at
     * enterPage and consumed at leavePage.
     */
    private Map<String,PageState> pageStates = new HashMap<String, PageState>();
    
    public void setEventListener(OnPageEventListener pUvDataReadyListener)
    {
        eventListener = pUvDataReadyListener;
    }
    
    public void setLogLevel (int level)
    {
        // Only forwards the level to the reporter; flushSession uses this with level 8.
        runtime.getReporter().setUploadLevel(level);
    }
    
    public void setUserNick(java.util.Date opTime, String userNick)
    {
        // A nick that fails the field check is logged and dropped; the session's user account is
        // left unchanged.
        if (!TraceUtils.isValidField(userNick))
        {
            TBSLog.error(1, "ArgsError", "Usernick can not be '\\n' or \"||\"");
            return;
        }
        this.runtime.getSessionManager().updateUserAccount(userNick);
    }
    
    public void updateGPSInfo(java.util.Date opTime, String pageKeyOrPageName, double longitude, double latitude)
    {
        // Negative coordinates are rejected, so only the non-negative quadrant of longitude and
        // latitude is accepted.
        if (longitude < 0)
        {
            TBSLog.info(2, "UpdateGPSInfo", "Longitude not less than 0.");
            return;
        }
        
        if (latitude < 0)
        {
            TBSLog.info(2, "UpdateGPSInfo", "Latitude not less than 0.");
            return;
        }
        
        if (StringUtils.isEmpty(pageKeyOrPageName) || pageKeyOrPageName.equals("-"))
        {
            TBSLog.info(2, "UpdateGPSInfo", "The pageKeyOrPageName can not be empty or '-'.");
            return;
        }
        
        // GPS data goes out as event 1005 with longitude in arg1 and latitude in arg2, converted
        // to strings by the Object overload of commitEvent.
        this.commitEvent(opTime, pageKeyOrPageName, 1005, longitude, latitude, null, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, String pageName, int eventID)
    {
        // Each overload below fills the missing arguments with null and ends in the seven-argument
        // commitEvent, which drops non-positive IDs.
        this.commitEvent(opTime, pageName, eventID, null, null, null, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, String pageName, int eventID, Object arg)
    {
        this.commitEvent(opTime, pageName, eventID, arg, null, null, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, String pageName, int eventID, Object arg1, Object arg2)
    {
        this.commitEvent(opTime, pageName, eventID, arg1, arg2, null, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, String pageName, int eventID, Object arg1, Object arg2, Object arg3)
    {
        this.commitEvent(opTime, pageName, eventID, arg1, arg2, arg3, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, int eventID)
    {
        this.commitEvent(opTime, eventID, null,null,null, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, int eventID, Object arg)
    {
        this.commitEvent(opTime, eventID, arg, null, null, (String[])null);
    }
    
    
    public void commitEvent(java.util.Date opTime, int eventID, Object arg1, Object arg2)
    {
        this.commitEvent(opTime,eventID,arg1,arg2,null, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime, int eventID, Object arg1, Object arg2, Object arg3)
    {
        this.commitEvent(opTime,eventID,arg1,arg2,arg3, (String[])null);
    }
    
    public void commitEvent(java.util.Date opTime,int eventID, Object arg1, Object arg2, Object arg3, String... kvs)
    {
        // Overloads without a page pass a null page name; commitEventInternal then falls back to
        // the session's current page.
        this.commitEvent(opTime,null,eventID, arg1,arg2,arg3,kvs);
    }
    
    public void setKey(String appKey, String appSecret)
    {
        // When either value is empty the call does nothing and logs nothing; both must be
        // non-empty and pass the field check before either is stored.
        if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(appSecret))
        {
            
        }
        else
        {
        	if(TraceUtils.isValidField(appKey)&&TraceUtils.isValidField(appSecret))
        	{
        		this.runtime.getRuntimeFlags().setAppKey(appKey);
        		this.runtime.getRuntimeFlags().setAppSecret(appSecret);
        	}else{
        		TBSLog.error(1, "ArgsError", "Appkey or AppSecret can not be '\\n' or \"||\"");
        		return;
        	}
        }
    }
    
    /**
     * 开启安全SDK通道
     */
    public void turnOnSecuritySDKSupport()
    {
        // Only sets a runtime flag; nothing here reads it.
        this.runtime.getRuntimeFlags().setUseSecuritySDK(true);
    }
    
    /**
     * Core recording path. Arguments are trimmed, background-only events are dropped, the page
     * name is resolved and prefixed, and the record is validated. Empty arguments are replaced
     * with "-" and the record is handed to the tracker. Control events between 2100 and 2200 get
     * extra rewriting before the trace is written.
     */
    void commitEventInternal(java.util.Date opTime,String pageName, int eventID, String arg1, String arg2, String arg3, String... kvs)
    {
        // Trimming happens before the empty checks below, so an argument of only spaces is still
        // non-empty here but becomes "" after trim.
        if (!StringUtils.isEmpty(pageName))
        {
            pageName = pageName.trim();
        }
        
        if (!StringUtils.isEmpty(arg1))
        {
            arg1 = arg1.trim();
        }
        
        if (!StringUtils.isEmpty(arg2))
        {
            arg2 = arg2.trim();
        }
        
        if (!StringUtils.isEmpty(arg3))
        {
            arg3 = arg3.trim();
        }
        
        // In background mode, page events 2000 to 3000 plus 1009 and 1010 are discarded. For
        // example, a 2001 page-leave record is skipped, while a 4008 download record still passes.
        if (runtime.getConfig().isBackgroundMode() && ((eventID >= 2000 && eventID <= 3000)|| eventID == 1010 || eventID==1009))
        {
            if (this.runtime.getRuntimeFlags().isLogFriendly())
            {
                TBSLog.error(1, "EventID is not permitted in background mode[TBSSE].", "Buried in background mode, does not allow page event.");
            }
            return;
        }
        
        // A caller that gives no page inherits the page the session manager last entered.
        if (StringUtils.isEmpty(pageName))
        {
        	pageName = this.runtime.getSessionManager().getCurrentPage();
        }
        String page = pageName;

        // A name starting with "com." is treated as a page key and mapped to its registered page
        // name. For example, a key registered by createPage as "Page_Home" resolves to that name.
        if (!StringUtils.isEmpty(page) 
        		&& page.startsWith("com.") 
        		&& !page.startsWith("Page_"))
        {
                page = this.runtime.getSessionManager().getPageName(page);
        }
        
        // Any remaining real name gains the "Page_" prefix, so "Home" becomes "Page_Home" and
        // "Page_Home" stays unchanged.
        if ((!StringUtils.isEmpty(page) && !page.equals("-"))
            && !page.startsWith("Page_"))
        {
            page = "Page_" + page;
        }

        // Without a resolvable page the record is dropped. The hint is logged only in
        // log-friendly, foreground mode.
        if (StringUtils.isEmpty(page) || page.equals("-"))
        {
            if (this.runtime.getRuntimeFlags().isLogFriendly() && !this.runtime.getConfig().isBackgroundMode())
            {
                TBSLog.error(1
                        , "PageNameUndefinedException",
                        String.format("Please call create(TBS.Page.create) method first.(EentID:%s,arg1:%s,arg2:%s,arg3:%s)",
                                eventID,arg1,arg2,arg3));
            }   
            
            return;
            
        }
        
        // Validation uses the original pageName, not the prefixed page, together with all
        // arguments and kvs. A record failing it is logged with its full contents and discarded.
        if (!TraceUtils.isValidRecord(pageName,eventID,arg1,arg2,arg3, kvs))
        {
            TBSLog.error(1, "TraceFormatError", String.format(
                    "Args can not contain the \"dep\" and \"idx\".PageName,arg1,arg2,arg3 can not contain \"||\" and \"\\n\".\n(PageName:%s,EventID:%s,arg1:%s,arg2:%s,arg3:%s,kvs:%s)",
                    pageName,eventID,arg1,arg2,arg3, TraceUtils.joinWithSpaces(kvs)));
            
            return;
        }
        
        // Log-friendly mode checks the part after the first underscore, so "Page_Home" is checked
        // as "Home".
        if (this.runtime.getRuntimeFlags().isLogFriendly())
        {
            if (page.contains("_"))
            {
                int pos = page.indexOf('_');
                if (pos > 0)
                {
                    this.runtime.getEnvironmentValidator().checkPageName(page.substring(pos + 1));
                }
                
            }                
            else
            {
                this.runtime.getEnvironmentValidator().checkPageName(page);                    
            }             
        }
        
        // From here on, empty arguments are "-". Later checks compare against "-" instead of
        // testing for empty.
        if (StringUtils.isEmpty(arg1)) 
        {
            arg1 = "-";
        }
        
        if (StringUtils.isEmpty(arg2))
        {
            arg2 = "-";
        }
        
        if (StringUtils.isEmpty(arg3)) 
        {
            arg3 = "-";
        }
        
        // The tracker receives every record that passed validation, before the control-specific
        // checks below can still return early.
        this.runtime.getEventTracker().track(page, eventID, arg1, arg2, arg3, kvs);
        
        // 0x834 equals 2100, so the mask test needs every set bit of 2100 in the ID. For 2101,
        // 2102 and 2103, 2101 & 2100 = 2100 and the control branch runs. For 2104 (0x838) the bit
        // worth 4 is clear, the result is 2096, and the record takes the plain branch.
        if (eventID <= 2200 && eventID >= 2100 && ((eventID & 0x834) == 2100))
        {
            // An empty control name was turned into "-" above, so both the empty and the "-" case
            // end here without a trace record.
            if(StringUtils.isEmpty(arg1) || arg1.equals("-"))
            {
                TBSLog.error(1
                        , "ControlNameUndefinedException",
                        "The controls buried point, check the transmission control name is the empty value or '-'");
                return;
            }
            
            if (this.runtime.getRuntimeFlags().isLogFriendly())
            {
                // Control names are built as "type-name", so for "Button-Buy" only "Buy" is
                // checked. A name without a dash is checked whole.
                if (arg1.contains("-"))
                {
                    int pos = arg1.indexOf('-');
                    if (pos > 0)
                    {
                        this.runtime.getEnvironmentValidator().checkControlName(arg1.substring(pos+1));
                    }
                    
                }
                else
                {
                    this.runtime.getEnvironmentValidator().checkControlName(arg1);                    
                }
            }
               
            // A name like "Button-" has a type but no name part and is not traced, although the
            // tracker already received it.
            if (arg1.endsWith("-")) return;
            
            // The traced control name is qualified by its page. "Button-Buy" on "Page_Home"
            // becomes "Page_Home_Button-Buy".
            arg1 = page + "_" + arg1;
            
            // The control recorded by the previous control event replaces arg2 in the trace, so
            // each control record links to the one before it.
            String lastControlName = this.runtime.getSessionManager().getCurrentControl();
            if (StringUtils.isEmpty(lastControlName))
            {
                lastControlName = "-";
            }
            
            String[] keepKeysName = null;
            // Kept keys are looked up by page key. A "com." name is itself the key. A plain name
            // gets the current page key only when it equals the current page.
            if (null != pageName)
            {
                if (pageName.startsWith("com."))
                {
                    keepKeysName = this.runtime.getSessionManager().getPageKeys(pageName);
                }
                else if (pageName.equals(this.runtime.getSessionManager().getCurrentPage()))
                {
                    keepKeysName = 
                    		this.runtime.getSessionManager().getPageKeys(this.runtime.getSessionManager().getCurrentPageKey());
                }
            }
            if (null != keepKeysName)
            {
                String[] keepKeysValue = this.runtime.getSessionManager().getKeyValues(keepKeysName);
                if (null != keepKeysValue)
                {
                    // Caller kvs come first and kept values are appended. For example, ["a=1"]
                    // plus kept ["uid=7"] gives ["a=1","uid=7"].
                    if (null == kvs)
                    {
                        kvs = keepKeysValue;
                    }
                    else
                    {
                        String[] new_kvs = new String[keepKeysValue.length + kvs.length];
                        System.arraycopy(kvs, 0, new_kvs, 0, kvs.length);
                        System.arraycopy(keepKeysValue, 0, new_kvs, kvs.length, keepKeysValue.length);
                        kvs = new_kvs;
                    }
                }
            }
            
            if(this.runtime.getTraceRecorder().doTrace(opTime,eventCount,page,eventID,arg1,lastControlName,arg3, kvs))
            {
            	eventCount++;
            }

            // The session's current control is updated only after this record is traced, so the
            // record carries the previous control and the next one sees this control.
            this.runtime.getSessionManager().onControlChange(arg1);
        }
        else
        {
            if(this.runtime.getTraceRecorder().doTrace(opTime,eventCount,page,eventID,arg1,arg2,arg3, kvs))
            {
            	eventCount ++;
            }
            
            // Only non-control records reach the listener, and only for IDs 1002, 1003 and 1009.
            if ((eventID == 1003 || eventID == 1002 || eventID == 1009) && eventListener != null)
            {
                eventListener.onPageEvent(eventID);            	
            }
        }
    }
    
    /**
     * Builds a new Properties of URL-encoded (UTF-8) keys and values. Non-String keys and pairs
     * with an empty key or value are skipped, so {"a b":"x&y"} becomes {"a+b":"x%26y"}. A null
     * input is returned as null.
     */
    private static Properties encodeProperties(Properties pProperties)
    {
        if (null != pProperties)
        {
            Properties lPreperties = new Properties();
            Set<Object> lKeys = pProperties.keySet();
            for (Object key : lKeys)
            {
                if (key instanceof String)
                {
                    Object lValue = pProperties.get(key);
                    String lSKey = StringUtils.asString(key);
                    String lSValue = StringUtils.asString(lValue);
                    if (!StringUtils.isEmpty(lSKey) && !StringUtils.isEmpty(lSValue))
                    {
                        try
                        {
                            lPreperties.setProperty(
                                    URLEncoder.encode(lSKey,"UTF-8"), 
                                    URLEncoder.encode(lSValue,"UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return lPreperties;
        }
        else
        {
            return pProperties;
        }
    }
    
    /**
     * Custom events are recorded on the fixed page "Page_Extend" with ID 19999. The event name
     * goes in arg1 and "0" in arg3 as the duration of an untimed event. The properties become the
     * kvs array.
     */
    public void commitEvent(java.util.Date pOpTime, String pEventID, java.util.Properties pProperties)
    {
        if(!TraceUtils.isValidName(pEventID))
        {
            TBSLog.error(1, "EventIDInvalidError", "The EventID of commitEvent() has invalid character!");
            return ;
        }
        String lPageName = "Page_Extend";
        int lEventID = 19999;
        String lArg1 = pEventID;
        pProperties = encodeProperties(pProperties);
        String[] lArgs = PropertiesUtil.toStringArray(pProperties);
        commitEventInternal(pOpTime, lPageName, lEventID, lArg1, null, "0", lArgs);
    }
    
    /**
     * Records a completed timed event the same way as commitEvent with properties, but arg3 holds
     * the elapsed milliseconds. For example, a start of 1000 and an end of 4500 give "3500". A
     * negative difference is clamped to 0.
     */
    private void commitTimedEvent(java.util.Date pOpTime, String pEventID, long pStartTime, long pEndTime, java.util.Properties pOldProperties, java.util.Properties pNewProperties)
    {
        String lPageName = "Page_Extend";
        int lEventID = 19999;
        String lArg1 = pEventID;
        long lTime = pEndTime - pStartTime;
        if( lTime < 0 ) lTime = 0;
        String lArg3 = lTime + "";
        // The two property sets are merged by PropertiesUtil and then URL-encoded as one set
        // before becoming kvs.
        java.util.Properties lMergedProperties = PropertiesUtil.mergeProperties(pNewProperties,pOldProperties);
        lMergedProperties = encodeProperties(lMergedProperties);
        String[] lArgs = PropertiesUtil.toStringArray(lMergedProperties);
        commitEventInternal(pOpTime, lPageName, lEventID, lArg1, null, lArg3, lArgs);
    }
    
    /**
     * Starts a timed event. If an end for the same ID is already pending, the pair is committed
     * immediately. Otherwise a begin timer is stored, replacing any earlier begin for that ID.
     */
    public void beginEvent(java.util.Date  pOpTime, String pEventID, java.util.Properties pProperties)
    {
        if(!TraceUtils.isValidName(pEventID))
        {
            TBSLog.error(1, "EventIDInvalidError", "The EventID of commitEvent() has invalid character!");
            return ;
        }
        // The timer map is capped by clearing it whole once it holds more than 2000 entries,
        // discarding every pending half.
        if(eventTimers.size() > 2000)
        {
            eventTimers.clear();
        }
        // The existing entry is removed whatever its state. A second begin for the same ID
        // therefore restarts the timer instead of committing anything.
        if(eventTimers.containsKey(pEventID))
        {
            EventTimer timer = eventTimers.get(pEventID);
            eventTimers.remove(pEventID);
            if(null != timer &&!timer.isBegin())
            {
                // An end that arrived before this begin is completed here with both halves'
                // properties. The timer is not re-stored, so the ID starts fresh afterwards.
                commitTimedEvent(pOpTime, pEventID, pOpTime.getTime(), timer.getTimestamp(), pProperties, timer.getProperties());
                return ;
            }
        }
        EventTimer timer = new EventTimer();
        timer.setTimestamp(pOpTime.getTime());
        timer.setProperties(pProperties);
        timer.markBegin();
        eventTimers.put(pEventID, timer);
    }
    
    /**
     * Ends a timed event. It commits the duration since a pending begin, or stores an end timer
     * for a begin that has not arrived yet.
     */
    public void endEvent(java.util.Date pOpTime, String pEventID, java.util.Properties pProperties)
    {
        if(!TraceUtils.isValidName(pEventID))
        {
            // An invalid ID also discards any pending timer under that ID, so a begin with that ID
            // can never be completed.
            if(eventTimers.containsKey(pEventID)) eventTimers.remove(pEventID);
            TBSLog.error(1, "EventIDInvalidError", "The EventID of commitEvent() has invalid character!");
            return ;
        }
        if(eventTimers.containsKey(pEventID))
        {
            EventTimer timer = eventTimers.get(pEventID);
            eventTimers.remove(pEventID);
            if(null != timer &&timer.isBegin())
            {
                // The normal case is begin then end. The begin time is the start and this call's
                // time is the end, and the begin properties are merged with these.
                commitTimedEvent(pOpTime, pEventID, timer.getTimestamp(), pOpTime.getTime(), timer.getProperties(), pProperties);
                return ;
            }
        }    
        EventTimer timer = new EventTimer();
        timer.setTimestamp(pOpTime.getTime());
        timer.setProperties(pProperties);
        timer.markEnd();
        eventTimers.put(pEventID, timer);
    }
    
    public void commitEvent(java.util.Date opTime, String pageName, int eventID, Object arg1, Object arg2, Object arg3, String... kvs)
    {
        // Event IDs of zero or below are ignored without logging. The Object arguments become
        // strings through ValueConverter before entering the core path.
        if (eventID > 0)
        {
        	commitEventInternal(opTime, pageName, eventID, ValueConverter.getString(arg1), ValueConverter.getString(arg2), ValueConverter.getString(arg3), kvs);
        }
    }
    
    public void commitTrade(java.util.Date opTime, String bizOrderID)
    {
        if (!StringUtils.isEmpty(bizOrderID))
        {
            // Trades are event 8001 on the fixed page "Page_Trade", with the order ID in arg1.
            this.commitEvent(opTime, "Page_Trade",8001,bizOrderID);
        }
        else
        {
            TBSLog.error(1, "TradeInvalidException", "BizOrderID can not be empty.");
        }
    }
    
    /**
     * Attaches extra properties to a page key; leavePage adds them to the page's 2001 record. A
     * state is created for unseen keys. For keys present in both sets, the older stored values
     * overwrite the new ones.
     */
    public void updatePageProperties(String pPageKey,java.util.Properties properties)
    {
        synchronized (lock)
        {
            PageState pageState = null;
            if (pageStates.containsKey(pPageKey))
            {
                pageState = pageStates.get(pPageKey);
            }
            else
            {
                pageState = new PageState();
                pageStates.put(pPageKey, pageState);
            }
            if (null != pageState)
            {
                Properties lOldKVS = pageState.getKvsProperties();
                // The caller's Properties object itself is filled with the old entries and stored,
                // not a copy of it.
                Properties lKvs = properties;
                if (null != lOldKVS)
                {
                    lKvs.putAll(lOldKVS);
                }
                pageState.setKvsProperties(lKvs);
            }
        }
    }

    public void enterPage(java.util.Date opTime, String pageKey, String... kvs)
    {
        if(StringUtils.isEmpty(pageKey) || pageKey.equals("-"))
        {
            TBSLog.error(1, "PageKeyUndefinedException", "Please check the page key is empty or '-'.");
        }
        else
        {
            // The name comes from the mapping createPage set up. An unregistered key yields an
            // empty name, which the overload below rejects.
            String pageName = this.runtime.getSessionManager().getPageName(pageKey);
            this.enterPage(opTime, pageKey, pageName, kvs);        
        }
    }
    
    /**
     * Concatenates two kvs arrays, first array first. When one side is null or empty the other
     * array is returned as it is, which may be null.
     */
    private String[] mergeKvs(String[] pKvs1,String[] pKvs2)
    {
        if ( null == pKvs1 || pKvs1.length == 0) return pKvs2;
        if ( null == pKvs2 || pKvs2.length == 0) return pKvs1;
        String[] new_kvs = new String[pKvs1.length + pKvs2.length];
        System.arraycopy(pKvs1, 0, new_kvs, 0, pKvs1.length);
        System.arraycopy(pKvs2, 0, new_kvs, pKvs1.length, pKvs2.length);
        return new_kvs;
    }
    
    /**
     * Turns the properties into "key=value" strings, dropping pairs with an empty key or value,
     * and appends them after pKvs1. Their order follows the Properties key-set iteration.
     */
    private String[] mergeKvs(String[] pKvs1,java.util.Properties pKvs2)
    {
        if ( null == pKvs2) return pKvs1;
        Set<Object> keys = pKvs2.keySet();
        List<String> lNValues = new LinkedList<String>();
        for (Object key : keys)
        {
            String sKey = StringUtils.asString(key);
            String sValue = StringUtils.asString(pKvs2.get(key));
            if (!StringUtils.isEmpty(sKey)&& !StringUtils.isEmpty(sValue))
            {
                lNValues.add(sKey + "=" + sValue);
            }
        }
        if(lNValues.size() > 0)
        {
            String[] lV = new String[lNValues.size()];
            return mergeKvs(pKvs1, lNValues.toArray(lV));
        }
        else
        {
            return pKvs1;
        }
    }
    
    public void enterPage(java.util.Date opTime, String pageKey, String page, String... kvs)    
    {
        //无页面名称时报错并返回
        if (StringUtils.isEmpty(page) || page.equals("-"))
        {
            TBSLog.error(1
                    , "PageNameUndefinedException", String.format("Please call create(TBS.Page.create) method first.(PageKey:%s)", pageKey));
            return;
        }
        
        // The stored name always carries the prefix, so "Home" is registered as "Page_Home".
        if (!page.startsWith("Page_"))
        {
            page = "Page_" + page;
        }
        
        //无页面KEY时报错，不做enter 动作
        if (!StringUtils.isEmpty(pageKey))
        {
            
            // Entering a different page while one is active and not paused first leaves the old
            // page, so its 2001 record is written before the new page starts.
            if (!StringUtils.isEmpty(this.runtime.getSessionManager().getCurrentPage()))
            {
                String currentPageKey = this.runtime.getSessionManager().getCurrentPageKey();
                if (!this.runtime.getSessionManager().isPaused()&& !pageKey.equals(currentPageKey))
                {
                   this.leavePage(opTime, currentPageKey);
                }
            }
            
            String oldPage = "";
            // Re-entering the last page key reports the page before it as the previous page. Any
            // other key reports the page that was current until now.
            if (this.runtime.getSessionManager().getLastPageKey().equals(pageKey))
            {
                oldPage = this.runtime.getSessionManager().getPreviousPage();
            }
            else
            {
                oldPage = this.runtime.getSessionManager().getCurrentPage();
            }
            if (StringUtils.isEmpty(oldPage)) oldPage = "-";
            
            String controlName = this.runtime.getSessionManager().getCurrentControl();
            if (StringUtils.isEmpty( controlName )) controlName = "-";
            
            // The session switches to the new page here, so the code below sees it as the current
            // page.
            this.runtime.getSessionManager().onPageStart(pageKey, page);
            
            // Values of the keys kept for this page are appended to the caller's kvs and stored
            // with the page state for the later 2001 record.
            String[] keepKeysName =  this.runtime.getSessionManager().getPageKeys(pageKey);
            if (null != keepKeysName)
            {
                String[] keepKeysValue =  this.runtime.getSessionManager().getKeyValues(keepKeysName);
                kvs = mergeKvs(kvs,keepKeysValue);
            }
            // The first enter after the app was paused in the foreground resumes it. The flag is
            // cleared, a 1009 record is written and APP_STATUS is persisted as RUNNING. No page
            // state is saved for this enter.
            if (runtime.getConfig().isPaused() && !this.runtime.getConfig().isBackgroundMode())
            {
            	this.runtime.getConfig().setPaused(false);
                if (StringUtils.isEmpty(this.runtime.getSessionManager().getCurrentPage()))
                {
                    this.commitEvent(opTime,"Page_Usertrack", 1009,null,null,null, (String[])null);
                }
                else
                {
                    this.commitEvent(opTime,this.runtime.getSessionManager().getCurrentPage(), 1009,null,null,null, (String[])null);
                }
                KeyValueStore ppc = runtime.getLocalStore().getCommonConfig();
                if (ppc != null)
                {
                    ppc.putString("APP_STATUS", APPSTATUS.RUNNING.toString());
                    ppc.commit();
                }

            }
            else
            {
                synchronized(lock)//保证不同页面的状态都正常保存
                {
                    PageState pageState = null;
                    // An existing state is updated, keeping any properties from
                    // updatePageProperties. It is then removed and put back under the same key.
                    if (pageStates.containsKey(pageKey))
                    {
                        pageState = pageStates.get(pageKey);
                    }
                    else
                    {
                        pageState = new PageState();
                    }
                    if (null != pageState)
                    {
                        pageState.setStartTime(opTime);
                        pageState.setPreControlName(controlName);
                        pageState.setPrePageName(oldPage);
                        pageState.setKvs(kvs);
                        if (pageStates.containsKey(pageKey))
                        {
                            pageStates.remove(pageKey);
                        }
                        pageStates.put(pageKey, pageState);
                    }
                }
            }
            
            // The reporter's upload thread is started once, on the first enter after a first start.
            if (this.runtime.getConfig().isFirstStart())
            {
                this.runtime.getReporter().startUploadThread();
                this.runtime.getConfig().setFirstStart(false);
            }
            
        }
        else
        {
            TBSLog.error(1
                    , "PageKeyUndefinedException"
                    , "Please check the enter method passed the name of the page is empty value or '-'");
        }                
    }
    
    //离开页面
    public void leavePage(java.util.Date opTime,String pageKey, String... kvs)
    {
        //无页面KEY时报错，不做leave动作
        if (!StringUtils.isEmpty(pageKey))
        {
            String pageName = this.runtime.getSessionManager().getPageName(pageKey);
            if (StringUtils.isEmpty(pageName) || pageName.equals("-"))
            {
                TBSLog.error(1, "PageNameUndefinedException", 
                        String.format("Please call create(TBS.Page.create) method first.(PageKey:%s).",pageKey));
                return;
            }
            
            boolean toBackground = false;
            
            // The app counts as moving to the background only when a top activity is found and it
            // belongs to another package. When the top activity cannot be found, it is treated as
            // staying in the foreground.
            ComponentName cn = TopActivityFinder.getTopActivity(this.runtime.getContext());
            if (cn != null)
            {
                if(cn.getPackageName().equals(this.runtime.getContext().getPackageName()))
                {
                    toBackground = false;
                }
                else
                {
                    toBackground = true;
                }
            }
            else
            { 
                toBackground = false;
            }
            
            // The 2001 record is written only when the session manager accepts the pause. Its
            // duration comes from the session manager, not from the saved start time.
            if (this.runtime.getSessionManager().onPagePause(pageKey))
            {
                long duration = this.runtime.getSessionManager().getPageDuration(pageKey);
                
                synchronized(lock)
                {
                    PageState pageState = pageStates.get(pageKey);
                    if (null != pageState)
                    {                    
                        // Order of kvs in the 2001 record: caller kvs, then the kvs saved at
                        // enter, then the page's extra properties.
                        kvs = mergeKvs(kvs,pageState.getKvs());
                        kvs = mergeKvs(kvs,pageState.getKvsProperties());
                        // The record is dated with the page's start time, not with opTime. The
                        // previous page goes in arg1, the previous control in arg2 and the
                        // duration in arg3.
                        this.commitEvent(pageState.getStartTime(),pageName, 2001, pageState.getPrePageName(), pageState.getPreControlName(), duration, kvs);
                    }
                }
                
                if (toBackground && !this.runtime.getConfig().isBackgroundMode())
                {
                    // Going to the background writes event 1010 carrying the foreground time,
                    // which the session manager resets. It then commits page traffic, persists
                    // APP_STATUS as IN_BACKGROUND and sets the paused flag that the next enterPage
                    // clears.
                    this.commitEvent(opTime, pageName, 1010, this.runtime.getSessionManager().getAndResetForegroundTime(), null, null, (String[])null);
                     
                    this.runtime.getReporter().commitPageTraffic("Page_Usertrack");
                    
                    KeyValueStore ppc = runtime.getLocalStore().getCommonConfig();
                    if (ppc != null)
                    {
                        ppc.putString("APP_STATUS", APPSTATUS.IN_BACKGROUND.toString());
                        ppc.commit();
                    }
                    this.runtime.getConfig().setPaused(true);
                    
                    this.flushSession();//遇到1010事件时，立即跟新存储器
                }

            }
            
            // The page state is kept when the app went to the background and dropped otherwise.
            if (!toBackground)
            {
                synchronized(lock)
                {
                    this.pageStates.remove(pageKey);
                }
            }
        }
        else
        {
            TBSLog.error(1,
                    "PageKeyUndefinedException", "Please check page Key passed to the leave method is empty");
        }
        
        // Even after an error above, a still-running app whose screen is off is moved to the
        // screen-off state. This check runs only on SDK 7 and above.
        if (!runtime.getConfig().isPaused() && AndroidVersion.getSdkVersion() >= 7)
        {
            boolean isScrOff = AndroidVersion.isScreenOff(this.runtime.getContext());
            if (isScrOff)
            {
                onScreenOff(opTime);
            }
        }
    } 

    /**
     * Mirrors the background branch of leavePage, but records the 1010 event on "Page_Usertrack"
     * and persists APP_STATUS as SCREEN_OFF. The paused check makes a second call do nothing until
     * the app resumes.
     */
    private void onScreenOff(java.util.Date opTime) 
    {
            if (!runtime.getConfig().isPaused())
            {
                this.commitEvent(opTime, "Page_Usertrack", 1010, this.runtime.getSessionManager().getAndResetForegroundTime(), null, null, (String[])null);
                this.runtime.getReporter().commitPageTraffic("Page_Usertrack");
                KeyValueStore ppc = runtime.getLocalStore().getCommonConfig();
                if (ppc != null)
                {
                    ppc.putString("APP_STATUS", APPSTATUS.SCREEN_OFF.toString());
                    ppc.commit();
                }
                runtime.getConfig().setPaused(true);
                
                this.flushSession();
            }
            
    }
    
    /**
     * Raises the reporter upload level to 8 and commits the common-config store. Both the
     * background and screen-off paths call this right after setting the paused flag.
     */
    private void flushSession()
    {
        this.setLogLevel(8);
        KeyValueStore ppc = this.runtime.getLocalStore().getCommonConfig();
        if (ppc != null)
        {
            ppc.commit();
        }
    }
    
    public void destroyPage(java.util.Date opTime,String pageKey, String... kvs)
    {
        if (!StringUtils.isEmpty(pageKey))
        {
            String pageName = this.runtime.getSessionManager().getPageName(pageKey);
            
            if (StringUtils.isEmpty(pageName) || pageName.equals("-"))
            {
                TBSLog.error(1, "PageNameUndefinedException",
                        String.format("Please call create(TBS.Page.create) method first.(PageKey:%s).",pageKey));
                return;
            }
            
            // The duration is read before onPageLeave is called. A successful leave with a
            // non-positive duration is logged as a page that was never entered.
            long pageFinishDuration = this.runtime.getSessionManager().getPageDuration(pageKey);

            if (this.runtime.getSessionManager().onPageLeave(pageKey)&& pageFinishDuration <= 0)
            {
                TBSLog.error(1
                        , "Method is not called Exception", String.format("Please call TBS.Page.enter first(PageKey:%s).",pageKey));
            }
        }
        else
        {
            TBSLog.error(1, "PageKeyUndefinedException", "Please check page Key passed to the destroy method is empty");
        }
    }
    
    //创建页面，调用enterPage之前先调用createPage
    public void createPage(java.util.Date opTime,String pageKey, String page)
    {
        if (!StringUtils.isEmpty(pageKey))
        {
            if (StringUtils.isEmpty(page) || page.equals("-"))
            {
                TBSLog.error(1, "PageNameUndefinedException"
                        , String.format("Please check PageKey corresponding page has defined(PageKey:%s).",pageKey));
                return;
            }
            
            if (!page.startsWith("Page_"))
            {
                page = "Page_" + page;
            }
            
            // Registers the key-to-name mapping that enterPage, leavePage and destroyPage later
            // resolve with getPageName.
            this.runtime.getSessionManager().enterPage(pageKey, page);
        }
        else
        {
            TBSLog.error(1,
                    "PageKeyUndefinedException", "Please check page Key passed to the create method is empty");
        }    
    }
    
    public void setChannel(String channel)
    {
        if (StringUtils.isEmpty(channel)) 
        {
            return;
        }
        
        if (!TraceUtils.isValidField(channel))
        {
        	TBSLog.error(1, "ArgsError", "Channel can not be '\\n' or \"||\"");
        	return;
        }
        
        // Only the part before the first "@" is stored, so "store@abc" becomes "store". A leading
        // "@" (position 0) keeps the whole string.
        int atPos = channel.indexOf("@");
        if (atPos > 0)
        {
            this.runtime.getRuntimeFlags().setChannel(channel.substring(0, atPos));
        }
        else
        {
            this.runtime.getRuntimeFlags().setChannel(channel);
        }    
    }
    
    /**
     * The switches and crash-handler settings below only forward to the network channel.
     */
    public void turnOff()
    {
        this.runtime.getNetworkChannel().turnOff();
    }

    public void disableEffect()
    {
        this.runtime.getNetworkChannel().disableEffect();
    }

    public void enableEffectMode()
    {
        this.runtime.getNetworkChannel().enableEffectMode();
    }

    public void turnOn()
    {
        this.runtime.getNetworkChannel().turnOn();
    }

    public void enableRestart(Activity mainActivityForRestart,
            int howLongAppRestart, int howManyTimes)
    {
        this.runtime.getNetworkChannel().withRestart(mainActivityForRestart, howLongAppRestart, howManyTimes);
    }

    public void setToastStyle(int howLongToastShow, String toastString)
    {
        this.runtime.getNetworkChannel().setToastStyle(howLongToastShow, toastString);
    }

    public void setOnCrashCaughtListener(
            TBS.CrashHandler.OnCrashCaughtListener listener)
    {
        this.runtime.getNetworkChannel().setOnCrashCaughtListener(listener);
    }

    public void setOnDaemonCrashCaughtListener(String threadName, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener daemonThreadCrashCaughtListener)
    {
        this.runtime.getNetworkChannel().setOnDaemonCrashCaughtListener(
                threadName, daemonThreadCrashCaughtListener);
        
    }
    public void setOnDaemonCrashCaughtListener(TBS.CrashHandler.OnDaemonThreadCrashCaughtListener daemonThreadCrashCaughtListener)
    {
        this.runtime.getNetworkChannel().setOnDaemonCrashCaughtListener(daemonThreadCrashCaughtListener);
        
    }
    
    public void removeDaemonCrashCaughtListener(String threadName)
    {
        this.runtime.getNetworkChannel().removeDaemonCrashCaughtListener(threadName);
    }

    public void setContinueWhenDaemonThreadUncaughException()
    {
        this.runtime.getNetworkChannel().setContinueWhenDaemonThreadUncaughException();
    }

    //监控客户端事件上报
    public void commitDownload(java.util.Date opTime,String aCategory, String aItemId, long aSize,long aTimeConsumer, boolean aIsContinue)
    {
        // This variant has no start or finish dates, so the record gets only the continue and
        // category kvs.
        this.commitDownload(opTime, aCategory, aItemId, aSize, aTimeConsumer, null, null, aIsContinue);
    }
    
    //监控客户端上传 下载事件上报
    public void commitDownload(java.util.Date opTime, String category, String itemId, long size,long timeConsumer, String startDate, String finishDate, boolean isContinue)
    {
        // Checks run in order, and only the first failure is logged. A valid download is event
        // 4008 on "Page_Usertrack", with the item ID in arg1, the size in arg2 and the time used
        // in arg3.
        if (StringUtils.isEmpty(category)|| category.equals("-"))
        {
            TBSLog.error(1, "Category Name Error", "The download category can not be empty or '-'.");
        }
        else if (StringUtils.isEmpty(itemId)|| itemId.equals("-"))
        {
            TBSLog.error(1, "Item ID Error", "The download item id can not be empty or '-'.");
        }
        else if (size< 0)
        {
            TBSLog.error(1, "Size Format Error", "The size of the download content can not be less than 0.");
        }
        else if (timeConsumer < 0)
        {
            TBSLog.error(1, "Time Format Error", "Download time consumption can not be less than 0.");
        }
        else
        {
            // The dates are added only when both are present. If either is empty, both are left
            // out.
            if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(finishDate))
            {
                this.commitEvent(opTime,"Page_Usertrack", 4008, itemId, size, timeConsumer,
                        "continue=" + isContinue,
                        "category=" + category);
            }
            else
            {
                this.commitEvent(opTime,"Page_Usertrack", 4008, itemId, size, timeConsumer, 
                    "start=" + startDate,
                    "finish=" + finishDate,
                    "continue=" + isContinue,
                    "category=" + category);
            }
        }   
    }
    
    //返回键事件上报
    public void goBack()
    {
        // No record is written. The back key only becomes the current control, so the next control
        // event reports it as its previous control.
        this.runtime.getSessionManager().onControlChange("Page_Usertrack_Button_SystemBack");
    }
    
    //用于开发者更新请求webview的UTCookie
    public void updateUTCookie(String aUrl, Map<String,String> kvs)
    {
        this.runtime.getCookieManager().updateUTCookie(aUrl, kvs);
    }
    
    //用于开发者更新请求webview的UTSID
    public void updateUTSIDToCookie(String aUrl)
    { 
        this.runtime.getCookieManager().updateUTSIDToCookie(aUrl);
    }
    
    //获取当前的utsid，给外部接口使用 
    public String getUtsid()
    {
        return this.runtime.getSessionManager().getSessionId();
    }
    
    /**
     * The boolean parameter is ignored by every control overload. This one passes no kvs to the
     * variadic form.
     */
    public void commitControlClick(java.util.Date opTime, String pageKeyOrPageName, String control, String controlName, boolean NULL)
    {
        this.commitControlClick(opTime, pageKeyOrPageName, control, controlName, false, null);
    }
    
    public void commitControlClick(java.util.Date opTime, String pageKeyOrPageName, String control, String controlName, boolean NULL, String... kvs)
    {
        // The control type and name are joined with a dash, so "Button" and "Buy" become
        // "Button-Buy". The core path later splits them at this dash.
        controlName = control + "-" + controlName;
        this.commitEvent(opTime, pageKeyOrPageName, 2101, controlName, null, null, kvs);
    }
    
     public void commitControlClick(java.util.Date opTime, String control, String controlName, boolean NULL)
     {
         this.commitControlClick(opTime, control, controlName, false, null);
     }
     
     public void commitControlClick(java.util.Date opTime, String control, String controlName, boolean NULL, String... kvs)
     {
         controlName = control + "-" + controlName;
         // Overloads without a page record the control on the session's current page.
         this.commitEvent(opTime, this.runtime.getSessionManager().getCurrentPage(), 2101, controlName, null, null, kvs);
     }
    
    public void commitControlChange(java.util.Date opTime,String pageKeyOrPageName, String control, String controlName, boolean NULL)
    {
        this.commitControlChange(opTime, pageKeyOrPageName, control, controlName, false, null);
    }
    
    public void commitControlChange(java.util.Date opTime,String pageKeyOrPageName, String control, String controlName, boolean NULL, String... kvs)
    {
        controlName = control + "-" + controlName;
        // Control changes are event 2103. They take the same control path in commitEventInternal
        // as clicks (2101).
        this.commitEvent(opTime, pageKeyOrPageName, 2103, controlName, null, null, kvs);
    }
    
    public void commitControlChange(java.util.Date opTime, String control, String controlName, boolean NULL)
    {
        this.commitControlChange(opTime, control, controlName, false, null);
    }
    
    public void commitControlChange(java.util.Date opTime, String control, String controlName, boolean NULL, String... kvs)
    {
        controlName = control + "-" + controlName;
        this.commitEvent(opTime, this.runtime.getSessionManager().getCurrentPage(), 2103, controlName, null, null, kvs);
    }
    
    public void commitControlSelect(java.util.Date opTime, String pageKeyOrPageName, String control, String controlName, int selectedIndex, boolean NULL)
    {
        this.commitControlSelect(opTime, pageKeyOrPageName, control, controlName, selectedIndex, false, null);
    }
    
    public void commitControlSelect(java.util.Date opTime, String pageKeyOrPageName, String control, String controlName, int selectedIndex, boolean NULL, String... kvs)
    {
        // arg3 carries the selected index. On the control path the recorded previous control comes
        // from the session manager, not from this arg2.
        this.commitEvent(opTime, pageKeyOrPageName, 2102, control + "-" + controlName, this.runtime.getSessionManager().getCurrentControl(), selectedIndex, kvs);
    }
    
    public void commitControlSelect(java.util.Date opTime, String control, String controlName, int selectedIndex, boolean NULL)
    {
        this.commitControlSelect(opTime, control, controlName, selectedIndex, false, null);
    }
    
    public void commitControlSelect(java.util.Date opTime, String control, String controlName, int selectedIndex, boolean NULL, String... kvs)
    {
        // Selections are event 2102 on the current page, with the selected index carried in arg3.
        controlName = control + "-" + controlName;
        this.commitEvent(opTime, this.runtime.getSessionManager().getCurrentPage(), 2102, controlName, this.runtime.getSessionManager().getCurrentControl(), selectedIndex, kvs);
    }
    
    public void commitPushArrive(java.util.Date opTime, String pushCategoryName)
    {
        if (StringUtils.isEmpty(pushCategoryName)|| pushCategoryName.equals("-"))
        {
            TBSLog.error(1, "PushArrive",
                    "The pushCategoryName can not be empty or '-'");
            return;
        }
        // Push arrival, display and view are events 4002, 4003 and 4004 on "Page_Usertrack", with
        // the category in arg1. An empty or "-" category is rejected.
        this.commitEvent(opTime, "Page_Usertrack",4002, pushCategoryName, null,null, (String[])null);
    }
    
    public void commitPushDisplay(java.util.Date opTime, String pushCategoryName)
    {
        if (StringUtils.isEmpty(pushCategoryName)|| pushCategoryName.equals("-"))
        {
            TBSLog.error(1, "PushDisplay",
                    "The pushCategoryName can not be empty or '-'");
            return;
        }
        this.commitEvent(opTime,"Page_Usertrack", 4003, pushCategoryName, null,null, (String[])null);
    }
    
    public void commitPushView(java.util.Date opTime, String pushCategoryName)
    {
        if (StringUtils.isEmpty(pushCategoryName)|| pushCategoryName.equals("-"))
        {
            TBSLog.error(1, "PushView", "The pushCategoryName can not be empty or '-'");
            return;
        }
        this.commitEvent(opTime, "Page_Usertrack", 4004, pushCategoryName, null,null, (String[])null);
    }
    
    public void commitSearchKeyword(java.util.Date opTime, String keywordCategory, String keyword)
    {
        // An empty or "-" keyword is recorded as "Empty". The keyword is URL-encoded before it
        // becomes arg2 of event 4005.
        if (StringUtils.isEmpty(keyword) || keyword.equals("-"))
        {
            keyword = "Empty";
        }
        this.commitEvent(opTime, "Page_Usertrack", 4005, keywordCategory, URLEncoder.encode(keyword), null,(String[])null);
    }
    
    public void onCaughException(Throwable ex)
    {
        // Exceptions are forwarded only when a network channel exists.
        if (this.runtime.getNetworkChannel() != null)
        {
            this.runtime.getNetworkChannel().onCaughException(ex);
        }
    }
    
    public void commitWeiboShare(java.util.Date opTime, String weiboType, String shareContent)
    {
        if (StringUtils.isEmpty(shareContent)|| shareContent.equals("-"))
        {
            TBSLog.error(1, "WeiboShare", "The shareContent can not be empty or '-'");
            return;    
        }
        // Shares are event 5001, with the share type in arg1 and the URL-encoded content in arg2.
        // Empty or "-" content is rejected.
        this.commitEvent(opTime, "Page_Usertrack", 5001, weiboType, URLEncoder.encode(shareContent),null, (String[])null);
    }
    
    public void commitLogin(java.util.Date opTime, String userNick)
    {
        // Logins are event 1006 with the nick in arg1. Unlike setUserNick, this does not check the
        // nick or update the session account.
        this.commitEvent(opTime, "Page_Usertrack", 1006, userNick, null,null, (String[])null);
    }
    
    public void keepKvs(String pageKey, String... keys)
    {
        // Registered keys take effect at enterPage and on control events, where getKeyValues
        // supplies their current values as kvs.
        this.runtime.getSessionManager().addPageKeys(pageKey, keys);
    }
    
    public void unKeepKvs(String pageKey, String... keys)
    {
        this.runtime.getSessionManager().removePageKeys(pageKey, keys);
    }
    
    public void putKvs(String key, Object value)
    {
        this.runtime.getSessionManager().putKvs(key, value);
    }
    
    public void turnOffLogFriendly()
    {
        this.runtime.getRuntimeFlags().turnOffLogFriendly();
    }
    
    public void turnDebug()
    {
        this.runtime.getRuntimeFlags().setDebug(true);
    }
    
    /**
     * Implemented by the caller to hear about page events; see setEventListener.
     */
    public interface OnPageEventListener
    {
        public void onPageEvent(int eventID);
    }
    
    /**
     * Resets the session manager, then clears the event tracker, then finishes the traffic recorder.
     */
    public void resetSession()
    {
        TBSLog.info(2, "Exec", "resetSessionData");
        this.runtime.getSessionManager().reset();
        this.runtime.getEventTracker().clear();
        this.runtime.getTrafficRecorder().finish();
    }
    
    /**
     * Page data saved by enterPage and updatePageProperties. leavePage reads it to build the 2001
     * record and removes it unless the app went to the background.
     */
    public class PageState
    {
        private String prePageName;
        private String preControlName;
        /**
         * Kvs captured at enter time, including the values of kept keys.
         */
        private String[] kvs;
        /**
         * Time of the enterPage call; leavePage uses it as the date of the 2001 record.
         */
        private java.util.Date startTime = null;  
        private java.util.Properties kvsProperties;
        
        public String getPrePageName()
        {
            return prePageName;
        }
        
        public void setPrePageName(String pPrePageName)
        {
            prePageName = pPrePageName;
        }
        
        public String getPreControlName()
        {
            return preControlName;
        }
        
        public void setPreControlName(String pPreControlName)
        {
            preControlName = pPreControlName;
        }
        
        public String[] getKvs()
        {
            return kvs;
        }
        
        public void setKvs(String[] pPreKvs)
        {
            kvs = pPreKvs;
        }
        
        public java.util.Date getStartTime()
        {
            return startTime;
        }
        
        public void setStartTime(java.util.Date pOptTime)
        {
            startTime = pOptTime;
        }

        public java.util.Properties getKvsProperties()
        {
            return kvsProperties;
        }

        public void setKvsProperties(java.util.Properties pKvs)
        {
            this.kvsProperties = pKvs;
        }
    }
    
    /**
     * One half of a timed event: the time and properties of either a begin or an end call, with a
     * state string that tells which.
     */
    public class EventTimer
    {
        private long timestamp = 0;
        private java.util.Properties properties = null;
        /**
         * A new timer counts as a begin until markEnd is called; beginEvent and endEvent always
         * set the state explicitly.
         */
        private String state = "begin";
        public void setTimestamp(long pTimestamp)
        {
            this.timestamp = pTimestamp;
        }
        
        public long getTimestamp()
        {
            return this.timestamp;
        }
        
        public void setProperties(java.util.Properties pProperties)
        {
            this.properties = pProperties;
        }
        
        public java.util.Properties getProperties()
        {
            return this.properties;
        }
        
        public void markBegin()
        {
            this.state = "begin";
        }
        
        public void markEnd()
        {
            this.state = "end";
        }
        
        /**
         * Any state other than "begin", which here means only "end", counts as not begun.
         */
        public boolean isBegin()
        {
            if(this.state.equals("begin"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
}
