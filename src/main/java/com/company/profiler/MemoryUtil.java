/*
 * Reports how much memory this process uses. It gets the activity service through Unity's current
 * activity and adds up total PSS over the memory info returned for its own pid.
 */
package com.company.profiler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class MemoryUtil {
    public static int getAppUsedMemory() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        int[] myMempid = new int[] {android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(myMempid);

        // Only one pid is asked for, so the loop normally adds a single entry; getTotalPss reports
        // kilobytes.
        int totalPss = 0;
        for (Debug.MemoryInfo memoryInfoItem : memoryInfoArray) {
            totalPss = totalPss + memoryInfoItem.getTotalPss();
        }
        return totalPss;
    }
}
