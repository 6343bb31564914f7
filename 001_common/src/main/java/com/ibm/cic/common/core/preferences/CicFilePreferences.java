/*
 * Implements the Eclipse preference node interface by forwarding every call to one in-memory
 * EclipsePreferences node, and adds file I/O around it. load reads key/value pairs from a file or
 * stream into the node. flush copies the node's keys into a Properties object and stores it over
 * the file, and sync runs flush and then load. Changes stay in memory until flush is called.
 * Change listeners are wrapped so their events name this object as the source, and a map from
 * listener to wrapper lets removal find the wrapper that was registered.
 */
package com.ibm.cic.common.core.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Preferences kept in one <code>.prefs</code> file (the properties format). The values live in an
 * in-memory node; {@link #load()} reads the file into it and {@link #flush()} writes all its keys
 * back to the file.
 */
public class CicFilePreferences implements IEclipsePreferences {

	private final File m_file;

	/**
	 * Holds all values. flush writes only this node's own keys, not those of child nodes made
	 * through node(path).
	 */
	private final EclipsePreferences m_node = new EclipsePreferences();

	/**
	 * Maps each caller's listener to the wrapper registered on m_node; access is synchronized on
	 * the map itself.
	 */
	private final Map<IPreferenceChangeListener, IPreferenceChangeListener> m_listeners = new HashMap<IPreferenceChangeListener, IPreferenceChangeListener>();

	/**
	 * @param file
	 *            the preference file; it need not exist until {@link #flush()}
	 */
	public CicFilePreferences(File file) {
		m_file = file;
	}

	/**
	 * Reads the preference file.
	 * 
	 * @throws IOException
	 *             if the file cannot be read
	 */
	public void load() throws IOException {
		// A missing file throws FileNotFoundException here, so call load only once the file
		// exists. The stream is closed even when parsing fails.
		InputStream in = new FileInputStream(m_file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads preferences in the properties format; each key read replaces the value held.
	 */
	public void load(InputStream in) throws IOException {
		Properties properties = new Properties();
		properties.load(in);
		// Keys held in memory but absent from the stream are kept, so loading merges into the
		// current values rather than replacing them.
		for (String key : properties.stringPropertyNames()) {
			m_node.put(key, properties.getProperty(key));
		}
	}

	/**
	 * Writes every key held to the preference file, creating its directory if needed.
	 */
	public void flush() throws BackingStoreException {
		Properties properties = new Properties();
		for (String key : keys()) {
			// Properties.store below writes this whole set, replacing the file's earlier content
			// rather than merging with it.
			properties.put(key, m_node.get(key, "")); //$NON-NLS-1$
		}
		try {
			File parent = m_file.getParentFile();
			if (parent != null && !parent.exists()) {
				// The result of mkdirs is not checked. If the directory still cannot be made,
				// FileOutputStream fails and the IOException becomes a BackingStoreException
				// below.
				parent.mkdirs();
			}
			OutputStream out = new FileOutputStream(m_file);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// BackingStoreException is the failure type the Preferences API declares for flush, so
			// the I/O error is wrapped with its message and cause.
			throw new BackingStoreException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the values held, then reads the store again.
	 */
	public void sync() throws BackingStoreException {
		flush();
		try {
			// Because load merges, keys held in memory stay after reading back, even if the file
			// no longer lists them.
			load();
		} catch (IOException e) {
			throw new BackingStoreException(e.getMessage(), e);
		}
	}

	public String[] keys() {
		return m_node.keys();
	}

	public void put(String key, String value) {
		m_node.put(key, value);
	}

	public String get(String key, String def) {
		return m_node.get(key, def);
	}

	public void remove(String key) {
		m_node.remove(key);
	}

	public void clear() throws BackingStoreException {
		m_node.clear();
	}

	public void putInt(String key, int value) {
		m_node.putInt(key, value);
	}

	public int getInt(String key, int def) {
		return m_node.getInt(key, def);
	}

	public void putLong(String key, long value) {
		m_node.putLong(key, value);
	}

	public long getLong(String key, long def) {
		return m_node.getLong(key, def);
	}

	public void putBoolean(String key, boolean value) {
		m_node.putBoolean(key, value);
	}

	public boolean getBoolean(String key, boolean def) {
		return m_node.getBoolean(key, def);
	}

	public void putFloat(String key, float value) {
		m_node.putFloat(key, value);
	}

	public float getFloat(String key, float def) {
		return m_node.getFloat(key, def);
	}

	public void putDouble(String key, double value) {
		m_node.putDouble(key, value);
	}

	public double getDouble(String key, double def) {
		return m_node.getDouble(key, def);
	}

	public void putByteArray(String key, byte[] value) {
		m_node.putByteArray(key, value);
	}

	public byte[] getByteArray(String key, byte[] def) {
		return m_node.getByteArray(key, def);
	}

	public String[] childrenNames() throws BackingStoreException {
		return m_node.childrenNames();
	}

	public Preferences parent() {
		return m_node.parent();
	}

	public Preferences node(String path) {
		return m_node.node(path);
	}

	public boolean nodeExists(String path) throws BackingStoreException {
		return m_node.nodeExists(path);
	}

	public void removeNode() throws BackingStoreException {
		m_node.removeNode();
	}

	public String name() {
		return m_node.name();
	}

	public String absolutePath() {
		return m_node.absolutePath();
	}

	public void addNodeChangeListener(INodeChangeListener listener) {
		m_node.addNodeChangeListener(listener);
	}

	public void removeNodeChangeListener(INodeChangeListener listener) {
		m_node.removeNodeChangeListener(listener);
	}

	/**
	 * The listener is told of changes as changes of this node.
	 */
	public void addPreferenceChangeListener(final IPreferenceChangeListener listener) {
		IPreferenceChangeListener forward = new IPreferenceChangeListener() {
			public void preferenceChange(PreferenceChangeEvent event) {
				// The new event names this object as the node, so listeners never see the inner
				// node; the key and both values pass through unchanged.
				listener.preferenceChange(new PreferenceChangeEvent(CicFilePreferences.this, event.getKey(), event.getOldValue(), event.getNewValue()));
			}
		};
		synchronized (m_listeners) {
			m_listeners.put(listener, forward);
		}
		m_node.addPreferenceChangeListener(forward);
	}

	public void removePreferenceChangeListener(IPreferenceChangeListener listener) {
		IPreferenceChangeListener forward;
		synchronized (m_listeners) {
			// A listener that was never added finds no wrapper, and nothing happens.
			forward = m_listeners.remove(listener);
		}
		if (forward != null) {
			m_node.removePreferenceChangeListener(forward);
		}
	}

	public void accept(IPreferenceNodeVisitor visitor) throws BackingStoreException {
		m_node.accept(visitor);
	}
}
