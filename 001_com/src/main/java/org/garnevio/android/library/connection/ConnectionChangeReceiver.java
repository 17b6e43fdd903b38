/*
 * Tracks the device's connection as a two-element info pair read through NetworkUtils and tells
 * every registered listener when that pair changes. Register listeners before calling init, which
 * records the current pair as the baseline and reports it once. Later broadcasts go to onReceive,
 * which compares the new pair with the last reported one and notifies only on a difference.
 */
package org.garnevio.android.library.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Vector;

import org.garnevio.android.utils.NetworkUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private Vector<OnConnectionChangeListener> listeners = new Vector<OnConnectionChangeListener>();
	private String[] lastConnectionInfo = null;
	public ConnectionChangeReceiver() {}
	/**
	 * Returns this so calls can be chained. A null listener or one already registered is ignored.
	 */
	public ConnectionChangeReceiver addListener(OnConnectionChangeListener aListener){
		if(aListener != null && !listeners.contains(aListener)){
			listeners.add(aListener);
		}
		return this;
	}
	public void removeListener(OnConnectionChangeListener aListener){
		if(listeners.contains(aListener)){
			listeners.remove(aListener);
		}
	}
	/**
	 * Listeners added after this call miss the initial report. A later broadcast carrying the same
	 * pair sends nothing.
	 */
	public void init(Context aContext){
		if(aContext != null){
			lastConnectionInfo = NetworkUtils.getConnectionInfo(aContext);
			if(lastConnectionInfo != null){
				for(OnConnectionChangeListener listener : listeners){
		    		listener.onConnectionChange(aContext, lastConnectionInfo[0], lastConnectionInfo[1]);
		    	}
			}
		}
	}
	@Override
	public synchronized void onReceive(Context aContext, Intent intent) {
		if(aContext != null){
			// With no network available, the method returns without touching lastConnectionInfo,
			// so the previous pair stays the baseline.
			if(!NetworkUtils.isNetworkAvailable(aContext)){
				return;
			}
			String[] currentConnectionInfo = NetworkUtils.getConnectionInfo(aContext);
			if(currentConnectionInfo != null){
				// Both elements must match to count as unchanged. For example, last {a,b} and
				// current {a,c} notifies, while {a,b} again does not.
				if(lastConnectionInfo == null || !(lastConnectionInfo[0].equals(currentConnectionInfo[0]) && lastConnectionInfo[1].equals(currentConnectionInfo[1]))){
					for(OnConnectionChangeListener listener : listeners){
			    		listener.onConnectionChange(aContext, currentConnectionInfo[0], currentConnectionInfo[1]);
			    	}
			    	lastConnectionInfo = currentConnectionInfo;
				}
			}
		}
	}
}
