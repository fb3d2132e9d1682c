/*
 * Finds devices on the local network through Android's DNS-SD service discovery and reports them
 * to a DeviceDiscoveryCallback. startDiscovery installs a listener that resolves each found or
 * lost service whose name contains "Topaz". Each resolved result adds or removes a HostInfo in a
 * list keyed by IP address, under the instance lock, and every change posts a copy to the callback
 * on the main thread. Discovery ends after 60 seconds or on stopDiscovery; the stop event delivers
 * the final list once and clears the callback, which ends all further reports.
 */
package com.fendador.topaz.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.fendador.topaz.Topaz;
import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.device.DefaultTopazError;
import com.fendador.topaz.model.HostInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NsdDiscovery {

    private static final int DISCOVERY_TIMEOUT = 60000;

    private NsdManager nsdManager;
    private Topaz.DeviceDiscoveryCallback callback;
    private NsdManager.DiscoveryListener discoveryListener;
    private Handler handler;
    private List<HostInfo> devices = new ArrayList<>();

    public NsdDiscovery(Context context, Topaz.DeviceDiscoveryCallback callback) {
        this.callback = callback;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        handler = new Handler(Looper.getMainLooper());
    }

    public void startDiscovery() {
        initDiscoveryListener();
        // The listener must exist before this call. The delayed stop is posted to the main-looper
        // handler and is cancelled in onDiscoveryStopped.
        nsdManager.discoverServices("_zentrios._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDiscovery();
            }
        }, DISCOVERY_TIMEOUT);
    }

    private void initDiscoveryListener() {

        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String s) {

            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                if (service.getServiceName().contains("Topaz")) {
                    nsdManager.resolveService(service, createResolveListener(true));
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                if (service.getServiceName().contains("Topaz")) {
                    // A lost service is also resolved, because its address is needed to find the
                    // entry to remove.
                    nsdManager.resolveService(service, createResolveListener(false));
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                // Drops the pending timeout so it cannot call stopDiscovery once discovery has
                // already ended.
                handler.removeCallbacksAndMessages(null);
                final List<HostInfo> found;
                synchronized (NsdDiscovery.this) {
                    found = new ArrayList<>(devices);
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDiscoveryStopped(Collections.unmodifiableList(found));
                            // Cleared so that later resolve results and repeated stop calls no
                            // longer reach the caller.
                            callback = null;
                        }
                    }
                });
            }

            @Override
            public void onStartDiscoveryFailed(String s, int errorCode) {
                if (callback != null) {
                    callback.onError(new DefaultTopazError(TopazErrorCode.START_DEVICE_DISCOVERY_FAILED, "Start devices discovery failed with error code " + errorCode));
                    // Clearing the callback also makes stopDiscovery skip stopping a discovery
                    // that never started.
                    callback = null;
                }
            }

            @Override
            public void onStopDiscoveryFailed(String s, int errorCode) {
                // NsdManager has already dropped the listener, so there is nothing left to stop
                callback = null;
            }
        };
    }

    private NsdManager.ResolveListener createResolveListener(final boolean addHost) {

        return new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Another resolve is still running; try again
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // Other error codes drop this service without any report.
                    nsdManager.resolveService(serviceInfo, createResolveListener(addHost));
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                handleResolved(serviceInfo, addHost);
            }
        };
    }

    /**
     * Synchronized on the instance, the same lock that stopDiscovery and the snapshot in
     * onDiscoveryStopped use, so list changes do not overlap.
     */
    private synchronized void handleResolved(NsdServiceInfo serviceInfo, boolean addHost) {
        if (addHost) {
            addHost(serviceInfo);
        } else {
            removeHost(serviceInfo);
        }
    }

    private void addHost(NsdServiceInfo serviceInfo) {
        InetAddress info = serviceInfo.getHost();
        HostInfo host = new HostInfo(info.getHostName(), info.getHostAddress());
        boolean contains = false;
        // Hosts are matched by IP address only; a second resolve of the same address keeps the
        // first entry and sends no update.
        for (HostInfo h : devices) {
            if (h.getIpAddress().equals(host.getIpAddress())) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            devices.add(host);
            notifyDevicesUpdated();
        }
    }

    private void notifyDevicesUpdated() {
        // A copy taken under the lock, so the main thread never reads the list while a resolve
        // changes it
        final List<HostInfo> found = new ArrayList<>(devices);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDevicesListUpdated(Collections.unmodifiableList(found));
                }
            }
        });
    }

    private void removeHost(NsdServiceInfo serviceInfo) {
        InetAddress info = serviceInfo.getHost();
        info.getHostName();
        String hostAddress = info.getHostAddress();
        for (HostInfo h : devices) {
            if (h.getIpAddress().equals(hostAddress)) {
                devices.remove(h);
                notifyDevicesUpdated();
                // Leaving the loop right after the removal keeps the iterator from being used on
                // the changed list.
                break;
            }
        }
    }

    private void runOnMainThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public synchronized void stopDiscovery() {
        // A null callback means discovery has already stopped or failed to start, so no stop
        // request is sent.
        if (callback != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }
}
