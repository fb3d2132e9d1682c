/*
 * Bridges a JavaScript page to a color-measuring device driven through the Topaz library. Each
 * public method reads the current command's arguments and callback id, then starts its work on the
 * UI thread. Device calls run inside AsyncTask subclasses: doInBackground calls the shared
 * connector off the UI thread, and onPostExecute builds a JSON reply with a numeric code (0 on
 * success) plus either data or msg. Every reply is serialized, Base64-encoded and delivered by
 * loading a javascript: URL that calls the function named by the callback id. Device discovery is
 * the one flow that can answer the same callback many times.
 */
package com.alrilia.color.bridge;

import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.quasator.color.shhybird.api.ALPlugin;
import com.fendador.topaz.Topaz;
import com.fendador.topaz.TopazError;
import com.fendador.topaz.TopazResponse;
import com.fendador.topaz.model.HostInfo;
import com.fendador.topaz.model.Job;
import com.fendador.topaz.model.JobResult;
import com.fendador.topaz.model.LegacyMode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 色差仪桥梁
 * <p>
 * 结果以Base64编码的JSON字符串通过 javascript:callback_id('...') 返回给js端
 */

public class SHTopazBridge extends ALPlugin {

    /**
     * One connector, fetched when the plugin is created, is shared by every bridge method and
     * every task below. Connect, unlock and the job calls all go through this same object.
     */
    private Topaz topazConnector = Topaz.getInstance();

