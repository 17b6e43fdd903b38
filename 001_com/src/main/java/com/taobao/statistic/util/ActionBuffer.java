package com.taobao.statistic.util;

import java.util.ArrayList;

import org.garnevio.android.utils.StringUtils;

/**
 * Keeps the most recent non-empty action strings, up to maxActions, dropping the oldest first, and
 * joins a tail of them into one string.
 */
public class ActionBuffer {
	private ArrayList<String> actions = new ArrayList<String>();
	private int maxTextSize = -1;
	private int maxActions = 50;
	
	public synchronized String joinActions(int amount, String separator){
		String result = "";
		boolean isFirst = true;
		if (StringUtils.isEmpty(separator))
			separator = ",";
		if (amount <= 0)
			return "";
		// When amount is below the size, only the last amount entries are joined: with 5 stored
		// and amount 3, entries 2, 3 and 4 are joined. Otherwise every entry is joined.
		if (amount < actions.size()){
			int upStart = actions.size() - amount;
			int i = upStart;
			while (i < actions.size()){
				// The size check adds the action length to the text so far and leaves the
				// separator's length out.
				String action = actions.get(i);
				// Only this windowed branch applies maxTextSize (unless it is unset, -1), stopping at
				// the first action that would exceed it. The full-list branch below has no size cap.
				if (maxTextSize != -1 && action.length() + result.length() > maxTextSize){
					break;
				}else if (!StringUtils.isEmpty(action)){
					//如果是空事件就跳过
					if (!isFirst) {
						result = result + separator;
					}
					result = result + action;
					isFirst = false;
				}
				i = i + 1; 
			}
		}else{
			for (String action : actions) {
				if (!isFirst) {
					result = result + separator;
				}
				result = result + action;
				isFirst = false;
			}
		}
		return result;
	}
	
	public synchronized void addAction(String action){
		if (StringUtils.isEmpty(action))
			return;
		else{
			// A loop rather than a single removal, so a maxActions lowered by setMaxActions trims
			// the list down to the new limit on the next add.
			while (actions.size() >= maxActions)
				actions.remove(0);
			
			actions.add(action);
		}
	}
	
	public synchronized void clear(){
		if (actions != null)
			actions.clear();
	}

	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void setMaxActions(int listSize) {
		// Zero and negative values are ignored.
		if (listSize > 0) {
			maxActions = listSize;
		}
	}
}
