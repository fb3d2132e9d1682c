package com.fendador.topaz.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Collection of useful methods for performing network tasks.
 */
public final class NetUtils {

    /**
     * Tries to convert given string into IPv4 address. If argument is IPv4 already it returns the
     * same value, if it is DNS name it tries to resolve it, otherwise it returns null.
     *
     * @param hostOrAddress Hostname or IP v4 address
     * @return Human-readable IP v4 address or null
     */
    public static String resolveAddress(String hostOrAddress) {
        Process process = null;
        try {
            // ping would read a leading "-" as an option, so such input returns null without
            // running it.
            if (hostOrAddress == null || hostOrAddress.trim().isEmpty() || hostOrAddress.startsWith("-")) {
                return null;
            }
            // This sends one echo request with a two-second deadline. The exit value is 0 only
            // when a reply arrived, so a name that resolves but does not answer gives null.
            process = exec(new String[]{"ping", "-c", "1", "-w", "2", hostOrAddress});
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int exitValue = process.waitFor();
            if (exitValue == 0) {
                String address = input.readLine();
                // Output without parentheses makes substring throw, and the catch below turns that
                // into null.
                if (address != null) {
                    // The first line of ping output holds the resolved address in parentheses
                    return address.substring(address.indexOf("(") + 1, address.indexOf(")"));
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static Process exec(String cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    private static Process exec(String[] cmdArray) throws IOException {
        return Runtime.getRuntime().exec(cmdArray);
    }

    /**
     * An interrupt only ends the sleep early and is not passed on.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
