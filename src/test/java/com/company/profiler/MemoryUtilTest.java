/*
 * Checks that getAppUsedMemory returns this process's total PSS in kilobytes, matching what the
 * activity manager reports for the current pid.
 */
package com.company.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilTest {

    @Test
    public void reportsTheTotalPssOfThisProcess() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // getAppUsedMemory works through UnityPlayer.currentActivity, so the field is set first.
        UnityPlayer.currentActivity = activity;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        int used = MemoryUtil.getAppUsedMemory();
        int reported = am.getProcessMemoryInfo(new int[] {Process.myPid()})[0].getTotalPss();

        assertTrue(used > 0);
        // Both are live readings of the same process, a moment apart.
        assertEquals(reported, used, reported / 20.0);
    }
}
