/*
 * Immutable pair of a host name and an IP address string, both marked non-null. No parsing or
 * validation of the address happens here.
 */
package com.fendador.topaz.model;

import android.support.annotation.NonNull;

/**
 * Container for host information.
 */
public class HostInfo {
    @NonNull private final String hostName;
    @NonNull private final String ipAddress;

    public HostInfo(@NonNull String hostName, @NonNull String ipAddress) {
        this.hostName = hostName;
        this.ipAddress = ipAddress;
    }

    @NonNull
    public String getHostName() {
        return hostName;
    }

    @NonNull
    public String getIpAddress() {
        return ipAddress;
    }
}
