/*
 * Looks up the component at the top of the most recent running task, returning null on a null
 * context, no task, or any exception.
 */
package com.taobao.statistic.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityUtils {
    /**
     * 获取当前栈顶的Activity
     * 
     * @param context
     * @return 栈顶Activity的ComponentName, 获取失败时返回null
     */
    public static ComponentName getTopActivity(Context context) {
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                try {
                    // Asking for one task returns at most the most recent one, so element 0 is the
                    // foreground task.
                    List<ActivityManager.RunningTaskInfo> task_info = am.getRunningTasks(1);
                    if (task_info != null && task_info.size() > 0) {
                        return task_info.get(0).topActivity;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
