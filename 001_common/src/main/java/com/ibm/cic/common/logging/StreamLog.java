/*
 * Base for listeners that write each entry as text: a subclass supplies format, and the stream is
 * attached later with setOutputStream, so entries that arrive before that, or after close, are
 * dropped. All writes are synchronized on the listener, so entries from several threads never
 * interleave.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.utils.Encodings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Writes each entry, as given by {@link #format(LogEntry)}, to an output stream in the encoding
 * of {@link #getEncoding()}.
 */
public abstract class StreamLog implements ILogListener {

	private Writer writer = null;

	public StreamLog() {
		// the stream is set later
	}

	/**
	 * Write to this stream from now on.
	 * 
	 * @param os the stream, or null to write nothing
	 */
	public synchronized void setOutputStream(OutputStream os) {
		if (os == null) {
			writer = null;
			return;
		}
		try {
			// When the encoding is not supported, the platform default encoding is used instead of
			// writing nothing.
			writer = new OutputStreamWriter(os, getEncoding().getName());
		} catch (UnsupportedEncodingException e) {
			writer = new OutputStreamWriter(os);
		}
	}

	/**
	 * @return the text written for the entry
	 */
	public abstract String format(LogEntry entry);

	public synchronized void logEntry(LogEntry entry) {
		if (writer != null) {
			write(format(entry));
		}
	}

	/**
	 * Write text to the stream and flush it; nothing if there is no stream.
	 */
	protected synchronized void write(String text) {
		if (writer == null) {
			return;
		}
		try {
			writer.write(text);
			// Flushed after every entry, so the output is up to date even if the process stops
			// suddenly.
			writer.flush();
		} catch (IOException e) {
			LogManager.reportError(e);
		}
	}

	/**
	 * Close the stream.
	 */
	public synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LogManager.reportError(e);
			}
			// Cleared so that later entries are dropped instead of reaching a closed writer.
			writer = null;
		}
	}

	/**
	 * @return the encoding of the written text
	 */
	protected Encodings getEncoding() {
		return Encodings.UTF8;
	}
}
