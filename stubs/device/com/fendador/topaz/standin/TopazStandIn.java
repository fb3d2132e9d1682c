/*
 * Stand-in for the Topaz colour-measuring device, which can't be had here. It is a small TCP
 * server on port 2000 of this machine that answers the commands TopazDeviceImpl sends, in the
 * frames SocketClient writes and the layout ByteReader reads. Its device (firmware, information
 * fields, angles, white tile, text files and jobs) comes from the data file it is given. It refuses
 * every unlock key. Tests and the page example start it in-process; main(dataFile) runs it alone.
 * It is compiled into the tests only, and is not part of the app.
 */
package com.fendador.topaz.standin;

import com.fendador.topaz.calibration.tables.LabConverter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopazStandIn implements Closeable {

    private static final int OK = 13057;
    private static final int JOBS_PER_PAGE = 2;
    private static final int CHUNK_LENGTH = 24;
    private static final byte[] MARKER = {'Z', (byte) 165};

    private final ServerSocket server = new ServerSocket();
    private final Thread acceptor = new Thread(this::acceptClients, "topaz-stand-in");
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    private String firmware = "";
    private final List<String> information = new ArrayList<>();
    private final List<String> angles = new ArrayList<>();
    private float[] whiteTile = new float[0];
    private int capacity = 255;
    private final Map<String, StringBuilder> files = new HashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();

    private long clockOffset;
    private String openFile = "";
    private int fileOffset;
    private int page;

    private static class Job {
        final String name;
        final int status;
        final List<Measurement> measurements = new ArrayList<>();

        Job(String name, int status) {
            this.name = name;
            this.status = status;
        }
    }

    private static class Measurement {
        final Date date;
        final float temperature;
        final List<float[]> readings = new ArrayList<>();

        Measurement(Date date, float temperature) {
            this.date = date;
            this.temperature = temperature;
        }
    }

    /**
     * Data file lines: firmware TEXT, info TEXT (one per field), angle LABEL, white FLOATS,
     * capacity N, file NAME LINE (appended with a line break), job ID FLAGS R G B NAME, then for
     * that job measure yyyy-MM-ddTHH:mm:ss TEMPERATURE and its readings, reading 31 FLOATS each.
     */
    public TopazStandIn(String dataFile) throws IOException, ParseException {
        Job job = null;
        Measurement measurement = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] word = line.trim().split("\\s+", 2);
            String rest = word.length > 1 ? word[1] : "";
            String[] field = rest.split("\\s+", 6);
            switch (word[0]) {
                case "firmware": firmware = rest; break;
                case "info": information.add(rest); break;
                case "angle": angles.add(rest); break;
                case "white": whiteTile = floats(rest); break;
                case "capacity": capacity = Integer.parseInt(rest); break;
                case "file":
                    String[] file = rest.split("\\s+", 2);
                    files.computeIfAbsent(file[0], name -> new StringBuilder()).append(file.length > 1 ? file[1] : "").append('\n');
                    break;
                case "job":
                    job = new Job(field[5], Integer.parseInt(field[1]) | Integer.parseInt(field[2]) << 8
                            | Integer.parseInt(field[3]) << 16 | Integer.parseInt(field[4]) << 24);
                    jobs.put(field[0], job);
                    break;
                case "measure":
                    measurement = new Measurement(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(field[0]), Float.parseFloat(field[1]));
                    job.measurements.add(measurement);
                    break;
                case "reading": measurement.readings.add(floats(rest)); break;
                default: break;
            }
        }
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(2000));
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        new TopazStandIn(args[0]).acceptor.join();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
        try {
            acceptor.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static float[] floats(String text) {
        String[] words = text.trim().split("\\s+");
        float[] values = new float[words.length];
        for (int i = 0; i < words.length; i++) {
            values[i] = Float.parseFloat(words[i]);
        }
        return values;
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    // Frame: marker, length of the payload plus 4, payload, marker; all little-endian
    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] marker = new byte[2];
            byte[] length = new byte[4];
            while (true) {
                input.readFully(marker);
                input.readFully(length);
                byte[] request = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4];
                input.readFully(request);
                input.readFully(marker);
                byte[] reply = reply(ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN));
                ByteBuffer frame = ByteBuffer.allocate(reply.length + 8).order(ByteOrder.LITTLE_ENDIAN);
                frame.put(MARKER).putInt(reply.length + 4).put(reply).put(MARKER);
                socket.getOutputStream().write(frame.array());
            }
        } catch (IOException closed) {
            // the app or the stand-in closed the connection
        } finally {
            clients.remove(client);
        }
    }

    // Reply: the request's sequence and flag bytes, the command, the status, and the answer if OK
    private synchronized byte[] reply(ByteBuffer request) {
        ByteBuffer answer = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        int command = request.getInt(4);
        request.position(8);
        int status = answer(command, request, answer);
        ByteBuffer reply = ByteBuffer.allocate(12 + (status == OK ? answer.position() : 0)).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(request.array(), 0, 8).putInt(status);
        reply.put(answer.array(), 0, reply.remaining());
        return reply.array();
    }

    private int answer(int command, ByteBuffer in, ByteBuffer out) {
        switch (command) {
            case 30465:
                putString(out, firmware);
                return OK;
            case 30738:
                out.putInt(information.size());
                information.forEach(field -> putString(out, field));
                return OK;
            case 30546:
                out.put((byte) angles.size());
                angles.forEach(angle -> putString(out, angle));
                return OK;
            case 30567:
                out.putInt(whiteTile.length);
                putFloats(out, whiteTile, whiteTile.length);
                return OK;
            case 38666:
                putDate(out, new Date(System.currentTimeMillis() + clockOffset));
                return OK;
            case 30980:
                clockOffset = getDate(in).getTime() - System.currentTimeMillis();
                return OK;
            case 30544:
                out.putShort(in.get());
                return OK;
            case 30497:
                return OK;
            case 30496:
                in.get();
                StringBuilder text = files.get(getString(in));
                if (text == null) {
                    return 13067;
                }
                openFile = text.toString();
                fileOffset = 0;
                return OK;
            case 30498:
                String chunk = openFile.substring(fileOffset, Math.min(fileOffset + CHUNK_LENGTH, openFile.length()));
                fileOffset += chunk.length();
                putString(out, chunk);
                return OK;
            case 30576:
                page = 0;
                out.putShort((short) jobs.size()).putShort((short) capacity);
                return OK;
            case 30560:
                List<String> identifiers = new ArrayList<>(jobs.keySet());
                int first = Math.min(page++ * JOBS_PER_PAGE, identifiers.size());
                List<String> onPage = identifiers.subList(first, Math.min(first + JOBS_PER_PAGE, identifiers.size()));
                out.put((byte) onPage.size());
                onPage.forEach(identifier -> putJob(out, identifier));
                return OK;
            case 30561:
                String identifier = getString(in);
                String name = getString(in);
                if (jobs.containsKey(identifier)) {
                    return 13104;
                }
                if (jobs.size() >= capacity) {
                    return 13108;
                }
                jobs.put(identifier, new Job(name, 1));
                return OK;
            case 30562:
                return jobs.remove(getString(in)) == null ? 13107 : OK;
            case 30566:
                return putJobResult(out, getString(in));
            case 30786:
                byte[] challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                out.put(challenge);
                return OK;
            case 30787:
                // The device's licence check: the stand-in has no key, so it refuses every one.
                out.put((byte) 0);
                return OK;
            default:
                return 13058;
        }
    }

    private int putJobResult(ByteBuffer out, String identifier) {
        Job job = jobs.get(identifier);
        if (job == null) {
            return 13106;
        }
        putJob(out, identifier);
        if ((job.status & 2) == 0) {
            return OK;
        }
        putDate(out, job.measurements.get(0).date);
        out.put((byte) job.measurements.size());
        out.put((byte) job.measurements.get(0).readings.size());
        LabConverter converter = new LabConverter();
        for (Measurement measurement : job.measurements) {
            putDate(out, measurement.date);
            out.putFloat(measurement.temperature);
            for (float[] reading : measurement.readings) {
                float[] labCh = new float[5];
                converter.reflectanceToLabLch(reading, labCh);
                putFloats(out, reading, 31);
                putFloats(out, whiteTile, 31);
                putFloats(out, labCh, 3);
            }
        }
        return OK;
    }

    private void putJob(ByteBuffer out, String identifier) {
        Job job = jobs.get(identifier);
        putString(out, identifier);
        putString(out, job.name);
        out.putInt(job.status);
    }

    private static void putFloats(ByteBuffer out, float[] values, int count) {
        for (float value : Arrays.copyOf(values, count)) {
            out.putFloat(value);
        }
    }

    private static void putString(ByteBuffer out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.putInt(bytes.length).put(bytes);
    }

    private static String getString(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static void putDate(ByteBuffer out, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        out.putShort((short) calendar.get(Calendar.YEAR)).put((byte) (calendar.get(Calendar.MONTH) + 1))
                .put((byte) calendar.get(Calendar.DAY_OF_MONTH)).put((byte) calendar.get(Calendar.HOUR_OF_DAY))
                .put((byte) calendar.get(Calendar.MINUTE)).put((byte) calendar.get(Calendar.SECOND));
    }

    private static Date getDate(ByteBuffer in) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(in.getShort(), in.get() - 1, in.get(), in.get(), in.get(), in.get());
        return calendar.getTime();
    }
}
