package com.fendador.topaz.io;

import com.fendador.topaz.device.TopazException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hash utilities.
 */
public final class Md5Utils {

    /**
     * Produces 16-bytes checksum.
     * @param data
     * @return checksum
     * @throws TopazException
     */
    public static byte[] digest(byte[] data) throws TopazException {
        try {
            // The MD5 result is always 16 bytes.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException ex) {
            // The exception is wrapped as error 8257 with its cause kept.
            throw new TopazException(8257, ex.getMessage(), ex);
        }
    }
}
