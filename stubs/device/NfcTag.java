// Stand-in for a physical NFC tag held to the phone's reader, which Robolectric has no model of.
// It carries an id and one NDEF message, and answers the NFC service's reads of that message.
package device;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class NfcTag extends INfcTag.Default {
    private final NdefMessage message;
    private final Tag tag;

    public NfcTag(byte[] id, NdefMessage message) {
        this.message = message;
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, message.getByteArrayLength());
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tag = new Tag(id, new int[] {TagTechnology.NFC_A, TagTechnology.NDEF},
                new Bundle[] {new Bundle(), ndef}, 1, 0, this);
        // Robolectric's connect() only marks the technology object as connected, so the tag
        // takes the NDEF connection a real reader would open.
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }

    /** What the reader hands to the app when the tag comes into range. */
    public Tag getTag() {
        return tag;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isNdef(int handle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return message;
    }
}
