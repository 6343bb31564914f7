/*
 * Serves preference values from an in-memory map that the constructor fills with defaults and
 * editable flags, so values last only as long as the instance. save and setPreferences do nothing,
 * and isValid always reports true. Reads never fail on a missing key: getString gives an empty
 * string and getBoolean gives false.
 */
package com.ibm.cic.common.core.preferences;

import java.util.HashMap;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Doesn't use any backing store mechanism.  Values cannot persist.
 *
 */
public class CicConstantPreferenceHandler extends CicAbstractPreferenceHandler{

	public static final int DEFAULT_CONNECT_TIMEOUT = 30;
	public static final int DEFAULT_READ_TIMEOUT = 45;
	
	public static final int DEFAULT_DOWNLOAD_AUTO_RETRY_COUNT = 0;

	public static final boolean DEFAULT_SSL_SECURE_MODE = false;
	public static final boolean DEFAULT_HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION = false;

	public static final boolean DEFAULT_PASSPORT_ADVANTAGE_ENABLED = false;
	public static final boolean DEFAULT_HTTP_ENABLE_GZIP_ACCEPT_ENCODING = false;

	public static final String DEFAULT_PREF_USE_AUTHENTICATION = "False"; //$NON-NLS-1$
	
	public static final String DEFAULT_HTTP_NTLM_AUTH_KIND = "NTLM"; //$NON-NLS-1$
	public static final boolean DEFAULT_HTTP_NTLM_AUTH_INTEGRATED_WIN = true;

	private final static String EMPTY_STR = ""; //$NON-NLS-1$

	/**
	 * Raw map from key to string; booleans are stored through setValue(String, boolean) as the
	 * text "true" or "false".
	 */
	private final HashMap m_preferencesMap = new HashMap();
	
	@Override
    public boolean isValid() {
		return true;
	}

	/**
	 * Every default is written through setValue, so int constants are stored as decimal text
	 * (CONNECT_TIMEOUT as "30") and boolean ones as "true" or "false". Some keys, such as
	 * PREF_LOCATION, are only marked editable and get no setValue call here.
	 */
	public CicConstantPreferenceHandler() {
		setEditable(REPOSITORY_LOCATIONS.key(), true);
		setEditable(ICicPreferenceConstants.DIRECT_ARTIFACT_ACCESS_MODE.key(), true);
        setValue(CONNECT_TIMEOUT.key(), Integer.toString(DEFAULT_CONNECT_TIMEOUT));
        setEditable(CONNECT_TIMEOUT.key(), true);
        setValue(READ_TIMEOUT.key(), Integer.toString(DEFAULT_READ_TIMEOUT));
        setEditable(READ_TIMEOUT.key(), true);
        setValue(DOWNLOAD_AUTO_RETRY_COUNT.key(), Integer.toString(DEFAULT_DOWNLOAD_AUTO_RETRY_COUNT));
        setEditable(DOWNLOAD_AUTO_RETRY_COUNT.key(), true);
        setValue(SSL_NONSECURE_MODE.key(), Boolean.toString(DEFAULT_SSL_SECURE_MODE));
        setEditable(SSL_NONSECURE_MODE.key(), true);
        setValue(HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION.key(), Boolean.toString(DEFAULT_HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION));
        setEditable(HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION.key(), true);
        setValue(HTTP_NTLM_AUTH_KIND.key(), DEFAULT_HTTP_NTLM_AUTH_KIND);
        setEditable(HTTP_NTLM_AUTH_KIND.key(), true);
        setValue(HTTP_NTLM_AUTH_INTEGRATED_WIN.key(), DEFAULT_HTTP_NTLM_AUTH_INTEGRATED_WIN);
        setEditable(HTTP_NTLM_AUTH_INTEGRATED_WIN.key(), true);
        setValue(PASSPORT_ADVANTAGE_ENABLED.key(), DEFAULT_PASSPORT_ADVANTAGE_ENABLED);
        setEditable(PASSPORT_ADVANTAGE_ENABLED.key(), true);
        
        setEditable(PREF_LOCATION.key(), true);
        setEditable(DEFAULT_PROFILE.key(), true);
        setEditable(ICicPreferenceConstants.USE_SERVICE_REPOSITORIES.key(), true);
        setValue(ICicPreferenceConstants.USE_SERVICE_REPOSITORIES.key(), true);
        setEditable(PRESERVE_DOWNLOADED_ARTIFACTS.key(), true);
        setValue(PRESERVE_DOWNLOADED_ARTIFACTS.key(), true);
        setEditable(KEEP_FETCHED_FILES.key(), true);
        setValue(KEEP_FETCHED_FILES.key(), false);
        setEditable(SEARCH_FOR_UPDATES.key(), true);
        setValue(SEARCH_FOR_UPDATES.key(), false);
        setEditable(DISPLAY_INTERNAL_VERSION.key(), true);
        setValue(DISPLAY_INTERNAL_VERSION.key(), false);
	    
	    setEditable(ShowErrorLog.key(), true);
        setValue(ShowErrorLog.key(), true);
        
        setEditable(ShowWarningLog.key(), true);
        setValue(ShowWarningLog.key(), true);
        
        setEditable(ShowNoteLog.key(), true);
        setValue(ShowNoteLog.key(), true);
        
        setEditable(ShowInformationLog.key(), true);
        setValue(ShowInformationLog.key(), false);
}

	@Override
    public void save() {
	}

	@Override
    public void setPreferences(IEclipsePreferences thePreferenceStore) {
	}

	@Override
    public String getString(String name) {
		String return_value = (String)m_preferencesMap.get(name);
		// A missing key and a stored empty value both come back as an empty string; isSet tells
		// them apart.
		return return_value==null?EMPTY_STR:return_value;
	}

	@Override
    public void setValue(String name, String value) {
		m_preferencesMap.put(name, value);
	}
	
	@Override
    public boolean isSet(String key) {
	    // True once setValue has stored the key, even if the stored value is empty.
	    return m_preferencesMap.containsKey(key);
	}
	
	@Override
    public void setValue(String key, boolean value) {
		setValue(key,Boolean.toString(value));
	}

	@Override
    public boolean getBoolean(String tag) {
		String return_value = (String)m_preferencesMap.get(tag);
		// Boolean.valueOf ignores case and is false for anything but "true": "TRUE" gives true,
		// while "False", "yes" or a missing key give false.
		return return_value==null?false:Boolean.valueOf(return_value).booleanValue();
	}

}
