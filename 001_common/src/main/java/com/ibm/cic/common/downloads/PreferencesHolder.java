/*
 * Gives download code its connection settings (timeouts, retry count, the SSL nonsecure flag, HTTP
 * options) and its proxy, read from an ordered list of preference nodes. The list is filled
 * through add and remove. A lookup walks the list in order and the first node that holds a value
 * wins, so nodes added earlier override later ones. Typed getters convert the string they find and
 * fall back to a default, logging when the string can't be parsed. checkValidPreferenceValue
 * validates a candidate value for each known key, and hands every other key to
 * ProxyPreferenceUtil.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.preferences.ProxyPreferenceInternalUtil;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.preferences.PreferenceUtil;
import com.ibm.cic.common.core.preferences.ProxyPreferenceUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;

public class PreferencesHolder {
	private static final Logger log = Logger.getLogger(PreferencesHolder.class);
	/**
	 * Wrapped for single add and remove calls, but every walk over it must also hold its lock,
	 * which is why getValue and getProxyInfo synchronize on it.
	 */
	private final List preferences = Collections.synchronizedList(new ArrayList());
	private PreferencesHolder() {
		super();
	}
	public static final PreferencesHolder INSTANCE = new PreferencesHolder();

	/** 
	 * Called when we need to check for validity to return a better error message.
	 * This will return an error, and any caller should know whether to apply or ignore.
	 * Should only error if the key conforms but the value is wrong.
	 * @param key
	 * @param value
	 * @return IStatus of wrong key or value.
	 */
	public IStatus checkValidPreferenceValue(String key, String value) {
		// The checks below go by key; a key none of them matches, including an unknown one, is
		// judged by the proxy rules.
		assert(value != null);
		IStatus result = Status.OK_STATUS;
		if (PreferenceUtil.isKey(key, ICicPreferenceConstants.CONNECT_TIMEOUT)) {
			result = PreferenceUtil.checkInteger(key, value);
		} else if (PreferenceUtil.isKey(key, ICicPreferenceConstants.READ_TIMEOUT)) {
			result = PreferenceUtil.checkInteger(key, value);
		} else if (PreferenceUtil.isKey(key, ICicPreferenceConstants.SSL_NONSECURE_MODE)) {
			result = PreferenceUtil.checkBoolean(key, value);
		} else if (PreferenceUtil.isKey(key, ICicPreferenceConstants.DOWNLOAD_AUTO_RETRY_COUNT)) {
			result = PreferenceUtil.checkInteger(key, value);
		} else if (PreferenceUtil.isKey(key, ICicPreferenceConstants.HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION)) {
			result = PreferenceUtil.checkBoolean(key, value);
		} else if (PreferenceUtil.isKey(key, ICicPreferenceConstants.HTTP_ENABLE_GZIP_ACCEPT_ENCODING)) {
			result = PreferenceUtil.checkBoolean(key, value);
		} else {
			result = ProxyPreferenceUtil.INSTANCE.checkValidPreferenceValue(key, value);
		}
		return result;
	}
	
	/**
	 * Scan the preferences for the active proxy.
	 * @param prefs Could be inner preferences, such as repo, profile, or global.
	 * @param targetProtocol target protocol for which to find proxy, such as 'HTTP'.
	 * @return a ProxyInfo or null if no suitable proxy found in the given preferences.
	 */
	public ProxyInfo getProxyInfo(IEclipsePreferences prefs, String targetProtocol) {
		ProxyPreferenceUtil pu = ProxyPreferenceUtil.INSTANCE;
		ProxyPreferenceUtil.ProxyForProtocol proxy = pu.getActiveProxy(prefs, targetProtocol);
		// A null here tells the list scan to try the next node; the NO_PROXY sentinel below ends
		// the scan instead, so a node that says "no proxy" overrides proxies set in later nodes.
		if (proxy == null)
			return null;
		if (proxy.getProxyProtocol().equals("NO_PROXY")) //$NON-NLS-1$
			return ProxyInfo.NO_PROXY;
		String host = proxy.getProxyServer().getHost();
		String strPort = proxy.getProxyServer().getPort();
		ProxyPreferenceInternalUtil.ProxyTags proxyTags = (ProxyPreferenceInternalUtil.ProxyTags)proxy.getTags();
		// With no tags the port is -1; otherwise the port string is parsed, so "8080" gives 8080,
		// while an empty or non-numeric port logs an error against the port tag and gives -1.
		int port = proxyTags == null ? -1 : convertStringToInt(proxyTags.getPortTag(), strPort, -1);
		boolean useSocks = proxy.getProxyProtocol().equals("SOCKS"); //$NON-NLS-1$
		ProxyInfo proxyInfo = new ProxyInfo();
		proxyInfo.setHost(host);
		proxyInfo.setPort(port);
		proxyInfo.setUseSocks(useSocks);
		return proxyInfo;
	}

	/**
	 * Scan the ordered list or preferences for the active proxy. 
	 * @param listPrefs List&lt;IEclipsePreferences&gt; Order should be: REPO, PROFILE, GLOBAL.
	 * @return the first ProxyInfo found, or ProxyInfo.NO_PROXY if none
	 */
	public ProxyInfo getProxyInfo(Collection listPrefs, String targetProtocol) {
		if (listPrefs != null) {
			// Holds the collection's lock for the whole walk, which a Collections.synchronizedList
			// needs during iteration.
			synchronized (listPrefs) {
				for (Iterator iter = listPrefs.iterator(); iter.hasNext();) {
					IEclipsePreferences prefs = (IEclipsePreferences) iter.next();
					ProxyInfo proxyInfo = getProxyInfo(prefs, targetProtocol);
					if (proxyInfo != null)
						return proxyInfo;
				}
			}
		}
		// NO_PROXY also comes back for a null or empty collection, so callers never get null from
		// this overload.
		return ProxyInfo.NO_PROXY;
	}

	public ProxyInfo getProxyInfo(String targetProtocol) {
		CicPreferenceManager.getInstance(); // adds the saved preferences on the first call
		return getProxyInfo(preferences, targetProtocol);
	}
	
	public String getValue(ICicPreferenceConstants.PreferenceTag tag, String def) {
		CicPreferenceManager.getInstance(); // adds the saved preferences on the first call
		if (preferences == null) {
			return def;
		}
		synchronized (preferences) {
			for (Iterator iter = preferences.iterator(); iter.hasNext();) {
				IEclipsePreferences prefs = (IEclipsePreferences) iter.next();
				String value = prefs.get(tag.key(), null);
				if (value != null)
					return value;
			}
		}
		return def;
	}
	public int getIntegerValue(ICicPreferenceConstants.PreferenceTag tag, int def) {
		// The default is passed in as a string, so a missing key parses back to def; example:
		// READ_TIMEOUT unset gives "180" and then 180.
		String value = getValue(tag, Integer.toString(def));
		return convertStringToInt(tag, value, def);
	}
	
	private int convertStringToInt(ICicPreferenceConstants.PreferenceTag tag, String str, int def) {
		try {
			// A present but non-numeric value, for example "abc" for CONNECT_TIMEOUT, is logged as
			// error 6200 and replaced by the default, here 90.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			String msg = NLS.bind(Messages.PreferencesHolder_format_exception, tag.label(), Integer.toString(def));
			IStatus status = Statuses.ERROR.get(6200, e, msg);
			log.statusNotOK(status);
			return def;
		}
	}
	

	public boolean getBooleanValue(ICicPreferenceConstants.PreferenceTag tag, boolean def) {
		// Boolean.valueOf gives true only for "true" in any case, so a stored "yes" reads as false
		// even where the default is true.
		return Boolean.valueOf(getValue(tag, Boolean.toString(def))).booleanValue();
	}

	public int getConnectTimeout() {
		return getIntegerValue(ICicPreferenceConstants.CONNECT_TIMEOUT, 90);
	}

	public int getReadTimeout() {
		return getIntegerValue(ICicPreferenceConstants.READ_TIMEOUT, 180);
	}

	public boolean isSSLNonsecureMode() {
		return getBooleanValue(ICicPreferenceConstants.SSL_NONSECURE_MODE, false);
	}

	public int getDownloadAutoRetryCount() {
		return getIntegerValue(ICicPreferenceConstants.DOWNLOAD_AUTO_RETRY_COUNT, 0);
	}

	public boolean isHttpPreemptiveAuthenticationDisabled() {
		return getBooleanValue(ICicPreferenceConstants.HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION, false);
	}

	public boolean isGzipAcceptEncodingEnabled() {
		return getBooleanValue(ICicPreferenceConstants.HTTP_ENABLE_GZIP_ACCEPT_ENCODING, false);
	}

	public boolean add(IEclipsePreferences prefs) {
		// Order of addition is lookup priority: a node added earlier shadows the same key in nodes
		// added later.
		return preferences.add(prefs);
	}

	public boolean remove(IEclipsePreferences prefs) {
		return preferences.remove(prefs);
	}

}
