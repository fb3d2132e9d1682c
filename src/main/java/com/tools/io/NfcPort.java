/*
 * Reads and writes a single NDEF text record on an NFC tag delivered in an Android Intent. Writing
 * builds one text record and writes it to the tag in the intent's EXTRA_TAG. Reading parses the
 * first record of the first NDEF message carried in the intent, and readtext re-parses on every
 * call. Failures mostly come back as false or an empty string, and close drops the intent so later
 * reads and writes do nothing.
 */
package com.tools.io;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class NfcPort {
	private String TAG = NfcPort.class.getSimpleName();
    private Intent intent;

    private String textRecord;

    public NfcPort(Intent intent) {
    	this.intent = intent;
    }

	public boolean writetext(String text) {
		if (text != null && intent != null) {
			Tag tagFromIntent = intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			NdefMessage message = new NdefMessage(
					new NdefRecord[] { createTextRecord(text) });

			return writeTag(message, tagFromIntent);
		}
		return false;
	}
	
	public String readtext()
	{
        if (intent == null) return "";
		if (readNfcTag(intent)) {
			return textRecord;
		} else
			return "";
	}
	
    /**
     * Any exception, including the NullPointerException when Ndef.get returns null for a tag
     * without NDEF support, becomes false. The finally block closes the connection whether or not
     * the write succeeded.
     */
    private boolean writeTag(NdefMessage message, Tag tag) {
        Ndef ndef = null;
        try {
            ndef = Ndef.get(tag);
            ndef.connect();

            ndef.writeNdefMessage(message);
            
            return true;
        } catch (Exception e) {
               return false;
        } finally {
            try {
                if (ndef != null) {
                    ndef.close();
                }
            } catch (Exception ignore) {
            }
        }
    }
 
    

    /**
     * The payload is a status byte, then the language code, then the text. The status byte's high
     * bit is 0, meaning UTF-8, and its low bits hold the language code length. With Locale.CHINA
     * the code is "zh", so writing "hi" gives status 2 and a 5-byte payload.
     */
    private NdefRecord createTextRecord(String text) {
        final byte[] langBytes = Locale.CHINA.getLanguage().getBytes(Charset.forName("US-ASCII"));
        final byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
        final int utfBit = 0;
        final char status = (char) (utfBit + langBytes.length);
        final byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }
    

	/**
	 * Only ACTION_NDEF_DISCOVERED intents are read, and an empty message array throws inside the
	 * try and yields false. If the first record is not a well-known text record, parseTextRecord
	 * returns null; that null is stored and true is still returned.
	 */
	public boolean readNfcTag(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMsgs != null) {
            	NdefMessage[] msgs;
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
                if (msgs != null)
                {
                	try {
	                    textRecord = parseTextRecord(msgs[0].getRecords()[0]);
	                    return true;
					} catch (Exception e) {
						return false;
					}
                }
            }
        }
        return false;
    }
    
    
    /**
     * Reverses createTextRecord: the 0200 bit of the status byte picks UTF-16 over UTF-8, and its
     * 0077 bits give the language code length. For payload [2,'z','h','h','i'], reading starts at
     * offset 3 for 2 bytes and gives "hi". A payload too short for these reads ends in
     * IllegalArgumentException.
     */
    public static String parseTextRecord(NdefRecord record) {
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN) return null;
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) return null;
        try {
            byte[] payload = record.getPayload();
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : 
                "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength, 
                    "US-ASCII");
            String text = new String(payload, languageCodeLength + 1, 
                    payload.length - languageCodeLength - 1, textEncoding);
            return text;
        } catch (Exception e) {
           throw new IllegalArgumentException();
        }
    }

    public void close() {
        intent = null;
    }
}
