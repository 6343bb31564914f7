/*
 * Every read and skip path passes its byte count to advance. advance turns bytes into monitor work
 * units and checks for cancellation, and close ends the task exactly once.
 */
package com.ibm.cic.common.downloads;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An input stream that reports the bytes read to a progress monitor, as work proportional to the
 * part of the expected size read, and stops with an {@link InterruptedIOException} once the
 * monitor is canceled. The task begins when the stream is created and is done when it is closed.
 */
public class ProgressMonitorInputStream extends FilterInputStream {

	private final long size;
	private final int totalWork;
	private final IProgressMonitor monitor;
	private long bytesRead;
	private int workReported;
	private boolean done;

	/**
	 * @param in the stream read
	 * @param size the expected number of bytes, 0 or less if unknown (then no work is reported)
	 * @param work the work that reading all the bytes stands for
	 * @param task the name of the task
	 * @param monitor
	 */
	public ProgressMonitorInputStream(InputStream in, long size, long work, String task, IProgressMonitor monitor) {
		super(in);
		this.size = size;
		// Clamps work to the int range the monitor takes: a negative work gives 0, and a long
		// above Integer.MAX_VALUE gives Integer.MAX_VALUE.
		this.totalWork = (int) Math.max(0, Math.min(Integer.MAX_VALUE, work));
		this.monitor = monitor;
		monitor.beginTask(task, totalWork);
	}

	private void advance(long n) throws InterruptedIOException {
		if (n > 0) {
			bytesRead += n;
			if (size > 0) {
				// The work is scaled in double to avoid long overflow, then capped at totalWork.
				// Example: with size 1000 and totalWork 100, 250 bytes read gives target 25, and
				// reading past the size still reports at most 100 in all.
				int target = (int) Math.min(totalWork, (double) bytesRead * totalWork / size);
				if (target > workReported) {
					monitor.worked(target - workReported);
					workReported = target;
				}
			}
		}
		// Cancellation is checked on every call, even at end of stream when n is -1 or 0.
		if (monitor.isCanceled()) {
			throw new InterruptedIOException();
		}
	}

	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			advance(1);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// A -1 at end of stream adds nothing, because advance ignores counts below 1.
		advance(n);
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		advance(skipped);
		return skipped;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// The done flag stops a second close from calling monitor.done again. The finally
			// block reports done even if closing the wrapped stream throws.
			if (!done) {
				done = true;
				monitor.done();
			}
		}
	}
}
