/*
 * Checks the lines CheckSignatureCore.Check sends to a given game object and method. Each test
 * fixes the package's signers, runs Check, and compares the UnityPlayer log messages in order.
 */
package jp.co.peldanex.www.checksignature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CheckSignatureCoreTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private PackageInfo signWith(Signature... signers) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(signers);
        // Changes the package manager's own record, so Check sees these signers when it looks the
        // package up.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = signingInfo;
        return info;
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each UnitySendMessage call is one log line under this tag, already formatted as
        // object.method: message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void reportsThePackageAndItsSignerInOrder() {
        Signature signer = new Signature("30820122300d0609");
        PackageInfo info = signWith(signer);

        CheckSignatureCore.Check(activity, "Manager", "OnSignature");

        // Six lines in this order: package name, API level, last update time, number of signers,
        // the first signer's hex characters, and that signer's hashCode.
        assertEquals(Arrays.asList(
                "Manager.OnSignature: PackageName:jp.bralerex.pokemonhome",
                "Manager.OnSignature: APL Level:35(new)",
                "Manager.OnSignature: lastUpdateTime:" + info.lastUpdateTime,
                "Manager.OnSignature: length:1",
                "Manager.OnSignature: toCharsString:30820122300d0609",
                "Manager.OnSignature: hash:" + signer.hashCode()), sent());
    }

    @Test
    public void withTwoSignersReportsOnlyTheFirst() {
        signWith(new Signature("0a0b"), new Signature("0c0d"));

        CheckSignatureCore.Check(activity, "Manager", "OnSignature");

        List<String> sent = sent();
        // Index 3 counts both signers, index 4 shows only the first, and no line is added for the
        // second.
        assertEquals("Manager.OnSignature: length:2", sent.get(3));
        assertEquals("Manager.OnSignature: toCharsString:0a0b", sent.get(4));
        assertEquals(6, sent.size());
    }
}
