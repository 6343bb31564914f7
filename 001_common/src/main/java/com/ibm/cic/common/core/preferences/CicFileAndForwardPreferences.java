/*
 * Mirrors every change made to a file-backed preference node into a second, in-memory node. Each
 * put, putBoolean, remove, clear and flush applies to the memory node first and then to the file
 * side, and load copies the loaded values across.
 */
package com.ibm.cic.common.core.preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class CicFileAndForwardPreferences extends CicFilePreferences {
	
	IEclipsePreferences m_memoryPreferences = null;
	
	public CicFileAndForwardPreferences(File file,IEclipsePreferences memoryPreferences) {
		super(file);
		// Null is rejected at construction, because every write method dereferences the memory
		// node.
		Assert.isNotNull(memoryPreferences);
		m_memoryPreferences = memoryPreferences;
	}

	@Override
    public void put(String key, String value) {
		m_memoryPreferences.put(key, value);
		super.put(key, value);
	}

	@Override
    public void putBoolean(String key, boolean value) {
		m_memoryPreferences.putBoolean(key, value);
		super.putBoolean(key, value);
	}
	
	@Override
    public void remove(String key) {
		m_memoryPreferences.remove(key);
		super.remove(key);
	}

	@Override
    public void clear() throws BackingStoreException {
		m_memoryPreferences.clear();
		super.clear();
	}

	@Override
    public void flush() throws BackingStoreException {
		m_memoryPreferences.flush();
		super.flush();
	}
	
	@Override
    public void load(InputStream in) throws IOException {
		super.load(in);
		for (String key : keys()) {
			String val = super.get(key, ""); //$NON-NLS-1$
			// Keys whose loaded value is empty are not copied, so the memory node keeps whatever
			// value it already had for them.
			if (val.length() > 0) {
				m_memoryPreferences.put(key, val);
			}
		}
	}
	
	@Override
    public void sync() {
		throw new UnsupportedOperationException();
	}
}
