/*
 * Connects Android speech recognition to a Unity scene, passing every outcome back as
 * "event:value" text messages. StartRecognizer builds a recognition Intent for a language code and
 * creates one recognizer. Its listener forwards the callbacks to Unity. The recognizer and Intent
 * live in static fields, so later StartRecognizer calls reuse them and ignore new language or
 * offline arguments until EndRecognizer destroys them and clears both. CancelRecognizer only stops
 * the current session. Failures found here are sent as negative codes, while listener errors carry
 * the platform's own code.
 */
package jp.co.peldanex.www.myspeechrecognizerlibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class MTSpeechRecognizer {
    static final String LOG_HEADER = "[MTSpeech.java]";
    static final String LOG_TAG = "MTSpeechNative";

    /**
     * Every message goes through UnitySendMessage to the object with this name and its method
     * below. The payload holds an event key, a colon and a value.
     */
    static final String UNITY_OBJECT_NAME = "Manager";
    static final String UNITY_MESSAGE_METHOD_NAME = "OnNativeMessage";
    
    /**
     * Shared by all calls. Null means no session has been set up. StartRecognizer sets it and
     * EndRecognizer clears it.
     */
    static SpeechRecognizer recognizer;
    static Intent recognizerIntent;

    public static void StartRecognizer(Context context, boolean isOffline, int type) {
        Log.i(LOG_TAG,LOG_HEADER+"StartRecognizer( isOffline="+isOffline+" , languageCode="+type+" )");

        //[resources]
        //  0 unknown
        //  1 ja (JP)
        //  2 en
        //  3 fr
        //  4 it
        //  5 de
        //  6 (Reserved) por
        //  7 es
        //  8 kr
        //  9 zh-CN
        // 10 zh-TW
        // 11 es-419

        if(recognizer!=null){
            // With a recognizer already built, the stored Intent is reused, so a different type or
            // isOffline passed in this call has no effect.
            if( recognizerIntent!=null ) {
                recognizer.startListening(recognizerIntent);
                return;
            }

            // A recognizer without an Intent cannot start. This is reported as onError:-1 and left
            // as it is.
            Log.e(LOG_TAG,LOG_HEADER+"recognizerIntent is null!");
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onError:-1");
            return;
        }
        
        // When no recognition service is available, -2 is reported and nothing is stored, so a
        // later call checks again.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onError:-2");
            return;
        }
        

        // Codes outside 0 to 11 fall to the default branch and get ja-JP. For example, type 42
        // yields "ja-JP".
        String language = "ja-JP";

        switch (type) {
            case 1:
                language = "ja-JP";
                break;
            case 2:
                language = "en-US";
                break;
            case 3:
                language = "fr-FR";
                break;
            case 4:
                language = "it-IT";
                break;
            case 5:
                language = "de-DE";
                break;
            // Type 6 assigns nothing, so it keeps the initial ja-JP.
            case 6:
                break;
            case 7:
                language = "es-ES";
                break;
            case 8:
                language = "ko-KR";
                break;
            case 9:
                language = "zh-CN";
                break;
            case 10:
                language = "zh-TW";
                break;
            case 11:
                language = "es-419";
                break;
            case 0:
            default:
                language = "ja-JP";
                break;
        }

        Log.i(LOG_TAG,LOG_HEADER+"language="+language+" , Locale.getDefault="+Locale.getDefault());

        recognizerIntent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // The offline preference goes into the Intent in every case, including when the default
        // recognizer is created below.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,isOffline);

        // The on-device recognizer exists only from API 31 and is used when isOffline is set. If
        // creating it throws, the default recognizer is used instead.
        if( isOffline && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            try {
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            } catch(Exception e) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            }
        } else {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
        // Each callback logs and forwards its event. Keys are sent exactly as written, including
        // their spelling, so a receiver matching on them must use the same text.
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                Log.i(LOG_TAG,LOG_HEADER+"onReadyForSpeech()");
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onReadyForSpeech:0");
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.i(LOG_TAG,LOG_HEADER+"onBeginningOfSpeech()");
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onBeginningOfSpheech:0");
            }

            // Level changes are dropped, since forwarding them would send a message for every
            // level update.
            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.i(LOG_TAG,LOG_HEADER+"onBufferReceived()");
            }

            @Override
            public void onEndOfSpeech() {
                Log.i(LOG_TAG,LOG_HEADER+"onEndOfSpeech()");
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onEndOfSpeech:0");
            }

            @Override
            public void onError(int error) {
                Log.i(LOG_TAG,LOG_HEADER+"onError( "+error+" )");
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onError:"+error);
            }

            @Override
            public void onResults(Bundle resultsBundle) {
                Log.i(LOG_TAG,LOG_HEADER+"onResults()");
                // Hypotheses are joined with commas, in the order the service returns them. For
                // example, ["hello","hallo"] becomes "onResults:hello,hallo", and an empty list
                // gives "onResults:".
                ArrayList<String> results = resultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String resultstr = "";
                for (int i = 0; i < results.size(); i++) {
                    Log.i(LOG_TAG, LOG_HEADER+" - Speech:" + results.get(i));
                    resultstr+=results.get(i);
                    if(i<results.size()-1){resultstr+=",";}
                }
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onResults:"+resultstr);
            }

            @Override
            public void onPartialResults(Bundle partialResultsBundle) {
                Log.i(LOG_TAG,LOG_HEADER+"onPartialResults()");
                // Partial text is not forwarded. Only the fixed value 0 tells Unity that a partial
                // result arrived.
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onPartialResults:0");
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.i(LOG_TAG,LOG_HEADER+"onPartialResults( "+eventType+" )");
                // Only the event type number reaches Unity. The params Bundle is not passed on.
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onEvent:"+eventType);
            }
        });
        recognizer.startListening(recognizerIntent);

    }//StartRecognizer

    public static void CancelRecognizer() {
        Log.i(LOG_TAG,LOG_HEADER+"EndRecognizer()");

        if(recognizer == null){
            return;
        }

        // Cancel keeps the recognizer and Intent, so the next StartRecognizer restarts at once
        // with the same language and offline setting.
        recognizer.cancel();
    }

    public static void EndRecognizer() {
        Log.i(LOG_TAG,LOG_HEADER+"EndRecognizer()");

        if(recognizer == null){
            return;
        }
        // Destroying the recognizer and clearing both fields makes the next StartRecognizer check
        // availability again and build a fresh Intent, which is the only way to change language or
        // offline mode.
        recognizer.destroy();
        recognizer=null;
        recognizerIntent=null;
    }

    public static void TestMessage(String streMsg) {
        Log.i(LOG_TAG,LOG_HEADER+"TestMessage("+streMsg+")");
        // Echoes the given text back to Unity under the onOther key. A round trip can then be
        // checked without starting recognition.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME,UNITY_MESSAGE_METHOD_NAME,"onOther:"+streMsg);
    }

}
