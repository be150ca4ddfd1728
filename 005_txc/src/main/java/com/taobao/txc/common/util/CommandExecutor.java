/*
 * Runs an external command and lets the caller read one of its output streams as text, with a
 * timeout. exec replaces any earlier process, then captureStreams hands one stream to a background
 * StreamDrainer thread so its output keeps being consumed, and keeps the other in a field for
 * readOutput. readOutput polls that stream while a ReadTimeoutTask flips a shared flag once the
 * timeout passes. close releases both streams and destroys the process, so one instance holds one
 * process at a time.
 */
package com.taobao.txc.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

public class CommandExecutor {
    private InputStream inputStream;
    private InputStream errorStream;
    private Process process;

    private static long timeoutMillis = 5000L;

    /**
     * Closing first releases the previous process and its streams before these fields are
     * overwritten.
     */
    public void exec(String[] cmdarray, StreamType readStream) throws IOException {
        if (process != null) {
            close();
        }

        process = Runtime.getRuntime().exec(cmdarray);

        captureStreams(readStream);
    }

    public void exec(String command, StreamType readStream) throws IOException {
        if (process != null) {
            close();
        }

        process = Runtime.getRuntime().exec(command);
        captureStreams(readStream);
    }

    /**
     * The stream named by readStream is the one drained, and its field is set to null, so
     * readOutput returns null for it while the other stays readable; with a null readStream
     * neither stream is drained.
     */
    private void captureStreams(StreamType readStream) {

        this.inputStream = process.getInputStream();
        this.errorStream = process.getErrorStream();

        // one stream should be left open for reading,
        // the other one has to be 'consumed'
        if (readStream != null) {
            InputStream toBeDrained;

            if (readStream == StreamType.INPUT_STREAM) {
                toBeDrained = this.inputStream;
                this.inputStream = null;
            } else {
                toBeDrained = this.errorStream;
                this.errorStream = null;
            }

            if (toBeDrained != null) {
                new Thread(new StreamDrainer(toBeDrained)).start();
            }
        }
    }


    public String readOutput(StreamType streamType, long timeoutMillis) throws IOException, InterruptedException {
        if (streamType == null) {
            return null;
        }

        InputStream readFrom;
        if (streamType == StreamType.INPUT_STREAM) {
            readFrom = inputStream;
        } else {
            readFrom = this.errorStream;
        }

        if (readFrom == null) {
            return null;
        }

        // One-element array so the timer thread can set a flag that this loop reads.
        boolean[] abort = new boolean[1];
        InputStreamReader input = new InputStreamReader(readFrom);
        BufferedReader szReader = new BufferedReader(input);
        Timer timer = new Timer();

        timer.schedule(new ReadTimeoutTask(timer, abort), timeoutMillis);

        StringBuilder sb = new StringBuilder();
        try {
            // we're waiting for the command to complete
            // but only for a specified amount of time
            // if there is no data in the stream
            while ((!abort[0] && readFrom.available() == 0) || (readFrom.available() > 0) || szReader.ready()) {
                if (readFrom.available() > 0 || szReader.ready()) {
                    String line = szReader.readLine();
                    sb.append(line).append("\n");
                } else {
                    // End of stream is probed only after the process has exited, by reading one
                    // byte under a mark so that a real byte can be put back with reset.
                    if (readFrom.markSupported() && (process == null || !process.isAlive())) {
                        readFrom.mark(1);
                        // there is no more data in this stream, and stream has
                        // reached the end of it, or it had been explicitly close()d
                        if (readFrom.read() == -1) {
                            break;
                        } else {
                            // reset the position of the stream after the probing read
                            readFrom.reset();
                        }
                    }
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Stops the timer thread when the read finishes before the timeout fires.
            timer.cancel();

        }

        return sb.toString();
    }


    /**
     * Close errors are ignored so the process is still destroyed, and the fields are cleared so a
     * later exec starts fresh.
     */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignore) {
            }
            inputStream = null;
        }

        if (errorStream != null) {
            try {
                errorStream.close();
            } catch (IOException ignore) {
            }
            errorStream = null;
        }

        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
