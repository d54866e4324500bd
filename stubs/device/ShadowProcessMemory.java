// Stand-in for the device's per-process memory report, which Robolectric's activity manager
// answers with null; the rest of Robolectric's activity manager stays as it is. Each pid asked
// for gets this process's real proportional set size, read from /proc/self/smaps_rollup.
// Registered in src/test/resources/robolectric.properties.
package device;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        int pss = pssKilobytes();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = pss;
        }
        return infos;
    }

    private static int pssKilobytes() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup"))) {
                if (line.startsWith("Pss:")) {
                    return Integer.parseInt(line.replaceAll("\\D", ""));
                }
            }
            throw new IllegalStateException("no Pss line in /proc/self/smaps_rollup");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
