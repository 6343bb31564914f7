/*
 * Reuses the in-memory preferences of the file class but reads them from a URL and never writes
 * them. The null file passed to the superclass is never used, because load and flush are
 * overridden. Inherited sync therefore writes nothing and reads the URL again.
 */
package com.ibm.cic.common.core.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Read-only preferences loaded from a URL in the <code>.prefs</code> (properties) format, for
 * example preferences that an administrator publishes on a web server. Values changed in memory are
 * never written back: {@link #flush()} does nothing.
 */
public class CicURLPreferences extends CicFilePreferences {

	private final URL m_url;

	/**
	 * @param url
	 *            the location of the preferences
	 */
	public CicURLPreferences(URL url) {
		super(null);
		m_url = url;
	}

	/**
	 * Reads the preferences from the URL.
	 * 
	 * @throws IOException
	 *             if the URL cannot be opened or read
	 */
	@Override
	public void load() throws IOException {
		// openStream throws IOException when the URL cannot be reached; the stream is closed after
		// reading even on failure.
		InputStream in = m_url.openStream();
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The store is read-only: nothing is written.
	 */
	@Override
	public void flush() {
	}
}
