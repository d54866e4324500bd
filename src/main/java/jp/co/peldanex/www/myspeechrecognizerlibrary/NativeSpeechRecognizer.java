/*
 * Bridges the Android speech recognizer to a Unity scene by sending every event as a "name:value"
 * string to one Unity object's message method. StartRecognizer builds the recognition intent and
 * recognizer on its first call, registers a listener that forwards the callbacks, and starts
 * listening. Later calls reuse the stored pair. CancelRecognizer stops a session but keeps the
 * pair, while EndRecognizer destroys the recognizer and clears both static fields so the next
 * start rebuilds them.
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

import static com.unity3d.player.UnityPlayer.UnitySendMessage;

import java.util.ArrayList;
import java.util.Locale;

public class NativeSpeechRecognizer {

    static final String LOG_HEADER = "[MTSpeech.java]";
    static final String LOG_TAG = "MTSpeechNative";

    static final String UNITY_OBJECT_NAME = "Manager";
    static final String UNITY_MESSAGE_METHOD_NAME = "OnNativeMessage";

    /**
     * Set together in StartRecognizer and cleared together in EndRecognizer; a non-null recognizer
     * is what selects the reuse path.
     */
    static SpeechRecognizer recognizer;
    static Intent recognizerIntent;

    public static void StartRecognizer(Context context, boolean isOffline, int languageCode) {
        Log.i(LOG_TAG, LOG_HEADER + "StartRecognizer( isOffline=" + isOffline + " , languageCode=" + languageCode + " )");

        // The reuse path ignores isOffline and languageCode, so changing either needs
        // EndRecognizer before the next StartRecognizer.
        if (recognizer != null) {
            if (recognizerIntent != null) {
                // 音声認識スタート
                recognizer.startListening(recognizerIntent);
            } else {
                Log.e(LOG_TAG, LOG_HEADER + "recognizerIntent is null!");
                // The negative codes come from this class, while onError forwards the recognizer's
                // own codes in the same "onError:<n>" format.
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onError:-1");
            }
            return;
        } else {
            // 音声認識可能かどうか
            if (SpeechRecognizer.isRecognitionAvailable(context) == false) {
                // エラー : 音声認識非対応
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onError:-2");
                // Nothing has been created yet, so the recognizer stays null and the next call
                // checks availability again.
                return;
            }
        }

        // 言語取得
        String language = "ja-JP";      // 日本語
        // Codes without a case, such as 1 or 6, keep the Japanese default; for example 9 gives
        // "zh-CN".
        switch( languageCode ){
            case 2  : language = "en-US"; break;    // 英語
            case 3  : language = "fr-FR"; break;    // フランス語
            case 4  : language = "it-IT"; break;    // イタリア語
            case 5  : language = "de-DE"; break;    // ドイツ語
            case 7  : language = "es-ES"; break;    // スペイン語
            case 8  : language = "ko-KR"; break;    // 韓国語
            case 9  : language = "zh-CN"; break;    // 中国語(簡)
            case 10 : language = "zh-TW"; break;    // 中国語(繁)
        }
        Log.i(LOG_TAG, LOG_HEADER + "language=" + language + " , Locale.getDefault=" + Locale.getDefault() );


        // インテント作成
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The same tag goes into both language extras so the recognizer gets one consistent
        // language.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // The offline preference is also sent when the standard recognizer ends up being used.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, isOffline);

        // 音声認識オブジェクト作成
        if (isOffline && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // オフライン指定時、android 12以降はcreateOnDeviceSpeechRecognizerを使う
            try
            {
                // The on-device recognizer is tried on Android 12 and later when isOffline is
                // set. If creating it throws, the standard recognizer is used instead.
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            }
            catch (Exception e)
            {
                // ダメだったときはこれ
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            }
        }
        else
        {
            // Used when offline is not requested or the platform is older than Android 12.
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }


        // 音声認識リスナ設定
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onBeginningOfSpeech() {
                Log.i(LOG_TAG, LOG_HEADER + "onBeginningOfSpeech()");
                // The Unity side reads the text before the colon, so these keys must stay exactly
                // as written; the ":0" suffix is a fixed placeholder.
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onBeginningOfSpheech:0");       // 音声区間開始
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.i(LOG_TAG, LOG_HEADER + "onBufferReceived()");
            }

            @Override
            public void onEndOfSpeech() {
                Log.i(LOG_TAG, LOG_HEADER + "onEndOfSpeech()");
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onEndOfSpeech:0");             // 音声区間終了
            }

            @Override
            public void onError(int error) {
                Log.i(LOG_TAG, LOG_HEADER + "onError( " + error + " )");
                // Receiving an error does not clear the fields, so a later StartRecognizer reuses
                // this recognizer.
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onError:" + error);             // エラーコード通知
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.i(LOG_TAG, LOG_HEADER + "onPartialResults( " + eventType + " )");
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onEvent:" + eventType);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.i(LOG_TAG, LOG_HEADER + "onPartialResults()");
                // Only a marker is sent; the partial hypotheses in the bundle are not forwarded.
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onPartialResults:0");          // 途中結果受信
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.i(LOG_TAG, LOG_HEADER + "onReadyForSpeech()");
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onReadyForSpeech:0");          // 認識可能状態
            }

            @Override
            public void onResults(Bundle results) {
                Log.i(LOG_TAG, LOG_HEADER + "onResults()");
                ArrayList<String> items = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String ret = "";
                // Hypotheses are joined with commas and no trailing separator, for example
                // ["hello","hollow"] gives "onResults:hello,hollow"; an empty list gives
                // "onResults:".
                for (int i = 0; i < items.size(); i++) {
                    Log.i(LOG_TAG, LOG_HEADER + " - Speech:" + items.get(i));
                    ret += items.get(i);
                    if( i < (items.size()-1) ){ ret += ","; }
                }
                UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onResults:" + ret);           // 認識結果受信
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // マイク入力音量は通知しない
            }
        });

        // 音声認識スタート
        recognizer.startListening(recognizerIntent);
    }

    /**
     * 音声認識キャンセル
     */
    public static void CancelRecognizer() {
        Log.i(LOG_TAG, LOG_HEADER + "EndRecognizer()");
        if (recognizer == null) {
            return;
        }

        // cancel keeps both fields, so the next StartRecognizer takes the reuse path with the old
        // language and offline settings.
        recognizer.cancel();
    }

    /**
     * 終了
     */
    public static void EndRecognizer() {
        Log.i(LOG_TAG, LOG_HEADER + "EndRecognizer()");
        if (recognizer == null) {
            return;
        }

        // Both fields are cleared after destroy so the next StartRecognizer builds a new
        // recognizer instead of calling the destroyed one.
        recognizer.destroy();
        recognizer        = null;
        recognizerIntent  = null;
    }

    /**
     * 動作確認用メソッド
     */
    public static void TestMessage( String msg ) {
        Log.i(LOG_TAG, LOG_HEADER + "TestMessage(" + msg + ")");
        // Sends the text with the "onOther" key so the Unity message route can be checked without
        // starting recognition.
        UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MESSAGE_METHOD_NAME, "onOther:" + msg);
    }
}
