/*
 * Starts a daemon thread from its constructor that reads a process stream as characters in chunks
 * of 4096 and writes them out until end of stream, then closes the reader. finish() joins that
 * thread and then flushes, so it is the point after which all text has arrived. Read or write
 * errors end the copy early and are only logged at debug level.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies the output of a child process to a writer on its own thread, so the child never blocks on a
 * full pipe. The thread starts when the object is created; {@link #finish()} waits until the whole
 * stream has been passed on. A null writer drains the stream and drops its text. The same writer may
 * be given to two instances (for example stdout and stderr); writes are synchronized on it.
 */
class PassOutputThruThread extends Thread {

	private static final Logger log = Logger.getLogger(PassOutputThruThread.class);

	private final InputStream in;

	private final Writer out;

	PassOutputThruThread(InputStream in, Writer out) {
		super("PassOutputThruThread"); //$NON-NLS-1$
		this.in = in;
		this.out = out;
		// As a daemon, the thread does not keep the JVM alive if the child's stream never closes.
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		// No charset is given, so the stream is decoded with the platform default charset.
		Reader reader = new InputStreamReader(in);
		char[] buf = new char[4096];
		try {
			int n;
			while ((n = reader.read(buf)) != -1) {
				if (out != null) {
					synchronized (out) {
						// Each chunk is written whole under the lock, but chunks from two streams
						// may still alternate.
						out.write(buf, 0, n);
					}
				}
			}
		} catch (IOException e) {
			// The copy stops here, but text read before the error has already been written.
			log.debug(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing more to read
			}
		}
	}

	/**
	 * Waits until the stream has been copied to its end, then flushes the writer.
	 */
	void finish() {
		// Like the wait for the process itself, interrupts are ignored until the copy has ended.
		while (isAlive()) {
			try {
				join();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		if (out != null) {
			try {
				synchronized (out) {
					out.flush();
				}
			} catch (IOException e) {
				log.debug(e);
			}
		}
	}
}
