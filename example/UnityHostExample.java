/*
 * Plays the game engine's side against every plug-in in one Robolectric run. It first fits the
 * simulated phone with a speech service, a signing certificate and an enabled NFC adapter. It then
 * calls each plug-in's static entry points in the order a game would. Messages the plug-ins send
 * come out as UnityPlayer log lines on standard output, and polled values are printed directly.
 * Setup has to come first: without the registered service, for example, StartRecognizer reports
 * onError:-2 instead of listening.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.company.profiler.MemoryUtil;
import com.unity3d.player.UnityPlayer;

import device.NfcTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import jp.co.peldanex.nfc.NfcPlugin;
import jp.co.peldanex.www.checksignature.CheckSignatureCore;
import jp.co.peldanex.www.myspeechrecognizerlibrary.MTSpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Does Unity's part: calls the plug-ins' static methods as the game does, and prints what they
 * send back (lines of the UnityPlayer tag) and what Unity polls.
 * Run: mvn -q test -Dtest=UnityHostExample [-Dlanguage=2] [-Dwords=hello,yellow]
 *      [-Dsigner=hex] [-Dtag=text]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Four-byte id of the presented tag; GetTagId prints it back as 045a21c3.
     */
    private static final byte[] TAG_ID = {0x04, 0x5a, 0x21, (byte) 0xc3};

    @Test
    public void run() {
        // Sends all log output to the console, and with it each message the plug-ins pass to
        // UnityPlayer.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The plug-ins reach the activity through this static field, so it is set before any of
        // them is called.
        UnityPlayer.currentActivity = activity;

        // What a phone has: a speech recognition service, the app's signing certificate, NFC.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName service = new ComponentName("com.android.speech", "com.android.speech.Service");
        packageManager.addServiceIfNotPresent(service);
        // The filter on the recognition-service interface is what makes the service discoverable;
        // without it StartRecognizer reports onError:-2.
        packageManager.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        SigningInfo signingInfo = new SigningInfo();
        // The signer is given as hex characters, and CheckSignatureCore reports the same
        // characters back as toCharsString.
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(System.getProperty("signer", "30820122300d0609"))});
        // Writes into the package manager's own package record, so later lookups of this package
        // return the signature.
        packageManager.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signingInfo;
        // NFC is switched on both as hardware and as a system feature before the default adapter
        // is fetched.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);

        // Not offline, language index 2, which the tests show as en-US; the recognizer created
        // here becomes Robolectric's latest one.
        MTSpeechRecognizer.StartRecognizer(activity, false, Integer.getInteger("language", 2));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        // The default hello,yellow splits into two candidates, which are sent on as
        // onResults:hello,yellow.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(System.getProperty("words", "hello,yellow").split(","))));
        recognizer.triggerOnResults(results);
        MTSpeechRecognizer.CancelRecognizer();
        // EndRecognizer drops the recognizer, so a later StartRecognizer builds a new one instead
        // of reusing this one.
        MTSpeechRecognizer.EndRecognizer();
        MTSpeechRecognizer.TestMessage("speech done");

        CheckSignatureCore.Test(activity, true, 1, "text");
        // Sends six lines to Manager.OnSignature, from the package name to the first signer's
        // hash.
        CheckSignatureCore.Check(activity, "Manager", "OnSignature");

        // Create comes before the other NfcPlugin calls; the plug-in keeps its first instance and
        // adapter.
        NfcPlugin.Create(activity);
        System.out.println("IsAvailable: " + NfcPlugin.IsAvailable());
        // Enters reader mode and clears any earlier scan's results, so only the tag dispatched
        // next is reported.
        NfcPlugin.StartScanning();
        NdefRecord text = NdefRecord.createTextRecord("en", System.getProperty("tag", "hello"));
        shadowOf(adapter).dispatchTagDiscovered(new NfcTag(TAG_ID, new NdefMessage(text)).getTag());
        System.out.println("GetTagId: " + HexFormat.of().formatHex(NfcPlugin.GetTagId()));
        // A text record's payload is a status byte, the language code and then the text, so the
        // bytes of en and of the tag text both appear here.
        System.out.println("GetPayload: " + HexFormat.of().formatHex(NfcPlugin.GetPayload()));
        // False here, since the only record is a text record.
        System.out.println("IsError: " + NfcPlugin.IsError());
        NfcPlugin.EndScanning();

        // The process's proportional set size, in kilobytes.
        System.out.println("getAppUsedMemory: " + MemoryUtil.getAppUsedMemory() + " kB");
    }
}
