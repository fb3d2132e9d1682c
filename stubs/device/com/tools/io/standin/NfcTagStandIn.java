/*
 * Stand-in for an NFC tag, which can't be had here. It is a Robolectric shadow of Ndef whose
 * writeNdefMessage keeps the written message on the tag, in the tag's NDEF tech extras
 * (Ndef.EXTRA_NDEF_MSG), so that a later Ndef.get(tag).getCachedNdefMessage() reads it back as
 * from a real tag. connect() is its parent's shadow. It is compiled into the tests only, and is not
 * part of the app.
 */
package com.tools.io.standin;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class NfcTagStandIn extends ShadowBasicTagTechnology {

    @RealObject
    private Ndef ndef;

    /**
     * Unlike Android, which throws if connect() was not called first, this stub always writes.
     */
    @Implementation
    protected void writeNdefMessage(NdefMessage message) {
        ndef.getTag().getTechExtras(TagTechnology.NDEF).putParcelable(Ndef.EXTRA_NDEF_MSG, message);
    }
}
