/*
 * Finds the preference tags that hold a proxy's settings for a target protocol (http, https, ftp)
 * and proxy kind (HTTP11 or SOCKS), then reads their values from a preference node. Callers first
 * get ProxySelectTags from getProxySelectTags to learn whether a proxy is enabled and whether it
 * is SOCKS. They then build a ProxyTagsKey and get ProxyTags from getProxyTags to read the host
 * and port. Both lookups cache the tag objects they build in per-instance HashMaps without
 * synchronization. Every read method has one overload taking an explicit node and one that fetches
 * the current node.
 */
package com.ibm.cic.common.core.internal.preferences;

import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.PreferenceTag;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.ProxyPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ProxyPreferenceInternalUtil {

	/**
	 * Caches ProxySelectTags by target protocol string; getProxySelectTags fills it on first
	 * request.
	 */
	private final HashMap mapSelectTags = new HashMap(3);
	/**
	 * Caches ProxyTags by ProxyTagsKey, so lookups depend on the key's equals and hashCode.
	 */
	private final HashMap mapTags = new HashMap(5);
	/**
	 * The keys getProxyTags accepts; a LinkedHashSet keeps constructor order when
	 * getValidProxyKeys is iterated.
	 */
	private final Set validProxyKeys = new LinkedHashSet(10);

	/**
	 * Built on first call to getValidTargetProtocols, with no locking.
	 */
	private static Set validTargetProtocols;

	/*
	 * Global preference tags that hold the host and port of a common proxy,
	 * shared by all target protocols that use the common proxy.
	 */

	private static PreferenceTag globalSocksHostTag = ProxyPreferences
			.getSocksProxyHost();

	private static PreferenceTag globalSocksPortTag = ProxyPreferences
			.getSocksProxyPort();

	private static PreferenceTag globalHttp11HostTag = ProxyPreferences
			.getProxyHost("http");

	private static PreferenceTag globalHttp11PortTag = ProxyPreferences
			.getProxyPort("http");

	/**
	 * The constructor is private, so all callers share this instance and its caches.
	 */
	public static final ProxyPreferenceInternalUtil INSTANCE = new ProxyPreferenceInternalUtil();

	public final static String PROXY_TYPE_NONE = "NO_PROXY";

	public final static String SOCKS = "SOCKS";

	public final static String HTTP11 = "HTTP11";

	private ProxyPreferenceInternalUtil() {

		/*
		 * There needs to be a distinct entry for each distinct location that
		 * could have preferences. Since HTTP11 can potentially use the global
		 * tags, that is one choice. But, it can also use the different tags for
		 * HTTP and HTTPS so that is handled as well.
		 */
		validProxyKeys.add(new ProxyTagsKey(HTTP11, "http", true));
		validProxyKeys.add(new ProxyTagsKey(HTTP11, "http", false));
		validProxyKeys.add(new ProxyTagsKey(SOCKS, "http", true));
		validProxyKeys.add(new ProxyTagsKey(SOCKS, "http", false));

		validProxyKeys.add(new ProxyTagsKey(HTTP11, "https", true));
		validProxyKeys.add(new ProxyTagsKey(HTTP11, "https", false));
		validProxyKeys.add(new ProxyTagsKey(SOCKS, "https", true));
		validProxyKeys.add(new ProxyTagsKey(SOCKS, "https", false));

		// ftp gets only SOCKS keys; HTTP11 is allowed only for http and https.
		validProxyKeys.add(new ProxyTagsKey(SOCKS, "ftp", true));
		validProxyKeys.add(new ProxyTagsKey(SOCKS, "ftp", false));
	}

	/**
	 * The check runs only with assertions enabled; otherwise any key, such as HTTP11 for ftp, is
	 * accepted.
	 */
	private void checkValidProxyTagsKey(ProxyTagsKey key) {
		assert validProxyKeys.contains(key);
	}

	public Set getValidProxyKeys() {
		return Collections.unmodifiableSet(validProxyKeys);
	}

	/**
	 * Returns a read-only view, so callers cannot add protocols.
	 */
	public static Set getValidTargetProtocols() {
		if (validTargetProtocols == null) {
			validTargetProtocols = new LinkedHashSet();
			validTargetProtocols.add("http");
			validTargetProtocols.add("https");
			validTargetProtocols.add("ftp");
		}
		return Collections.unmodifiableSet(validTargetProtocols);
	}

	/**
	 * A null protocol always throws; an unknown protocol fails only under assertions.
	 */
	public static void checkTargetProtocol(String targetProtocol) {
		if (targetProtocol == null)
			throw new NullPointerException("targetProtocol");
		assert (getValidTargetProtocols().contains(targetProtocol));
	}

	public static class ProxyTagsKey {
		public String proxyProtocol;
		public String targetProtocol;
		public boolean useCommon;

		/**
		 * A null targetProtocol always throws through checkTargetProtocol; the proxyProtocol check
		 * runs only under assertions.
		 */
		public ProxyTagsKey(String proxyProtocol, String targetProtocol,
				boolean useCommon) {
			assert (proxyProtocol.equals(HTTP11) || proxyProtocol.equals(SOCKS));
			checkTargetProtocol(targetProtocol);
			this.proxyProtocol = proxyProtocol;
			this.targetProtocol = targetProtocol;
			this.useCommon = useCommon;
		}

		/**
		 * Uses the same three fields as equals, so separately built equal keys share a cache
		 * entry. The fields are public, and changing one after the key is stored in mapTags would
		 * stop it being found.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + proxyProtocol.hashCode();
			result = prime * result + targetProtocol.hashCode();
			result = prime * result + (useCommon ? 1 : 0);
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final ProxyTagsKey other = (ProxyTagsKey) obj;
			if (useCommon != other.useCommon)
				return false;
			if (!proxyProtocol.equals(other.proxyProtocol))
				return false;
			if (!targetProtocol.equals(other.targetProtocol))
				return false;
			return true;
		}

		public String getProxyProtocol() {
			return proxyProtocol;
		}

		public String getTargetProtocol() {
			return targetProtocol;
		}

		/**
		 * For example, new ProxyTagsKey(SOCKS, "ftp", true) prints SOCKS.for.ftp(Common).
		 */
		public String toString() {
			String s = proxyProtocol + ".for." + targetProtocol;
			if (useCommon)
				s += "(Common)";
			return s;
		}
	}

	public static class ProxySelectTags {
		private final String targetProtocol;
		private final PreferenceTag enabledTag;
		private final PreferenceTag useSocksTag;

		/**
		 * Private, so instances come only from getProxySelectTags.
		 */
		private ProxySelectTags(String targetProtocol) {
			this.targetProtocol = targetProtocol;
			this.enabledTag = ProxyPreferences.getProxyEnabled(targetProtocol);
			this.useSocksTag = ProxyPreferences
					.getProxyUseSocks(targetProtocol);
		}

		public String getTargetProtocol() {
			return targetProtocol;
		}

		public PreferenceTag getEnabledTag() {
			return enabledTag;
		}

		public PreferenceTag getUseSocksTag() {
			return useSocksTag;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(targetProtocol);
			sb.append(" ");
			sb.append(enabledTag);
			sb.append(" ");
			sb.append(useSocksTag);
			return sb.toString();
		}
	}

	public static class ProxyTags {
		private final ProxyTagsKey tagsKey;
		private final PreferenceTag hostTag;
		private final PreferenceTag portTag;

		/**
		 * Resolves the host and port tags once from the key. Common keys get the global tag for
		 * the proxy kind; other keys get the per-target tag.
		 */
		private ProxyTags(ProxyTagsKey tagsKey) {
			this.tagsKey = tagsKey;
			this.hostTag = getProxyHostTag(tagsKey.proxyProtocol,
					tagsKey.targetProtocol, tagsKey.useCommon);
			this.portTag = getProxyPortTag(tagsKey.proxyProtocol,
					tagsKey.targetProtocol, tagsKey.useCommon);
		}

		public PreferenceTag getHostTag() {
			return hostTag;
		}

		public PreferenceTag getPortTag() {
			return portTag;
		}

		/**
		 * @return Returns the tagsKey.
		 */
		public ProxyTagsKey getKey() {
			return tagsKey;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(tagsKey).append(':').append(hostTag.key()).append(' ')
					.append(portTag.key());
			return sb.toString();
		}

	}

	/**
	 * On a miss this builds, stores and re-reads the entry, so every later call for the same
	 * protocol returns the same object.
	 */
	public ProxySelectTags getProxySelectTags(String targetProtocol) {

		checkTargetProtocol(targetProtocol);
		Object tags = mapSelectTags.get(targetProtocol);
		if (tags == null) {
			mapSelectTags.put(targetProtocol, new ProxySelectTags(
					targetProtocol));
			tags = mapSelectTags.get(targetProtocol);
		}
		return (ProxySelectTags) tags;
	}

	/**
	 * Works like getProxySelectTags but is keyed by ProxyTagsKey, so equal keys built separately
	 * share one ProxyTags.
	 */
	public ProxyTags getProxyTags(ProxyTagsKey tagsKey) {
		checkValidProxyTagsKey(tagsKey);
		Object tags = mapTags.get(tagsKey);
		if (tags == null) {
			mapTags.put(tagsKey, new ProxyTags(tagsKey));
			tags = mapTags.get(tagsKey);
		}
		return (ProxyTags) tags;
	}

	/**
	 * Asks CicPreferenceManager for its current handler on every call, so the overloads without a
	 * node follow a change of handler.
	 */
	public static IEclipsePreferences getEclipseProxyPrefs() {
		CicPreferenceManager prefs = CicPreferenceManager.getInstance();
		return prefs.getCurrentPreferenceHandler().getPreferences();
	}

	/**
	 * @return Return true if the selectTags specify that a proxy should be used
	 *         for the given url protocol.
	 */
	public boolean isProxyEnabled(ProxySelectTags selectTags,
			IEclipsePreferences eclipsePrefs) {
		// A missing key reads as false, so an unset preference means no proxy.
		return eclipsePrefs.getBoolean(selectTags.getEnabledTag().key(), false);
	}

	public boolean isProxyEnabled(ProxySelectTags selectTags) {
		return isProxyEnabled(selectTags, getEclipseProxyPrefs());
	}

	/**
	 * @return Return true if the selectTags specify that a socks proxy should
	 *         be used for the given protocol.
	 */
	public boolean useSocksProxy(ProxySelectTags selectTags,
			IEclipsePreferences eclipsePrefs) {
		// An unset preference means the proxy is not SOCKS.
		return eclipsePrefs.getBoolean(selectTags.getUseSocksTag().key(), false);
	}

	public boolean useSocksProxy(ProxySelectTags selectTags) {
		return useSocksProxy(selectTags, getEclipseProxyPrefs());
	}

	/**
	 * Covers four cases. With useCommon set, HTTP11 gets the global http host tag and SOCKS the
	 * global SOCKS host tag; otherwise each gets the per-target tag for its kind. Without
	 * assertions, any proxyProtocol other than HTTP11 takes the SOCKS branch.
	 */
	private static PreferenceTag getProxyHostTag(String proxyProtocol,
			String targetProtocol, boolean useCommon) {
		if (useCommon) {
			PreferenceTag tag = null;
			if (proxyProtocol.equals(HTTP11))
				tag = globalHttp11HostTag;
			else {
				assert (proxyProtocol.equals(SOCKS));
				tag = globalSocksHostTag;
			}
			return tag;
		}
		PreferenceTag tag = null;
		if (proxyProtocol.equals(HTTP11))
			tag = ProxyPreferences.getHttp11ProxyHost(targetProtocol);
		else {
			assert (proxyProtocol.equals(SOCKS));
			tag = ProxyPreferences.getSocksProxyHost(targetProtocol);
		}
		return tag;
	}

	/**
	 * Chooses among the same four cases as getProxyHostTag, but returns port tags.
	 */
	private static PreferenceTag getProxyPortTag(String proxyProtocol,
			String targetProtocol, boolean useCommon) {
		if (useCommon) {
			PreferenceTag tag = null;
			if (proxyProtocol.equals(HTTP11))
				tag = globalHttp11PortTag;
			else {
				assert (proxyProtocol.equals(SOCKS));
				tag = globalSocksPortTag;
			}
			return tag;
		}
		PreferenceTag tag = null;
		if (proxyProtocol.equals(HTTP11))
			tag = ProxyPreferences.getHttp11ProxyPort(targetProtocol);
		else {
			assert (proxyProtocol.equals(SOCKS));
			tag = ProxyPreferences.getSocksProxyPort(targetProtocol);
		}
		return tag;
	}

	public String getProxyHost(ProxyTags proxyTags,
			IEclipsePreferences eclipsePrefs) {
		// Returns an empty string when no host is set.
		String host = eclipsePrefs.get(proxyTags.hostTag.key(), "");
		return host;
	}

	public String getProxyHost(ProxyTags proxyTags) {
		return getProxyHost(proxyTags, getEclipseProxyPrefs());
	}

	public String getProxyPort(ProxyTags proxyTags,
			IEclipsePreferences eclipsePrefs) {
		// The port comes back as a string, empty when unset, and callers must parse it themselves.
		String port = eclipsePrefs.get(proxyTags.portTag.key(), "");
		return port;
	}

	public String getProxyPort(ProxyTags proxyTags) {
		return getProxyPort(proxyTags, getEclipseProxyPrefs());
	}

}
