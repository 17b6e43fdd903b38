/*
 * Buffers short labels for user actions through ActionBuffer, capped at 50 actions and a text size
 * of 1024, and hands them back as one comma-joined string from getActions.
 */
package com.taobao.statistic.module.event;

import com.taobao.statistic.util.ActionBuffer;

public class EventTracker extends ActionBuffer{
	private final String SEPARATOR = ",";
	private final int MAX_ACTIONS = 50;
	public EventTracker(){
		setMaxTextSize(1024);
		setMaxActions(MAX_ACTIONS);
	}
	
	/**
	 * 用户行为记录接口
	 */
	public void track(String page,int eventId, String arg1, String arg2, String arg3,String ... kvs){
		
		String action = "";
		// Only ids 1010, 2001, 2101 and 2102 get a label, e.g. 2102 with arg1 "list" and arg3 "3"
		// gives "Selected:list index:3"; any other id leaves the label empty, and it is still
		// added.
		switch(eventId){
		case 1010:
			action = "ToBackground";
			break;
		case 2001:
			action = "EnterPage:"+page;
			break;
		case 2101:
			action = "-:"+arg1;
			break;
		case 2102:
			action = "Selected:"+arg1+" index:"+arg3;
			break;
		default:
			break;
		}
		
		addAction(action);
	}
	
	public String getActions(){
		return joinActions(MAX_ACTIONS, SEPARATOR);
	}
}
