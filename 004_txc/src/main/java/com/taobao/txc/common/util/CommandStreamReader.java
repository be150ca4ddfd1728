/*
 * Runs an external command and reads its standard output or error stream as text. execute destroys
 * any process still held, starts the new one, and workInner keeps both of its streams in fields;
 * the stream named by consume is cleared from its field and drained by a background thread.
 * readContent reads the other stream line by line until the timeout passes with no data ready, or
 * until the process has exited and the stream is at end. destroy closes both streams and kills the
 * process.
 */
package com.taobao.txc.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class CommandStreamReader {
	private InputStream	istream;
	private InputStream	estream;
	private Process			p;
	
	public enum StreamType {
		INPUT_STREAM, ERROR_STREAM
	}
	
	private static long	DEFAULT_TIMEOUT	= 5000L;
	
	/**
	 * Both overloads destroy any process still held, so an instance holds one process at a time;
	 * both then share workInner.
	 */
	public void execute(String[] command, StreamType consume) throws IOException {
		if (p != null) {
			destroy();
		}
		p = Runtime.getRuntime().exec(command);
		
		workInner(consume);
	}
	
	public void execute(String command, StreamType consume) throws IOException {
		if (p != null) {
			destroy();
		}
		p = Runtime.getRuntime().exec(command);

		workInner(consume);
	}

	private void workInner(StreamType consume) throws IOException {
		istream = p.getInputStream();
		estream = p.getErrorStream();

		// A null consume leaves both streams for readContent; otherwise the chosen stream's field
		// is cleared, so readContent returns null for that stream.
		if (consume != null) {
			InputStream stream = (consume == StreamType.INPUT_STREAM ? istream : estream );
			if (stream == (consume == StreamType.INPUT_STREAM ? istream : estream )) {
				if (consume == StreamType.INPUT_STREAM) {
					istream = null;
				} else {
					estream = null;
				}
			
			}
			if (stream == null) {
				return;
			}

			// drain the consumed stream in the background so the process does not block
			Thread consumeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
					try {
						while (bufferedReader.readLine() != null) {

						}
						bufferedReader.close();
					} catch (IOException e) {

					}
				}
			});
			consumeThread.start();
		}
	}

	public String readContent(StreamType source, final long timeout) throws Exception {
		if (source == null) {
			return null;
		}
		final InputStream stream = (source == StreamType.INPUT_STREAM ? istream : estream);
		if (stream == null) {
			return null;
		}

		// A one-element array lets the TimerTask set the flag from the Timer's own thread after
		// timeout ms.
		final boolean[] isStopped = { false };
		final InputStreamReader inputStreamReader = new InputStreamReader(stream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				isStopped[0] = true;
			}
		}, timeout);

		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Loops while data is ready, or while nothing is ready and the timeout has not passed;
			// after the timeout it stops the first time no data is ready.
			while ((isStopped[0] == false && stream.available() == 0) || stream.available() > 0 || bufferedReader.ready()) {

				if (stream.available() > 0 || bufferedReader.ready()) {
					String str = bufferedReader.readLine();
					stringBuilder.append(str).append("\n");
				} else {
					// Once the process has exited, reading one byte detects end of stream without
					// consuming it; otherwise the loop just sleeps until the timeout.
					if (stream.markSupported() && p != null && !p.isAlive()) {
						stream.mark(1);
						int ret = stream.read();
						if (ret == -1) {
							break;
						}
						stream.reset();
					}
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Stops the timer thread when reading ends before the timeout.
			timer.cancel();
		}
		return stringBuilder.toString();
	}

	/**
	 * Nulls each field after closing or killing it, so a second call does nothing more.
	 */
	public void destroy() {
		if (istream != null) {
			try {
				istream.close();
			} catch (IOException ite) {
			}
			istream = null;
		}

		if (estream != null) {
			try {
				estream.close();
			} catch (IOException ite) {
			}
			estream = null;
		}

		if (p != null) {
			p.destroy();
			p = null;
		}
	}

}
