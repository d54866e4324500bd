/*
 * Drives NfcPlugin's scan cycle against one shared reader. Each test starts scanning, presents a
 * tag built from NDEF records, then polls the id, payload and error flag the plug-in keeps. Text
 * and URI records store their raw payload, with the last one kept. Any other record type, or a tag
 * without NDEF, raises the error flag. StartScanning clears all three results.
 */
package jp.co.peldanex.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import device.NfcTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {
    private static final byte[] ID = {0x04, 0x5a, 0x21, (byte) 0xc3};

    // NfcPlugin keeps its first instance, and with it the first adapter, for the life of the
    // class loader, which these tests share: every test talks to that adapter.
    private static ShadowNfcAdapter reader;

    @Before
    public void setUp() {
        // Robolectric gives each test a new device without NFC: every test turns it on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Only the first test builds the activity and adapter; later tests reuse the static
        // reader, which is the adapter the plug-in holds.
        if (reader != null) return;
        Activity activity = Robolectric.setupActivity(Activity.class);
        reader = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        reader.setEnabled(true);
        // Runs once, after the adapter is enabled, so the plug-in's adapter is the one the tests
        // dispatch to.
        NfcPlugin.Create(activity);
    }

    private static void present(NdefRecord... records) {
        // Delivers the tag as a reader would on discovery; every presented tag carries ID.
        reader.dispatchTagDiscovered(new NfcTag(ID, new NdefMessage(records)).getTag());
    }

    @Test
    public void readsTheIdAndRawPayloadOfATextTag() {
        assertTrue(NfcPlugin.IsAvailable());
        NfcPlugin.StartScanning();
        NdefRecord text = NdefRecord.createTextRecord("en", "hello");
        present(text);

        assertArrayEquals(ID, NfcPlugin.GetTagId());
        // The raw record payload comes back, not the decoded text.
        assertArrayEquals(text.getPayload(), NfcPlugin.GetPayload());
        assertFalse(NfcPlugin.IsError());
    }

    @Test
    public void ofTextAndUriRecordsTheLastPayloadWins() {
        NfcPlugin.StartScanning();
        NdefRecord uri = NdefRecord.createUri(Uri.parse("https://example.com/"));
        // The URI record comes after the text record, so its payload replaces the text payload.
        present(NdefRecord.createTextRecord("en", "hello"), uri);

        assertArrayEquals(uri.getPayload(), NfcPlugin.GetPayload());
        assertFalse(NfcPlugin.IsError());
    }

    @Test
    public void aRecordOfAnotherTypeSetsTheErrorFlagEvenWithAPayloadStored() {
        NfcPlugin.StartScanning();
        NdefRecord text = NdefRecord.createTextRecord("en", "hello");
        // The MIME record after the text record sets the error flag but leaves the text payload in
        // place.
        present(text, NdefRecord.createMime("text/plain", new byte[] {1}));

        assertArrayEquals(text.getPayload(), NfcPlugin.GetPayload());
        assertTrue(NfcPlugin.IsError());
    }

    @Test
    public void aTagWithoutNdefSetsTheErrorFlag() {
        NfcPlugin.StartScanning();
        // A tag offering only NFC-A, with no NDEF technology, leaves no payload and sets the error
        // flag.
        reader.dispatchTagDiscovered(Tag.createMockTag(ID, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0));

        assertNull(NfcPlugin.GetPayload());
        assertTrue(NfcPlugin.IsError());
    }

    @Test
    public void startScanningClearsTheLastResultsAndEndScanningLeavesReaderMode() {
        NfcPlugin.StartScanning();
        // Leaves a tag id stored and the error flag set, which the second StartScanning has to
        // clear.
        present(NdefRecord.createMime("text/plain", new byte[] {1}));
        NfcPlugin.StartScanning();

        // Calling StartScanning twice keeps the reader in reader mode.
        assertTrue(reader.isInReaderMode());
        assertNull(NfcPlugin.GetTagId());
        assertNull(NfcPlugin.GetPayload());
        assertFalse(NfcPlugin.IsError());

        NfcPlugin.EndScanning();
        assertFalse(reader.isInReaderMode());
    }
}
