/*
 * Loads preferences from a store at a URL or file path and tracks two flags: isValid says a
 * location is known, and isReady says its store loaded. refresh takes the location from the
 * PREF_LOCATION value and reloads only when it changed. Load failures are kept in getStatus
 * instead of being thrown.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CicLocationPreferenceHandler extends CicAbstractPreferenceHandler {
	
	boolean m_isValid = false;
	boolean m_isReady = false;
	
	protected String m_currentPrefStoreLocation = "";
	
	private IStatus status = Status.OK_STATUS;
	
	public CicLocationPreferenceHandler() {
		super();
	}

	public CicLocationPreferenceHandler(URL thePreferenceStoreLocation) {
		// Valid only if the load succeeds; the no-argument constructor leaves both flags false.
		m_isValid = setPreferenceStore(thePreferenceStoreLocation);
	}

	private boolean setPreferenceStore(URL thePreferenceStoreLocation) {
		m_isReady = thePreferenceStoreLocation!=null;
		if (m_isReady) {
			CicURLPreferences PS = new CicURLPreferences(thePreferenceStoreLocation);
			try {
				PS.load();
			} catch (IOException e) {
				m_isReady = false;
				status = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 4, e.getMessage(), null);
			}

			if (m_isReady) {
				status = Status.OK_STATUS;
				setPreferences(PS);				
			}
		}
		return m_isReady;
	}
	
	@Override
    public boolean isValid() {
		return m_isValid;
	}

    @Override
    public boolean isReady() {
        return m_isReady;
    }

	@Override
    public boolean refresh() {
		boolean return_value = false;
		String location = getPrefMan().getString(ICicPreferenceConstants.PREF_LOCATION.key());
		// An empty location marks the handler invalid but leaves the loaded store and the ready
		// flag as they were.
		m_isValid = location.length()!=0;
		if (m_isValid && !m_currentPrefStoreLocation.equals(location)) {
			// Returns true whenever the location changed, even if the new store then fails to
			// load. For example, switching from /a to /b gives true, and a second call with /b
			// gives false.
			return_value = true;
			m_currentPrefStoreLocation = location;
			setPreferenceStore(toURL(location));
		}
		return return_value;
	}
	
	protected URL toURL(String s) {
		URL return_value = null;
		try {
			if (s.length()>0) {
		        try
		        {
		        	// A plain path such as /opt/prefs has no protocol, so this constructor throws
		        	// and the path is turned into a file URL instead.
		        	return_value = new URL(s);
		        }
		        catch (Throwable t)
		        {
		            // not a URL, treat it as a file path
		            File file = new File(s);
		            return_value = file.toURI().toURL();
		        }			
			}
		} catch (Throwable e) {
			status = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 4, e.getMessage(), null);
			e.printStackTrace();
		}
		return return_value;
	}

	@Override
    public void save() {
	}
	
	@Override
	public IStatus getStatus() {
		return this.status;
	}

}
