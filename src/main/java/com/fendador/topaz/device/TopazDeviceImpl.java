/*
 * Talks to a device over a socket using a binary request-and-reply protocol, and returns each
 * outcome as a TopazResponse instead of throwing. Every device call follows the same order:
 * beginCommand builds the request, exchange sends it and stores the reply, and verifyResponse
 * checks the reply before the payload is read from responseParser. These steps share one writer,
 * one reply buffer and one parser, so the public calls are synchronized on the instance. Angle
 * labels and reference data are fetched on first need and cached until the next connect. Job
 * results pass through corrections, averaging, per-angle samples and dithering, and text files are
 * read in chunks between two file-control commands.
 */
package com.fendador.topaz.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fendador.topaz.Topaz;
import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.TopazResponse;
import com.fendador.topaz.calibration.tables.ColorCorrector;
import com.fendador.topaz.calibration.tables.Dither;
import com.fendador.topaz.calibration.tables.ReadingProcessor;
import com.fendador.topaz.calibration.tables.SpectrumAverager;
import com.fendador.topaz.discovery.NsdDiscovery;
import com.fendador.topaz.io.ByteReader;
import com.fendador.topaz.io.ByteWriter;
import com.fendador.topaz.io.KeyCodec;
import com.fendador.topaz.io.Md5Utils;
import com.fendador.topaz.io.ArrayUtils;
import com.fendador.topaz.measurement.MeasurementData;
import com.fendador.topaz.model.DeviceInfo;
import com.fendador.topaz.model.Job;
import com.fendador.topaz.model.JobResult;
import com.fendador.topaz.model.LegacyMode;
import com.fendador.topaz.model.Sample;
import com.fendador.topaz.net.NetUtils;
import com.fendador.topaz.net.SocketClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A TopazException is turned into a response carrying its own code through ofException. Any other
 * Throwable becomes UNKNOWN_ERROR, or code 8202 on the unlock and challenge paths, so no public
 * device call lets an exception escape.
 */
public class TopazDeviceImpl extends Topaz {

    /**
     * The one socket that every exchange uses. It is replaced only through connect and closed by
     * disconnect or by a failed checkConnection.
     */
    private SocketClient link = new SocketClient();

    /**
     * Holds the request being built. beginCommand resets it, so it only ever holds the command
     * currently being sent.
     */
    private ByteWriter commandWriter = new ByteWriter();
    /**
     * It is reset onto each new reply by verifyResponse. Payload reads are only valid after that
     * call and before the next exchange.
     */
    private ByteReader responseParser = new ByteReader();
    /**
     * Holds the raw bytes of the last reply. It is overwritten by every exchange.
     */
    private byte[] responseBuffer;

    /**
     * Static, so all instances share it and draw from one running count. Because it is a short,
     * the value wraps from 32767 to -32768.
     */
    private static short sequenceCounter;

    /**
     * A null value means the labels have not been loaded yet. loadCalibration fills this field and
     * connect clears it. Its size gives the angle count used in averaging and dithering.
     */
    private List<String> angles;
    /**
     * A null value means the reference data is not loaded. It is filled and cleared together with
     * angles and is passed to ReadingProcessor.
     */
    private float[] referenceData;

    /**
     * Holds the most recent discovery started by startDevicesDiscovery. It stays null until that
     * method is first called.
     */
    @Nullable
    private NsdDiscovery discovery;

