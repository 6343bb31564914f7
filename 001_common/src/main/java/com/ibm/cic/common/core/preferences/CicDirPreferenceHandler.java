/*
 * Stores the shared preference handler logic in a preference file on disk, optionally forwarding
 * to an in-memory preference node. The constructor loads or prepares the file and records whether
 * that worked; isValid and isReady report that flag, and save flushes the file store.
 */
package com.ibm.cic.common.core.preferences;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class CicDirPreferenceHandler extends CicAbstractPreferenceHandler {

	boolean m_isValid = true;

	IEclipsePreferences m_memoryPreferences = null;

	public CicDirPreferenceHandler(String thePreferenceStoreLocation, IEclipsePreferences memoryPreferences) {
		m_memoryPreferences = memoryPreferences;
		// m_memoryPreferences must be assigned first, because setPreferenceStore picks the store
		// type from it.
		m_isValid = setPreferenceStore(thePreferenceStoreLocation);
	}

	public CicDirPreferenceHandler(String thePreferenceStoreLocation) {
		this(thePreferenceStoreLocation, null);
	}

	/**
	 * Loads the preference file if it exists, otherwise makes sure its parent
	 * directory exists.
	 * 
	 * @param thePreferenceStoreLocation path of the preference file
	 * @return true if the preference store is usable
	 */
	private boolean setPreferenceStore(String thePreferenceStoreLocation) {
		boolean return_value = true;
		File prefFile = new File(thePreferenceStoreLocation);
		CicFilePreferences filePS = m_memoryPreferences == null ? new CicFilePreferences(prefFile)
				: new CicFileAndForwardPreferences(prefFile, m_memoryPreferences);
		try {
			if(prefFile.exists()) {
				filePS.load();
			} else {
				File parent = prefFile.getParentFile();
				if(parent == null) {
					return_value = false;
				} else {
					// A missing file is not an error. Only an uncreatable parent directory, or a
					// path with no parent, marks the handler invalid.
					return_value = parent.exists() || parent.mkdirs();
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			return_value = false;
		}
		// Installed even on failure, so callers check isReady rather than a null store.
		setPreferences(filePS);
		return return_value;
	}

	public boolean isValid() {
		return m_isValid;
	}

	public boolean isReady() {
		return m_isValid;
	}

	public void save() {
		try {
			// The cast holds while the store is the one installed by the constructor; flush errors
			// are printed, not thrown.
			CicFilePreferences store = (CicFilePreferences)getPreferences();
			store.flush();
		} catch(BackingStoreException e) {
			e.printStackTrace();
		}
	}

	public IStatus getStatus() {
		return super.getStatus();
	}
}
