/*
 * Reads a stream line by line to its end, discarding the text, then closes the reader; an
 * IOException just ends the run quietly.
 */
package com.taobao.txc.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamDrainer implements Runnable {
    final InputStream stream;

    StreamDrainer(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        try {
            while (bufferedReader.readLine() != null);
            bufferedReader.close();
        } catch (IOException ignore) {
        }
    }
}