    @Override
    @NonNull
    public synchronized TopazResponse<Void> connect(@NonNull String address) {
        try {
            // Closes an open link first and waits 500 before reconnecting, so connecting again to
            // a new address replaces the old link.
            if (link.isConnected()) {
                link.disconnect();
                NetUtils.sleep(500);
            }
            link.connect(address, 5000);
            // Waits after the connect returns and before any command can be sent on the new link.
            NetUtils.sleep(1000);
            // Clears the calibration cache so the next job-result or device-info call fetches the
            // labels and reference data from the device now connected, rather than reusing the
            // previous device's data.
            angles = null;
            referenceData = null;
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Void> unlock(@NonNull String unlockKey) {
        try {
            // The length is checked before KeyCodec.decode runs and before any traffic is sent. A
            // key of the wrong length fails with code 8200 and the device is never contacted.
            if (unlockKey.length() != 16) {
                return TopazResponseImpl.ofErrorMessage(8200, "Unlock key should have 16 characters");
            }
            byte[] unlockCode = KeyCodec.decode(unlockKey);
            // Unlocking takes two round trips: first a 16-byte challenge is fetched, then its MD5
            // digest with the decoded key appended is sent back under the second command.
            TopazResponse<byte[]> challengeResponse = requestChallenge();
            if (!challengeResponse.isSuccess()) {
                return TopazResponseImpl.ofError(challengeResponse.getError());
            }
            // The challenge bytes come first and the decoded key follows. The digest covers both
            // in that order, and only the digest is sent, never the key itself.
            byte[] challenge = Md5Utils.digest(ArrayUtils.concat(challengeResponse.getResponse(), unlockCode));
            beginCommand(30787);
            commandWriter.writeBytes(challenge);
            exchangeDefault();
            verifyResponse(30787);
            // Only a first payload byte equal to 1 counts as unlocked. Any other value gives error
            // code 8256 even though the reply status was OK.
            if (responseParser.readByte() == 1) {
                return TopazResponseImpl.empty();
            } else {
                return TopazResponseImpl.ofErrorCode(8256);
            }
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(8202, throwable);
        }
    }

    @NonNull
    private synchronized TopazResponse<byte[]> requestChallenge() {
        try {
            beginCommand(30786);
            exchangeDefault();
            verifyResponse(30786);
            // Reads exactly 16 bytes after the status word. These are the bytes unlock
            // concatenates with the key.
            return TopazResponseImpl.ofValue(responseParser.readBytes(16));
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(8202, throwable);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return link.isConnected();
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Void> disconnect() {
        // Calling disconnect when already disconnected does nothing and still succeeds. The cached
        // calibration is kept; only connect clears it.
        if (link.isConnected()) {
            link.disconnect();
        }
        return TopazResponseImpl.empty();
    }

    @Override
    @NonNull
    public synchronized TopazResponse<String> getFirmwareInformation() {
        try {
            beginCommand(30465);
            exchangeDefault();
            verifyResponse(30465);
            // The whole payload is a single string, read by ByteReader.readString.
            return TopazResponseImpl.ofValue(responseParser.readString());
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @NonNull
    private synchronized TopazResponse<Integer> getJobCount() {
        try {
            beginCommand(30576);
            exchangeDefault();
            // Status UNKNOWN_CMD is handled here instead of being returned as a failure. Every
            // other failing status is rethrown to the outer handler.
            try {
                verifyResponse(30576);
            } catch (TopazException ex) {
                // With this status the count is not given; take the size of one job page instead
                if (ex.getCode() == TopazErrorCode.UNKNOWN_CMD) {
                    TopazResponse<List<Job>> response = readJobPage();
                    if (!response.isSuccess()) {
                        return TopazResponseImpl.ofError(response.getError());
                    }
                    return TopazResponseImpl.ofValue(response.getResponse().size());
                }
                throw ex;
            }
            // The first short of the payload is the job count. It is widened to int with sign
            // extension, so a negative short gives a negative count, and getJobList then requests
            // no pages.
            short jobCount = responseParser.readShort();
            // A second short follows the count. It is read only to consume it and its value is
            // discarded.
            responseParser.readShort();
            return TopazResponseImpl.ofValue((int) jobCount);
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @NonNull
    private synchronized TopazResponse<List<Job>> readJobPage() {
        try {
            beginCommand(30560);
            exchangeDefault();
            verifyResponse(30560);
            // One request returns one page, decoded by ByteReader.readJobList. Both getJobList and
            // the fallback path in getJobCount call this method.
            return TopazResponseImpl.ofValue(responseParser.readJobList());
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<List<Job>> getJobList() {
        try {
            TopazResponse<Integer> countResponse = getJobCount();
            if (!countResponse.isSuccess()) {
                return TopazResponseImpl.ofError(countResponse.getError());
            }
            int jobCount = countResponse.getResponse();
            List<Job> jobs = new ArrayList<>();
            // Pages are requested until at least jobCount jobs have arrived, or until a page comes
            // back empty, which ends the list. The last page can push the list past the count, and
            // nothing trims it. A count of 0 or less sends no page request.
            while (jobs.size() < jobCount) {
                TopazResponse<List<Job>> pageResponse = readJobPage();
                if (!pageResponse.isSuccess()) {
                    return TopazResponseImpl.ofError(pageResponse.getError());
                }
                if (pageResponse.getResponse().isEmpty()) {
                    break;
                }
                jobs.addAll(pageResponse.getResponse());
            }
            return TopazResponseImpl.ofValue(jobs);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Void> addJob(@NonNull String identifier, @NonNull String name, int measurementsNumber) {
        try {
            // The identifier, name and measurement count are all validated before any bytes are
            // written. A rejected job sends no command.
            if (identifier.length() > Job.MAX_IDENTIFIER_LENGTH) {
                return TopazResponseImpl.ofErrorMessage(TopazErrorCode.INVALID_JOB_IDENTIFIER_LENGTH, "Identifier should have maximum 20 characters");
            }
            if (name.length() > Job.MAX_NAME_LENGTH) {
                return TopazResponseImpl.ofErrorMessage(TopazErrorCode.INVALID_JOB_NAME_LENGTH, "Name should have maximum 40 characters");
            }
            if (measurementsNumber < Job.MIN_MEASUREMENTS_NUMBER || measurementsNumber > Job.MAX_MEASUREMENTS_NUMBER) {
                return TopazResponseImpl.ofErrorMessage(TopazErrorCode.INVALID_MEASUREMENTS_NUMBER, "Measurements number should be >= 1 and <= 255");
            }
            beginCommand(30561);
            commandWriter.writeString(identifier);
            commandWriter.writeString(name);
            // The int is narrowed to one byte. Values up to 255 pass the range check, so for
            // example 200 is sent as the byte 0xC8, which reads as -56 in Java.
            commandWriter.writeByte((byte) measurementsNumber);
            exchangeDefault();
            verifyResponse(30561);
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Void> deleteJob(String identifier) {
        try {
            // Unlike addJob, this call does no local length check. The identifier is sent as given
            // and the device's status decides the outcome.
            beginCommand(30562);
            commandWriter.writeString(identifier);
            exchangeDefault();
            verifyResponse(30562);
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<JobResult> getJobResult(@NonNull String identifier, @NonNull LegacyMode legacyMode) {
        try {
            if (identifier.length() > Job.MAX_IDENTIFIER_LENGTH) {
                return TopazResponseImpl.ofErrorMessage(TopazErrorCode.INVALID_JOB_IDENTIFIER_LENGTH, "Identifier should have maximum 20 characters");
            }
            // The calibration must be loaded before the request, because applyCorrections,
            // SpectrumAverager and processSpectra below all read angles, and ReadingProcessor
            // reads referenceData.
            TopazResponse<Void> loadResponse = loadCalibration();
            if (!loadResponse.isSuccess()) {
                return TopazResponseImpl.ofError(loadResponse.getError());
            }
            beginCommand(30566);
            commandWriter.writeString(identifier);
            exchangeDefault();
            verifyResponse(30566);
            Job job = responseParser.readJob();
            // When the job has no data, the date and measurements are not read and the call
            // returns JOB_DATA_NOT_AVAILABLE.
            if (!job.hasDataAvailable()) {
                return TopazResponseImpl.ofErrorCode(TopazErrorCode.JOB_DATA_NOT_AVAILABLE);
            }
            // The date and the measurements follow the job record in this order within the same
            // reply, so they must be read in this sequence.
            Date measurementsDate = responseParser.readDate();
            List<MeasurementData> measurements = responseParser.readMeasurements();
            // Corrections change the measurement list in place before averaging and before the
            // samples are built. Moving this call would leave both the average and the per-angle
            // samples uncorrected.
            applyCorrections(measurements, angles, legacyMode);
            Sample averageSample = new SpectrumAverager().compute(measurements, angles.size());
            // Builds one Sample per measurement in list order, so each per-angle sample lines up
            // with the angle label at the same index.
            List<Sample> angleSamples = toSamples(measurements);
            // Dithering runs last, after the average is computed, so the average comes from the
            // undithered spectra.
            processSpectra(averageSample, angleSamples);
            JobResult jobResult = new JobResult(job, measurementsDate, averageSample, angleSamples, angles);
            return TopazResponseImpl.ofValue(jobResult);
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    /**
     * Uses the angles field and not a parameter, so it requires loadCalibration to have succeeded
     * first. Every sample, including the average, is dithered in place with the same angle count.
     */
    private void processSpectra(Sample averageSample, List<Sample> angleSamples) {
        Dither dither = new Dither();
        dither.dither(averageSample.getSpectralValues(), angles.size());
        for (Sample sample : angleSamples) {
            dither.dither(sample.getSpectralValues(), angles.size());
        }
    }

    @NonNull
    private TopazResponse<Void> loadCalibration() {
        if (angles == null) {
            TopazResponse<List<String>> anglesResponse = readAngleLabels();
            if (!anglesResponse.isSuccess()) {
                return TopazResponseImpl.ofError(anglesResponse.getError());
            }
            this.angles = anglesResponse.getResponse();
        }
        if (referenceData == null) {
            TopazResponse<float[]> referenceDataResponse = readReferenceData();
            if (!referenceDataResponse.isSuccess()) {
                return TopazResponseImpl.ofError(referenceDataResponse.getError());
            }
            this.referenceData = referenceDataResponse.getResponse();
        }
        return TopazResponseImpl.empty();
    }

    @NonNull
    private synchronized TopazResponse<List<String>> readAngleLabels() {
        try {
            beginCommand(30546);
            exchangeDefault();
            verifyResponse(30546);
            List<String> labels = responseParser.readStringList();
            List<String> trimmedAngles = new ArrayList<>();
            for (String label : labels) {
                // Removes leading and trailing whitespace from each label, so the cached labels
                // and the labels handed out in DeviceInfo and JobResult carry no padding from the
                // device.
                trimmedAngles.add(label.trim());
            }
            return TopazResponseImpl.ofValue(trimmedAngles);
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @NonNull
    private synchronized TopazResponse<float[]> readReferenceData() {
        try {
            beginCommand(30567);
            exchangeDefault();
            verifyResponse(30567);
            // The whole payload is read as one float array by ByteReader.readFloatArray and cached
            // by loadCalibration as referenceData.
            return TopazResponseImpl.ofValue(responseParser.readFloatArray());
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    private void applyCorrections(@NonNull List<MeasurementData> measurements, @NonNull List<String> angleLabels, @NonNull LegacyMode legacyMode) throws TopazException {
        // ColorCorrector runs before ReadingProcessor, and both work on the same list, so the
        // second step sees the first step's output.
        new ColorCorrector().correct(measurements, angleLabels);
        new ReadingProcessor().processMeasurements(legacyMode, measurements, angleLabels, referenceData);
    }

    @NonNull
    private List<Sample> toSamples(@NonNull List<MeasurementData> measurements) {
        List<Sample> samples = new ArrayList<>();
        for (int angleIndex = 0; angleIndex < measurements.size(); ++angleIndex) {
            MeasurementData measurementData = measurements.get(angleIndex);
            samples.add(measurementData.toSample());
        }
        return samples;
    }

    @Override
    @NonNull
    public synchronized TopazResponse<DeviceInfo> getDeviceInformation() {
        try {
            // Calibration is loaded here mainly to get the angle labels attached below. As a side
            // effect, this also caches referenceData for later job results.
            TopazResponse<Void> loadResponse = loadCalibration();
            if (!loadResponse.isSuccess()) {
                return TopazResponseImpl.ofError(loadResponse.getError());
            }
            beginCommand(30738);
            exchangeDefault();
            verifyResponse(30738);
            DeviceInfo deviceInfo = responseParser.readDeviceInfo();
            // The labels come from the local cache, not from this reply.
            deviceInfo.setAngles(angles);
            return TopazResponseImpl.ofValue(deviceInfo);
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Date> getTime() {
        try {
            // Reads only a date from the payload. Its encoding is defined by ByteReader.readDate
            // and matches the writeDate used by setTime.
            beginCommand(38666);
            exchangeDefault();
            verifyResponse(38666);
            return TopazResponseImpl.ofValue(responseParser.readDate());
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Void> setTime(@NonNull Date newTime) {
        try {
            beginCommand(30980);
            commandWriter.writeDate(newTime);
            exchangeDefault();
            verifyResponse(30980);
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Integer> openShutter() {
        // openShutter and closeShutter send the same command and differ only in the state byte, 1
        // or 0.
        return setShutter((byte) 1);
    }

    /**
     * Not synchronized itself, but it is reached only through the synchronized open and close
     * calls. The reply's short is widened to int with sign extension and returned.
     */
    private TopazResponse<Integer> setShutter(byte shutterState) {
        try {
            beginCommand(30544);
            commandWriter.writeByte(shutterState);
            exchangeDefault();
            verifyResponse(30544);
            return TopazResponseImpl.ofValue((int) responseParser.readShort());
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Integer> closeShutter() {
        return setShutter((byte) 0);
    }


    @Override
    @NonNull
    public synchronized TopazResponse<String> getDeviceLog() {
        // Both log getters share readFile and differ only in the file name sent to the device.
        return readFile("ERROR.TXT");
    }

    @Override
    @NonNull
    public synchronized TopazResponse<String> getSelftestReport() {
        return readFile("SelfTestResults.txt");
    }

    @NonNull
    private TopazResponse<String> readFile(@NonNull String fileName) {
        try {
            // The same control command is sent once before the file request and again after the
            // last chunk. The closing one is sent only if every earlier step succeeded, because
            // any error returns before it.
            TopazResponse<Void> prepareResponse = sendFileControl();
            if (!prepareResponse.isSuccess()) {
                return TopazResponseImpl.ofError(prepareResponse.getError());
            }
            TopazResponse<Void> requestResponse = requestFile(fileName);
            if (!requestResponse.isSuccess()) {
                return TopazResponseImpl.ofError(requestResponse.getError());
            }
            StringBuilder readText = new StringBuilder();
            // Chunks are read until the device returns an empty one
            while (true) {
                TopazResponse<String> readResponse = readFileChunk();
                if (!readResponse.isSuccess()) {
                    return TopazResponseImpl.ofError(readResponse.getError());
                }
                // The last, empty chunk is appended before the loop stops. Appending it adds
                // nothing, so the result is just the non-empty chunks joined in order.
                readText.append(readResponse.getResponse());
                if (readResponse.getResponse().isEmpty()) {
                    break;
                }
            }
            TopazResponse<Void> closeResponse = sendFileControl();
            if (!closeResponse.isSuccess()) {
                return TopazResponseImpl.ofError(closeResponse.getError());
            }
            return TopazResponseImpl.ofValue(readText.toString());
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    private TopazResponse<Void> sendFileControl() {
        try {
            beginCommand(30497);
            exchangeDefault();
            verifyResponse(30497);
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    private TopazResponse<Void> requestFile(@NonNull String fileName) {
        try {
            beginCommand(30496);
            // A single byte 1 comes before the file name in the request.
            commandWriter.writeByte((byte) 1);
            commandWriter.writeString(fileName);
            exchangeDefault();
            verifyResponse(30496);
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    private TopazResponse<String> readFileChunk() {
        try {
            beginCommand(30498);
            exchangeDefault();
            verifyResponse(30498);
            return TopazResponseImpl.ofValue(responseParser.readString());
        } catch (TopazException ex) {
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    @NonNull
    public synchronized TopazResponse<Void> checkConnection(int timeoutMillis) {
        try {
            // Reuses the firmware-information command with the caller's timeout as a round-trip
            // probe. The returned string is read only to consume it.
            beginCommand(30465);
            exchange(timeoutMillis);
            verifyResponse(30465);
            responseParser.readString();
            return TopazResponseImpl.empty();
        } catch (TopazException ex) {
            // On any TopazException, including NOT_CONNECTED and a bad status, the link is closed,
            // so isConnected reports false afterwards. Other throwables leave the link as it is.
            link.disconnect();
            return TopazResponseImpl.ofException(ex);
        } catch (Throwable throwable) {
            return TopazResponseImpl.ofErrorException(TopazErrorCode.UNKNOWN_ERROR, throwable);
        }
    }

    @Override
    public void startDevicesDiscovery(@NonNull Context context, @NonNull DeviceDiscoveryCallback callback) {
        try {
            discovery = new NsdDiscovery(context, callback);
            discovery.startDiscovery();
        } catch (Throwable throwable) {
            callback.onError(new DefaultTopazError(TopazErrorCode.UNKNOWN_ERROR, throwable));
        }
    }

    @Override
    public void stopDevicesDiscovery() {
        // Does nothing if discovery was never started. It only stops the instance stored by the
        // most recent start call.
        if (discovery != null) {
            discovery.stopDiscovery();
        }
    }

    // Header: sequence number, two flag bytes, command code
    private void beginCommand(int command) throws TopazException {
        // Every command rebuilds the request from an empty writer, so the header always comes
        // first and payload writes made after this call follow it.
        commandWriter.reset();
        // Post-increment means the first command uses 0 and the shared counter moves on by one
        // each time.
        short sequence = sequenceCounter++;
        commandWriter.writeShort(sequence);
        commandWriter.writeByte((byte) -128);
        commandWriter.writeByte((byte) 0);
        commandWriter.writeInt(command);
    }

    private void exchangeDefault() throws TopazException {
        // Uses the same 5000 timeout that connect uses, for both the send and the receive.
        exchange(5000);
    }

    /**
     * Fails with NOT_CONNECTED before sending if the link is down. The timeout applies separately
     * to the send and the receive, so one exchange can take up to twice the value. The reply
     * overwrites responseBuffer, so verifyResponse must run before the next exchange.
     */
    private void exchange(int timeout) throws TopazException {
        if (!link.isConnected()) {
            throw new TopazException(TopazErrorCode.NOT_CONNECTED);
        }
        link.send(commandWriter.toByteArray(), timeout);
        responseBuffer = link.receive(timeout);
    }

    /**
     * Parses the reply left in responseBuffer by the last exchange and leaves responseParser
     * positioned just after the status word, so callers read the payload next. A reply for a
     * different command code fails with WRONG_RESPONSE. Any status other than OK is thrown as a
     * TopazException whose code is that status, which is how getJobCount can catch and inspect
     * status UNKNOWN_CMD.
     */
    private void verifyResponse(int expectedCommand) throws TopazException {
        responseParser.reset(responseBuffer);
        // Skip sequence number and flag bytes
        responseParser.readShort();
        responseParser.readByte();
        responseParser.readByte();
        int command = responseParser.readInt();
        int state = responseParser.readInt();
        // The command code is checked before the status, so a reply to the wrong command reports
        // WRONG_RESPONSE even when its status is an error.
        if (command != expectedCommand) {
            throw new TopazException(TopazErrorCode.WRONG_RESPONSE);
        } else if (state != TopazErrorCode.OK) {
            throw new TopazException(state);
        }
    }

    @Override
    @NonNull
    public String getVersion() {
        // A fixed string from this class. It does not query the device and works without a
        // connection.
        return "0.3.2";
    }

}
