/*
 * Declares the public API for a measuring device: a process-wide singleton from getInstance, plus
 * connection control, clock, shutter, job storage, reports and logs, unlocking and network
 * discovery. Each device operation is declared to return a non-null TopazResponse, and callers
 * read success, value or TopazError from it. Operations with nothing to return use
 * TopazResponse<Void>, whose value is null even on success. Discovery reports through a
 * DeviceDiscoveryCallback: startDevicesDiscovery takes it with a Context, and stopDevicesDiscovery
 * ends the run.
 */
package com.fendador.topaz;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fendador.topaz.device.TopazDeviceImpl;
import com.fendador.topaz.model.DeviceInfo;
import com.fendador.topaz.model.HostInfo;
import com.fendador.topaz.model.Job;
import com.fendador.topaz.model.JobResult;
import com.fendador.topaz.model.LegacyMode;

import java.util.Date;
import java.util.List;

public abstract class Topaz {

    /**
     * Receives discovery results, where each list argument is declared non-null; failures arrive
     * through onError as a TopazError, since discovery returns no response object.
     */
    public interface DeviceDiscoveryCallback {
        void onDevicesListUpdated(@NonNull List<HostInfo> devices);
        void onDiscoveryStopped(@NonNull List<HostInfo> devices);
        void onError(@NonNull TopazError topazError);
    }

    /**
     * Lazily creates the single TopazDeviceImpl. It is synchronized on the class so two threads
     * making the first call cannot create two instances, and every later call returns the same
     * object.
     */
    public static synchronized Topaz getInstance() {
        if (instance == null) {
            instance = new TopazDeviceImpl();
        }
        return instance;
    }

    private static Topaz instance;


    @NonNull
    public abstract String getVersion();

    public abstract boolean isConnected();

    @NonNull
    public abstract TopazResponse<Void> connect(@NonNull String networkId);

    @NonNull
    public abstract TopazResponse<Void> disconnect();


    @NonNull
    public abstract TopazResponse<Date> getTime();

    @NonNull
    public abstract TopazResponse<Void> setTime(@NonNull Date date);

    @NonNull
    public abstract TopazResponse<Integer> openShutter();

    @NonNull
    public abstract TopazResponse<Integer> closeShutter();

    @NonNull
    public abstract TopazResponse<JobResult> getJobResult(@NonNull String jobId, @NonNull LegacyMode legacyMode);

    @NonNull
    public abstract TopazResponse<DeviceInfo> getDeviceInformation();

    @NonNull
    public abstract TopazResponse<String> getSelftestReport();

    @NonNull
    public abstract TopazResponse<String> getFirmwareInformation();

    @NonNull
    public abstract TopazResponse<String> getDeviceLog();


    @NonNull
    public abstract TopazResponse<Void> unlock(@NonNull String key);


    @NonNull
    public abstract TopazResponse<Void> checkConnection(int timeoutInSeconds);


    @NonNull
    public abstract TopazResponse<List<Job>> getJobList();

    @NonNull
    public abstract TopazResponse<Void> deleteJob(String jobIdentifier);

    @NonNull
    public abstract TopazResponse<Void> addJob(@NonNull String jobIdentifier, @NonNull String jobName, int measurementsNumber);


    public abstract void startDevicesDiscovery(@NonNull Context context, @NonNull DeviceDiscoveryCallback callback);
    public abstract void stopDevicesDiscovery();
}
