/*
 * Checks both recognizer classes through their static entry points. StartRecognizer takes an
 * offline flag and a language index and builds a platform SpeechRecognizer and its intent. Results
 * and errors reach Manager.OnNativeMessage as onResults or onError lines. The recognizer sits in a
 * static field and is reused by later StartRecognizer calls until EndRecognizer, so tearDown ends
 * both classes. Recognition needs a package offering the recognition service, which tests register
 * when they need it.
 */
package jp.co.peldanex.www.myspeechrecognizerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MTSpeechRecognizerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Without this, the recognizer built by one test would be reused by the next, along with
        // its language and offline setting.
        MTSpeechRecognizer.EndRecognizer();
        NativeSpeechRecognizer.EndRecognizer();
    }

    private void addRecognitionService() {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName service = new ComponentName("com.android.speech", "com.android.speech.Service");
        packageManager.addServiceIfNotPresent(service);
        // Registers a service under the recognition-service interface; without it StartRecognizer
        // reports onError:-2.
        packageManager.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        // Throws if no message has been sent yet.
        return logs.get(logs.size() - 1).msg;
    }

    private static ShadowSpeechRecognizer latestRecognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void recognizesSpeechInTheChosenLanguageAndSendsTheCandidates() {
        addRecognitionService();
        // Offline requested, and language index 11, which maps to es-419.
        MTSpeechRecognizer.StartRecognizer(activity, true, 11);

        Intent intent = latestRecognizer().getLastRecognizerIntent();
        assertEquals("es-419", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(true, intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hola", "ola")));
        latestRecognizer().triggerOnResults(results);
        // Candidates are joined with commas after onResults:.
        assertEquals("Manager.OnNativeMessage: onResults:hola,ola", lastUnityMessage());
    }

    @Test
    public void withoutARecognitionServiceReportsMinusTwo() {
        MTSpeechRecognizer.StartRecognizer(activity, false, 2);

        // With no recognition service, -2 is reported without any recognizer callback being
        // triggered.
        assertEquals("Manager.OnNativeMessage: onError:-2", lastUnityMessage());
    }

    @Test
    public void keepsTheFirstIntentUntilEndRecognizer() {
        addRecognitionService();
        MTSpeechRecognizer.StartRecognizer(activity, false, 2);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        MTSpeechRecognizer.CancelRecognizer();
        // CancelRecognizer does not drop the recognizer, so these new arguments are ignored.
        MTSpeechRecognizer.StartRecognizer(activity, true, 3);

        assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent reused = latestRecognizer().getLastRecognizerIntent();
        // The intent still holds the first call's settings: index 2 as en-US, and no offline
        // preference.
        assertEquals("en-US", reused.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertFalse(reused.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));

        MTSpeechRecognizer.EndRecognizer();
        // After EndRecognizer, a new recognizer is built from index 3, which maps to fr-FR.
        MTSpeechRecognizer.StartRecognizer(activity, false, 3);

        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("fr-FR", latestRecognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    private static boolean isOnDevice(SpeechRecognizer recognizer) {
        // Reads the platform recognizer's private on-device flag through its delegate field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(recognizer, "mDelegate"), "mOnDevice");
    }

    @Test
    public void bothVersionsUseTheOnDeviceRecognizerOnlyWhenOfflineIsAsked() {
        addRecognitionService();
        MTSpeechRecognizer.StartRecognizer(activity, false, 2);
        NativeSpeechRecognizer.StartRecognizer(activity, false, 2);
        assertFalse(isOnDevice(MTSpeechRecognizer.recognizer));
        assertFalse(isOnDevice(NativeSpeechRecognizer.recognizer));

        // Both are ended first, because a StartRecognizer without EndRecognizer would reuse the
        // online recognizers.
        MTSpeechRecognizer.EndRecognizer();
        NativeSpeechRecognizer.EndRecognizer();
        MTSpeechRecognizer.StartRecognizer(activity, true, 2);
        NativeSpeechRecognizer.StartRecognizer(activity, true, 2);
        assertTrue(isOnDevice(MTSpeechRecognizer.recognizer));
        assertTrue(isOnDevice(NativeSpeechRecognizer.recognizer));
    }

    @Test
    public void passesPlatformErrorCodesOn() {
        addRecognitionService();
        MTSpeechRecognizer.StartRecognizer(activity, false, 2);
        // A platform error code is passed on unchanged, not replaced by the plug-in's own -2.
        latestRecognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);

        assertEquals("Manager.OnNativeMessage: onError:" + SpeechRecognizer.ERROR_NO_MATCH, lastUnityMessage());
    }
}
