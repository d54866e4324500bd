/*
 * Wraps Android NFC reader mode behind static calls on one shared instance. Create builds that
 * instance and looks up the default adapter. StartScanning clears the shared tag id, payload and
 * error flag, then enables reader mode for NFC-A tags, and EndScanning disables it. The reader
 * callback reads each tag's NDEF message and stores the tag id and a text or URI payload in static
 * fields, which the getters return for polling. Create must come first; before it, the other calls
 * do nothing and IsAvailable returns false.
 */
package jp.co.peldanex.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import java.util.Arrays;

public class NfcPlugin {
    private static final String TAG = "NfcPlugin";
    private static NfcPlugin _sharedInstance = null;
    /**
     * Written by the reader callback and reset by each startScanning; these stay null and false
     * until a tag is handled.
     */
    private static byte[] _tagId;
    private static byte[] _payload;
    private static boolean _isError;
    private NfcAdapter _nfcAdapter;
    private Activity _activity;
 
    public static byte[] GetTagId() { return _tagId; }
    public static byte[] GetPayload() {return _payload; }
    public static boolean IsError() {return _isError;}
 
    public static void Create(Activity act) {
        // Later calls keep the first instance, so an activity passed afterwards is ignored.
        if (_sharedInstance == null) _sharedInstance = new NfcPlugin(act);
    }
 
    public static boolean IsAvailable() {
        if (_sharedInstance == null) return false;
        // True whenever an adapter exists, even with NFC switched off, since isEnabled is only
        // logged in the constructor.
        return _sharedInstance._nfcAdapter != null;
    }
 
    public static void StartScanning() {
        if (_sharedInstance == null) return;
        _sharedInstance.startScanning();
    }
 
    public static void EndScanning() {
        if (_sharedInstance == null) return;
        _sharedInstance.endScanning();
    }
 
    NfcPlugin(Activity act){
        Log.i(TAG, "Constructor.");
        _activity = act;
        _nfcAdapter = NfcAdapter.getDefaultAdapter(act);
        if (_nfcAdapter == null) {
            Log.e(TAG, "This device doesn't support NFC.");
        } else if (!_nfcAdapter.isEnabled()) {
            Log.e(TAG, "NFC is disabled.");
        } else {
            Log.i(TAG, "NFC reader initialized.");
        }
    }
 
    private void startScanning() {
        if (_activity == null) return;
        if (_nfcAdapter == null) return;
        _tagId = null;
        _payload = null;
        _isError = false;
        // Only NFC-A tags are reported; the null extras bundle leaves reader options at their
        // defaults.
        _nfcAdapter.enableReaderMode(_activity, new MyReaderCallback(), 
                                     NfcAdapter.FLAG_READER_NFC_A, 
                                     null);
    }
 
    private void endScanning() {
        if (_activity == null) return;
        if (_nfcAdapter == null) return;
        _nfcAdapter.disableReaderMode(_activity);
    }
 
    private class MyReaderCallback implements NfcAdapter.ReaderCallback {
        public void onTagDiscovered(Tag tag) {
            if (tag != null) processTag(tag);
        }
 
        private void processTag(Tag tag) {
            Log.d(TAG, "Tag discovered");
            // Ndef.get returns null for a tag without NDEF. That, and any I/O failure, ends in
            // the catch below and sets the error flag. The connection is closed either way.
            try (Ndef ndef = Ndef.get(tag)) {
                ndef.connect();
                Log.d(TAG, "Ndef instance created");
                // The id is stored before parsing, so it can be set even when the error flag ends
                // up true.
                _tagId = tag.getId();
                // A tag with no message gives null here, and the exception raised in processNdef
                // is caught above as an error.
                processNdef(ndef.getNdefMessage());
            } catch (Exception ex) {
                Log.e(TAG, String.valueOf(ex.getMessage()));
                _isError = true;
            }
        }
 
        private void processNdef(NdefMessage msg) {
            // Each matching record overwrites the payload, so the last text or URI record wins.
            // Any other record type sets the error flag but keeps a payload already stored.
            for (NdefRecord record : msg.getRecords()) {
                final byte[] payload = record.getPayload();
                final byte[] type = record.getType();
 
                if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
                    // Stored raw, so the text record's leading status and language bytes are still
                    // in it.
                    _payload = payload;
                } else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
                    // Stored raw as well, with the URI identifier prefix byte first.
                    _payload = payload;
                } else {
                    _isError = true;
                }
            }
        }
    }
}
