/*
 * Checks three edges of the byte coding: a length prefix that runs past the data, a flag above bit
 * 31 of a long, and text that ISO-8859-1 cannot hold.
 */
package com.fendador.topaz.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendador.topaz.device.TopazException;

import org.junit.Test;

public class ByteCodingTest {

    @Test
    public void truncatedReplyIsRejected() {
        ByteReader reader = new ByteReader();
        // The four-byte length prefix asks for more bytes than the two that follow. readString
        // must throw 8195 rather than return a short string.
        reader.reset(new byte[]{5, 0, 0, 0, 'a', 'b'});
        try {
            reader.readString();
            throw new AssertionError("truncated string read");
        } catch (TopazException ex) {
            assertEquals(8195, ex.getCode());
        }
    }

    @Test
    public void flagsAboveBit31AreReadFromTheirOwnBit() {
        assertTrue(BitUtils.isBitSet(1L << 40, 40));
        assertFalse(BitUtils.isBitSet(1L << 8, 40));
    }

    @Test
    public void textOutsideLatin1IsNotSent() {
        ByteWriter writer = new ByteWriter();
        writer.reset();
        try {
            writer.writeString("色差");
            throw new AssertionError("non-Latin-1 text written");
        } catch (TopazException ex) {
            assertEquals(8207, ex.getCode());
        }
    }
}
