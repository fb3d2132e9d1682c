/*
 * Runs NfcPort under Robolectric on NDEF intents built in the test. It must read UTF-8 and UTF-16
 * text records, give null or an empty string for other records, other intents and closed ports,
 * and write text to a shadowed tag.
 */
package com.tools.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import com.tools.io.standin.NfcTagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NfcPortTest {

    private static Intent discovered(NdefRecord record) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(record)});
    }

    /**
     * Builds an NDEF Text payload by hand, so tests can choose the status byte. In that byte, bit
     * 7 selects UTF-16 and the low six bits give the language code length; the code "en" and the
     * raw text follow.
     */
    private static NdefRecord textRecord(byte status, byte[] text) {
        byte[] payload = new byte[3 + text.length];
        payload[0] = status;
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(text, 0, payload, 3, text.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    @Test
    public void readsTheTextOfUtf8AndUtf16Records() {
        assertEquals("颜色 ok", new NfcPort(discovered(NdefRecord.createTextRecord("zh", "颜色 ok"))).readtext());
        // 0x82 means UTF-16 with a 2-byte language code; Java's UTF_16 encoder puts a big-endian
        // byte order mark before the text.
        assertEquals("颜色", new NfcPort(discovered(textRecord((byte) 0x82, "颜色".getBytes(StandardCharsets.UTF_16)))).readtext());
    }

    @Test
    public void otherIntentsRecordsAndClosedPortsGiveNothing() {
        assertNull(new NfcPort(discovered(NdefRecord.createUri("http://localhost/"))).readtext());
        Intent tech = discovered(NdefRecord.createTextRecord("en", "x")).setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        // A text record under TECH_DISCOVERED must read as the empty string, unlike the URI record
        // above, which gives null.
        assertEquals("", new NfcPort(tech).readtext());

        NfcPort port = new NfcPort(discovered(NdefRecord.createTextRecord("en", "x")));
        // This port got only messages and no tag extra, so the write must fail.
        assertFalse(port.writetext("y"));
        port.close();
        assertEquals("", port.readtext());
        assertFalse(port.writetext("y"));
    }

    @Test
    @Config(shadows = NfcTagStandIn.class)
    public void writtenTextIsReadBackFromTheTag() {
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{new Bundle()}, 0L);
        assertTrue(new NfcPort(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).writetext("Farbe 43"));

        NdefMessage written = Ndef.get(tag).getCachedNdefMessage();
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{written});
        assertEquals("Farbe 43", new NfcPort(discovered).readtext());
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedTextPayloadIsRejected() {
        // Status 5 claims a 5-byte language code, but the payload has only two bytes after the
        // status.
        NfcPort.parseTextRecord(textRecord((byte) 5, new byte[0]));
    }
}
