/*
 * Reads the top activity of the most recent running task through ActivityManager. It returns null
 * when the context or manager is null, no task is listed, or the lookup throws.
 */
package org.garnevio.android.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class TopActivityFinder {

	public static ComponentName getTopActivity(Context aContext){
		if(aContext != null){
			ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
			try {
				if(manager != null){
					// get the info from the currently running task
					List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
					// The query asks for at most one task, so an empty list gives null.
					if(taskInfo != null && taskInfo.size() > 0){
						return taskInfo.get(0).topActivity;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return null;
	}
}