    /**
     * Reads an object such as {"ip": "..."} from the first argument and connects in a ConnectTask.
     * The result comes back asynchronously through the callback, so the boolean returned here says
     * nothing about the connection.
     */
    public boolean connect() {
        JSONArray array = mCommand.getArgs();
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        // With no arguments, nothing is started and the JS callback is never invoked, though the
        // method still returns true.
        if (array != null && array.length() > 0) {
            JSONObject params = array.optJSONObject(0);
            // optString yields an empty string when "ip" is absent, so the isEmpty check below
            // also covers a missing key.
            final String ip = params.optString("ip");
            if (!TextUtils.isEmpty(ip)) {
                // The AsyncTask is created and executed on the main thread, as AsyncTask requires;
                // only doInBackground leaves it.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ConnectTask(ip, callback_id).execute();
                    }
                });
            }
        }
        // True is returned whether or not a task was started, so callers learn the outcome only
        // from the callback.
        return true;
    }

    /**
     * Takes no arguments; the firmware version string arrives later in data.version.
     */
    public boolean getFirmwareVersion() {
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetFirmwareInfoTask(callback_id).execute();
            }
        });
        return true;
    }

    /**
     * Unlike connect, the key is read as a plain string at argument index 0, not as a field of a
     * JSON object.
     */
    public boolean unlock() {
        JSONArray array = mCommand.getArgs();
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        if (array != null && array.length() > 0) {
            final String key = array.optString(0);
            if (!TextUtils.isEmpty(key)) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new UnlockTask(key, callback_id).execute();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Replies at once with {"code":0}, then keeps sending "update" events while devices are found,
     * a "stop" event when discovery ends, and an error object on failure, all to the same callback
     * id.
     */
    public boolean startDeviceDiscovery() {
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier discovery is stopped first, so the callbacks registered below
                // replace those of the previous call.
                topazConnector.stopDevicesDiscovery();
                // The callback methods below run whenever the library reports; each builds and
                // sends its own reply independently of the others.
                topazConnector.startDevicesDiscovery(mContext, new Topaz.DeviceDiscoveryCallback() {
                    @Override
                    public void onDevicesListUpdated(@NonNull List<HostInfo> devicesList) {
                        try {
                            JSONArray devices = new JSONArray();
                            for (int i = 0; i < devicesList.size(); i++) {
                                JSONObject device = new JSONObject();
                                device.put("host", devicesList.get(i).getHostName());
                                device.put("address", devicesList.get(i).getIpAddress());
                                devices.put(device);
                            }
                            JSONObject update = new JSONObject();
                            update.put("action", "update");
                            update.put("update", devices);

                            JSONObject result = new JSONObject();
                            result.put("code", 0);
                            result.put("data", update);

                            // NO_WRAP keeps the encoding on one line, and the Base64 alphabet
                            // contains no quote or backslash, so the text fits inside the
                            // single-quoted JS string literal. For example, {"code":0} becomes
                            // eyJjb2RlIjowfQ==.
                            String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                            // The callback id is used as a JavaScript function name, so the page
                            // must define a global function with that exact name.
                            appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDiscoveryStopped(@NonNull List<HostInfo> list) {
                        try {
                            {
                                JSONArray devices = new JSONArray();
                                for (int i = 0; i < list.size(); i++) {
                                    JSONObject device = new JSONObject();
                                    device.put("host", list.get(i).getHostName());
                                    device.put("address", list.get(i).getIpAddress());
                                    devices.put(device);
                                }

                                JSONObject update = new JSONObject();
                                update.put("action", "stop");
                                update.put("update", devices);

                                JSONObject result = new JSONObject();
                                result.put("code", 0);
                                result.put("data", update);

                                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(@NonNull TopazError error) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("code", error.getCode());
                            result.put("msg", error.getMessage());

                            String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                            appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Sent right after discovery is started, so the first reply the page sees for this
                // id is normally a bare success with no data.
                try {
                    JSONObject result = new JSONObject();
                    result.put("code", 0);

                    String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                    appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Stops discovery and immediately answers {"code":0}; the library may also send a "stop" event
     * to the callback registered in startDeviceDiscovery.
     */
    public boolean stopDeviceDiscovery() {
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topazConnector.stopDevicesDiscovery();
                try {
                    JSONObject result = new JSONObject();
                    result.put("code", 0);

                    String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                    appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Takes no arguments; the job list is fetched in GetJobsTask.
     */
    public boolean getJobList() {
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetJobsTask(callback_id).execute();
            }
        });
        return true;
    }

    /**
     * Expects {"identifier": "..."} as the first argument; with an empty or missing identifier, no
     * task runs and no reply is sent.
     */
    public boolean getJobResult() {
        JSONArray array = mCommand.getArgs();
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        if (array != null && array.length() > 0) {
            JSONObject params = array.optJSONObject(0);
            final String identifier = params.optString("identifier");
            if (!TextUtils.isEmpty(identifier)) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GetJobResultTask(identifier, callback_id).execute();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Uses the same argument shape and the same empty-input behavior as getJobResult.
     */
    public boolean deleteJob() {
        JSONArray array = mCommand.getArgs();
        final String callback_id = mCommand.getCallbackContext().getCallbackId();
        if (array != null && array.length() > 0) {
            JSONObject params = array.optJSONObject(0);
            final String identifier = params.optString("identifier");
            if (!TextUtils.isEmpty(identifier)) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new DeleteJobTask(identifier, callback_id).execute();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Each task below holds its callback id so that onPostExecute, running later on the UI thread,
     * can reply to the call that created it. A task instance is executed once.
     */
    private class GetFirmwareInfoTask extends AsyncTask<String, Void, TopazResponse<String>> {

        private String callback_id;

        private GetFirmwareInfoTask(String callback_id) {
            this.callback_id = callback_id;
        }

        @Override
        protected TopazResponse<String> doInBackground(String... params) {
            // Runs on a worker thread; the blocking device call happens here.
            return topazConnector.getFirmwareInformation();
        }

        @Override
        protected void onPostExecute(TopazResponse<String> response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject();
                if (response.isSuccess()) {
                    result.put("code", 0);
                    JSONObject data = new JSONObject();
                    data.put("version", response.getResponse());
                    result.put("data", data);
                } else {
                    // Failure uses code 1 with the library's error message, not the library's
                    // error code.
                    result.put("code", 1);
                    result.put("msg", response.getError().getMessage());
                }
                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes one job by identifier; success replies with an empty data array.
     */
    private class DeleteJobTask extends AsyncTask<String, Void, TopazResponse<Void>> {
        private String identifier;
        private String callback_id;

        private DeleteJobTask(String identifier, String callback_id) {
            this.identifier = identifier;
            this.callback_id = callback_id;
        }

        @Override
        protected TopazResponse<Void> doInBackground(String... params) {
            // The identifier comes from the constructor; the execute varargs are not used by any
            // task here.
            return topazConnector.deleteJob(identifier);
        }

        @Override
        protected void onPostExecute(TopazResponse<Void> response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject();
                if (response.isSuccess()) {
                    result.put("code", 0);
                    // An empty array is sent so that data is always present on success.
                    result.put("data", new JSONArray());
                } else {
                    result.put("code", 1);
                    // The reason for the failure is not forwarded, only the fixed text "error".
                    result.put("msg", "error");
                }
                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one job's measurement and flattens it into nested JSON arrays, with one row per
     * angle.
     */
    private class GetJobResultTask extends AsyncTask<String, Void, TopazResponse<JobResult>> {
        private String identifier;
        private String callback_id;

        private GetJobResultTask(String identifier, String callback_id) {
            this.identifier = identifier;
            this.callback_id = callback_id;
        }

        @Override
        protected TopazResponse<JobResult> doInBackground(String... params) {
            // The second argument is passed to the library unchanged.
            return topazConnector.getJobResult(identifier, LegacyMode.MAXX);
        }

        @Override
        protected void onPostExecute(TopazResponse<JobResult> response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject();
                if (response.isSuccess()) {
                    JobResult jobResult = response.getResponse();
                    JSONObject data = new JSONObject();

                    // getTime gives milliseconds since the epoch, so JS can pass the value
                    // straight to new Date().
                    data.put("timestamp", jobResult.getTimestamp().getTime());

                    // The angle list sets the row order: spectralValues[i] and LabCh[i] below
                    // belong to angles[i].
                    JSONArray angles = new JSONArray();
                    for (int i = 0; i < jobResult.getAngles().size(); i++) {
                        angles.put(jobResult.getAngles().get(i));
                    }
                    data.put("angles", angles);


                    JSONObject sample = new JSONObject();
                    sample.put("temperature", jobResult.getResult().getTemperature());
                    sample.put("timestamp", jobResult.getResult().getTimestamp().getTime());

                    JSONArray spectralValues = new JSONArray();
                    // The row count for both spectralValues and LabCh is taken from the angle
                    // count, not from the arrays' own lengths.
                    int numberOfAngles = jobResult.getAngles().size();
                    for (int i = 0; i < numberOfAngles; i++) {
                        JSONArray o = new JSONArray();
                        // Row lengths are read per row, so each emitted row matches its source
                        // row.
                        for (int j = 0; j < jobResult.getResult().getSpectralValues()[i].length; j++) {
                            o.put(jobResult.getResult().getSpectralValues()[i][j]);
                        }
                        spectralValues.put(o);
                    }
                    sample.put("spectralValues", spectralValues);

                    // The reported spectral count comes from the first row alone; with 3 angles of
                    // 31 values, this gives numberOfAngles 3 and numberOfSpectralValues 31.
                    int numberOfSpectralValues = jobResult.getResult().getSpectralValues()[0].length;
                    sample.put("numberOfAngles", numberOfAngles);
                    sample.put("numberOfSpectralValues", numberOfSpectralValues);

                    // Each row is copied from getLabCh()[i] element by element, in the same order.
                    JSONArray LabCh = new JSONArray();
                    for (int i = 0; i < numberOfAngles; i++) {
                        JSONArray o = new JSONArray();
                        for (int j = 0; j < jobResult.getResult().getLabCh()[i].length; j++) {
                            o.put(jobResult.getResult().getLabCh()[i][j]);
                        }
                        LabCh.put(o);
                    }
                    sample.put("LabCh", LabCh);

                    data.put("sample", sample);
                    result.put("code", 0);
                    result.put("data", data);
                } else {
                    result.put("code", 1);
                    result.put("msg", "error");
                }
                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the device's jobs as objects with identifier, name, status and an RGB object.
     */
    private class GetJobsTask extends AsyncTask<String, Void, TopazResponse<List<Job>>> {
        private String callback_id;

        private GetJobsTask(String callback_id) {
            this.callback_id = callback_id;
        }

        @Override
        protected TopazResponse<List<Job>> doInBackground(String... params) {
            return topazConnector.getJobList();
        }

        @Override
        protected void onPostExecute(TopazResponse<List<Job>> response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject();
                if (response.isSuccess()) {
                    JSONArray jobs = new JSONArray();
                    // getResponse is called again on each pass; the list is read, never changed.
                    for (int i = 0; i < response.getResponse().size(); i++) {
                        Job job = response.getResponse().get(i);
                        JSONObject ob = new JSONObject();
                        ob.put("identifier", job.getIdentifier());
                        ob.put("name", job.getName());
                        // the status value packs the status and the RGB color into its bytes; only
                        // the low 32 bits of the long are used
                        int status = (int) job.getStatus();
                        // Color.blue takes the lowest byte. For status 0x0A141E02 the byte status
                        // is 2; the next bytes give R = 0x1E (30), G = 0x14 (20) and B = 0x0A
                        // (10).
                        ob.put("status", Color.blue(status));
                        JSONObject rgb = new JSONObject();
                        // Color.green reads bits 8 to 15, Color.red bits 16 to 23 and Color.alpha
                        // bits 24 to 31, which here fill R, G and B in that order.
                        rgb.put("R", Color.green(status));
                        rgb.put("G", Color.red(status));
                        rgb.put("B", Color.alpha(status));
                        ob.put("RGB", rgb);
                        jobs.put(ob);
                    }
                    result.put("code", 0);
                    result.put("data", jobs);
                } else {
                    result.put("code", 1);
                    result.put("msg", response.getError().getMessage());
                }
                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the key to the device; the reply carries only a code, plus msg on failure.
     */
    private class UnlockTask extends AsyncTask<String, Void, TopazResponse<Void>> {
        private String key;
        private String callback_id;

        private UnlockTask(String key, String callback_id) {
            this.key = key;
            this.callback_id = callback_id;
        }

        @Override
        protected TopazResponse<Void> doInBackground(String... params) {
            // The key is passed unchanged, exactly as it came from the first JS argument.
            return topazConnector.unlock(key);
        }

        @Override
        protected void onPostExecute(TopazResponse<Void> response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject();
                if (response.isSuccess()) {
                    result.put("code", 0);
                } else {
                    // Here the library's error code is forwarded, so the page can tell failure
                    // kinds apart, unlike connect and deleteJob.
                    result.put("code", response.getError().getCode());
                    result.put("msg", response.getError().getMessage());
                }
                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects the shared connector to the given IP; the other device calls go through the same
     * connector afterwards.
     */
    private class ConnectTask extends AsyncTask<String, Void, TopazResponse<Void>> {
        private String ipAddress;
        private String callback_id;

        private ConnectTask(String ipAddress, String callback_id) {
            this.ipAddress = ipAddress;
            this.callback_id = callback_id;
        }

        @Override
        protected TopazResponse<Void> doInBackground(String... params) {
            // Runs on a worker thread, so a slow or unreachable host does not block the UI.
            return topazConnector.connect(ipAddress);
        }

        @Override
        protected void onPostExecute(TopazResponse<Void> response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject();
                if (response.isSuccess()) {
                    result.put("code", 0);
                } else {
                    // Any connection failure is reduced to code 1 with the fixed message "error".
                    result.put("code", 1);
                    result.put("msg", "error");
                }
                String str_result = Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
                appView.loadUrl("javascript:" + callback_id + "('" + str_result + "');");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
