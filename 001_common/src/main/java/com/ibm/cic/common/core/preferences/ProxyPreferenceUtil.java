/*
 * Reads and writes proxy settings held in Eclipse preferences, one proxy per target protocol,
 * using the tag keys supplied by ProxyPreferenceInternalUtil. On the read path, getActiveProxies
 * asks getActiveProxy for each valid target protocol. getActiveProxy checks the enabled tag and
 * picks SOCKS or HTTP11, then getPrefProxy prefers a protocol-specific host over the common one.
 * On the write path, setProxies sends values through the caller's ISetPreferences callback in
 * three passes: enabled flags, useSocks flags, then host and port. A shared processed set makes
 * each preference key written at most once per call, and the protocolsFor cache lives on the
 * singleton INSTANCE.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.preferences.ProxyPreferenceInternalUtil;
import com.ibm.cic.common.core.internal.preferences.ProxyPreferenceInternalUtil.ProxySelectTags;
import com.ibm.cic.common.core.internal.preferences.ProxyPreferenceInternalUtil.ProxyTags;
import com.ibm.cic.common.core.internal.preferences.ProxyPreferenceInternalUtil.ProxyTagsKey;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.PreferenceTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Convenience methods for proxy settings in preferences
 */
public class ProxyPreferenceUtil {
	
	/**
	 * Host and port pair whose equality uses the normalized fields, so the sets in setProxies
	 * treat " Host " and "host" with the same port as one server.
	 */
	public static class ProxyServer {
		/**
		 * host name in lower case with no leading/trailing spaces
		 */
		private final String host;
	    /**
	     * port with leading/trailing spaces trimmed
	     */
	    private final String port;
	    
	    
		/**
		 * Lower-casing and trimming happen here, so a null host or port fails with a
		 * NullPointerException when the object is built.
		 */
		public ProxyServer(String host, String port) {
			this.host = host.toLowerCase(Locale.ENGLISH).trim();
			this.port = port.trim();
		}

		/**
		 * Hashes the same two normalized fields that equals compares, so the two stay consistent
		 * when used as keys in a HashSet.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + host.hashCode();
			result = prime * result + port.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProxyServer other = (ProxyServer) obj;
			if (!host.equals(other.host))
				return false;
			if (!port.equals(other.port))
				return false;
			return true;
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}

		@Override
		public String toString() {
			return new StringBuilder(host).append(':').append(port).toString();
		}
		
	}//end ProxyServer
	
	/**
	 * One proxy assignment: the proxy protocol (SOCKS, HTTP11 or PROXY_TYPE_NONE), the target
	 * protocol it serves, the tags it was read from, and its server. Only the target protocol can
	 * change after construction.
	 */
	public static class ProxyForProtocol {
		/**
		 * the protocol of the proxy server, or {@link ProxyPreferenceUtil#PROXY_TYPE_NONE}
		 */
		private final String proxyProtocol;
		/**
		 * the protocol for which this proxy is for, either ftp, http or https
		 */
		private String targetProtocol;
		/**
		 * the tags having the server for the specific proxy in case tags are used.
		 */
		private final Object tags;
		/**
		 * Null for proxies made by getNoneProxy, so callers test isNone before using the server,
		 * as setProxies does.
		 */
		private final ProxyServer proxyServer;
		
		

		/**
		 * Package-private, so outside code builds instances through getNoneProxy or createProxy.
		 */
		ProxyForProtocol(String proxyProtocol, String targetProtocol, ProxyTags tags,
				ProxyServer proxyServer) {
			this.proxyProtocol = proxyProtocol;
			this.targetProtocol = targetProtocol;
			this.tags = tags;
			this.proxyServer = proxyServer;
		}

		/**
		 * Tags and server are both null, which makes isNone the only safe check on the result.
		 */
		public static ProxyForProtocol getNoneProxy(String targetProtocol) {
			return new ProxyForProtocol(PROXY_TYPE_NONE, targetProtocol, null, null);
		}

		public boolean isNone() {
			return proxyProtocol.equals(PROXY_TYPE_NONE); 
		}
		
		public String getProxyProtocol() {
			return proxyProtocol;
		}

		public String getTargetProtocol() {
			return targetProtocol;
		}

		/**
		 * Reassigns the protocol this proxy is for, e.g. when https falls back to the http proxy.
		 * @param targetProtocol
		 */
		void  setTargetProtocol(String targetProtocol) {
			 this.targetProtocol = targetProtocol;
		}
		
		
		public Object getTags() {
			return tags;
		}

		public ProxyServer getProxyServer() {
			return proxyServer;
		}

		/**
		 * For example, an HTTP11 proxy for http on host:8080 prints "HTTP11.for.http:host:8080
		 * tags=null" when it has no tags.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(proxyProtocol).append('.').append("for").append('.').append(targetProtocol); //$NON-NLS-1$
			sb.append(':').append(proxyServer);
			sb.append(" tags=").append(tags); //$NON-NLS-1$
			return sb.toString(); 
		}
		
		
	}//end ProxyForProtocol
	
	/**
	 * Singleton reached through INSTANCE, because the constructor is private; the protocolsFor
	 * cache is therefore shared by every caller.
	 */
	public static final ProxyPreferenceUtil INSTANCE = new ProxyPreferenceUtil();
	
	public static final String PROXY_TYPE_NONE = "NO_PROXY";
	/**
	 * SOCKS proxy protocol.
	 */
	public static final String SOCKS = "SOCKS";
	/**
	 * HTTP 1.1 proxy protocol.
	 */
	public static final String HTTP11 = "HTTP11";

	/**
	 * Cache from target protocol to an unmodifiable list of proxy protocols, filled lazily by
	 * getProxyProtocols without synchronization.
	 */
	private final HashMap protocolsFor = new HashMap(ProxyPreferenceInternalUtil.getValidTargetProtocols()
			.size());

	private static final String TRUE_STRING = "true";
	private static final String FALSE_STRING = "false";

	private ProxyPreferenceUtil() {
	}

	public Set getTargetProtocols() {
		return ProxyPreferenceInternalUtil.getValidTargetProtocols();
	}

	/**
	 * Check if the key is a valid proxy ini preferences argument
	 * 
	 * @param key
	 *            an ini preference key from the command line
	 * @return an error status if something does not match, OK otherwise.
	 */
	public IStatus checkValidPreferenceValue(String key, String value) {
		// Only the key is validated; the value is never examined. The key is accepted if it
		// matches any proxy key's host or port tag, or the enabled or useSocks tag of that key's
		// target protocol.
		ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;

		for (Iterator iter = pi.getValidProxyKeys().iterator(); iter.hasNext();) {
			ProxyPreferenceInternalUtil.ProxyTagsKey ptKey = (ProxyTagsKey) iter.next();
			ProxyTags pt = pi.getProxyTags(ptKey);
			if (PreferenceUtil.isKey(key, pt.getHostTag())) {
				// arg is valid
				return Status.OK_STATUS;
			}
			if (PreferenceUtil.isKey(key, pt.getPortTag())) {
				// arg is valid
				return Status.OK_STATUS;
			}
			ProxySelectTags pst = pi.getProxySelectTags(ptKey.getTargetProtocol());
			if (PreferenceUtil.isKey(key, pst.getEnabledTag())) {
				// arg is valid
				return Status.OK_STATUS;
			}
			if (PreferenceUtil.isKey(key, pst.getUseSocksTag())) {
				// arg is valid
				return Status.OK_STATUS;
			}
		}
		return PreferenceUtil.getUnknownPreferenceError(key);
	}

	/**
	 * The target protocol is checked before the cache lookup. On a miss, the proxy protocols of
	 * all matching keys are gathered in a LinkedHashSet, because common and specific keys repeat
	 * the same proxy protocol; the set drops those duplicates and keeps first-seen order.
	 */
	public List getProxyProtocols(String targetProtocol) {
		ProxyPreferenceInternalUtil.checkTargetProtocol(targetProtocol);
		Object o = protocolsFor.get(targetProtocol);
		if (o == null) {
			ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;
			Set s = new LinkedHashSet();
			for (Iterator iter = pi.getValidProxyKeys().iterator(); iter
					.hasNext();) {
				ProxyTagsKey key = (ProxyTagsKey) iter.next();
				if (key.targetProtocol.equals(targetProtocol)) {
					s.add(key.proxyProtocol);
				}
			}
			protocolsFor.put(targetProtocol, Collections
					.unmodifiableList(new ArrayList(s)));
			o = protocolsFor.get(targetProtocol);
		}
		return (List) o;
	}

	/**
	 * A protocol for which getActiveProxy returns null is left out, so the list can be shorter
	 * than the number of valid target protocols.
	 */
	public List getActiveProxies(IEclipsePreferences prefs) {
		ArrayList proxies = new ArrayList(ProxyPreferenceInternalUtil
				.getValidTargetProtocols().size());
		for (Iterator iter = ProxyPreferenceInternalUtil
				.getValidTargetProtocols().iterator(); iter.hasNext();) {
			String targetProtocol = (String) iter.next();
			ProxyForProtocol proxySet = getActiveProxy(prefs, targetProtocol);
			if (proxySet != null) {
				proxies.add(proxySet);
			}
		}
		return Collections.unmodifiableList(proxies);
	}

	public List getActiveProxies() {
		return getActiveProxies(getEclipseProxyPrefs());
	}

	/**
	 * Three cases. With no enabled flag, https falls back to http with commonOnly set, so only
	 * http's common host is read, and other protocols give null. An enabled flag that is false
	 * yields a none proxy. Otherwise the proxy is read from the preferences.
	 */
	private ProxyForProtocol getActiveProxy(IEclipsePreferences prefs,
			String targetProtocol, boolean commonOnly) {
		ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;
		ProxySelectTags stags = pi.getProxySelectTags(targetProtocol);
		String strEnabled = prefs.get(stags.getEnabledTag().key(), null);
		if (strEnabled == null) {
            //no boolean flag saying proxy is active or not. 
			if (targetProtocol.equals("https")) { //$NON-NLS-1$
				// fall back to the common http proxy for HTTPS
				ProxyForProtocol pfp = getActiveProxy(prefs, "http", //$NON-NLS-1$
						true);
				if (pfp != null) {
					// The fallback object is newly built by getPrefProxy or getNoneProxy, so
					// retargeting it to https affects no other proxy.
					pfp.setTargetProtocol(targetProtocol);
				}
				return pfp;
			}
			return null;
		} else if (!pi.isProxyEnabled(stags, prefs)) {
			return ProxyForProtocol.getNoneProxy(targetProtocol);
		} else {
			// ftp always maps to SOCKS whatever its useSocks flag says; for example, https with
			// useSocks true gives SOCKS, and with false gives HTTP11.
			String usedProtocol = "ftp".equals(targetProtocol) ? SOCKS : //$NON-NLS-1$
					pi.useSocksProxy(stags, prefs) ? SOCKS : HTTP11;
			return getPrefProxy(prefs,usedProtocol, targetProtocol, commonOnly);
		}
	}

	public ProxyForProtocol getActiveProxy(IEclipsePreferences prefs, String targetProtocol) {
		return getActiveProxy(prefs, targetProtocol, false);
	}

	/**
	 * Scans every key matching both protocols, keeping the last common and last specific match.
	 * The specific host is tried first unless commonOnly is set, then the common one. The result
	 * is never null.
	 */
	public ProxyForProtocol getPrefProxy(IEclipsePreferences prefs, String proxyProtocol,
			String targetProtocol, boolean commonOnly) {
		ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;
		ProxyTagsKey commonKey = null;
		ProxyTagsKey specificKey = null;
		for (Iterator iter = pi.getValidProxyKeys().iterator(); iter.hasNext();) {
			ProxyTagsKey key = (ProxyTagsKey) iter.next();
			if (key.targetProtocol.equals(targetProtocol)
					&& key.proxyProtocol.equals(proxyProtocol)) {
				if (key.useCommon) {
					commonKey = key;
				} else {
					specificKey = key;
				}
			}
		}
		if (!commonOnly && specificKey != null) {
			ProxyForProtocol proxy = getPrefProxyOrNull(prefs, specificKey);
			if (proxy != null) {
				return proxy;
			}
		}
		if (commonKey != null) {
			ProxyForProtocol proxy = getPrefProxyOrNull(prefs, commonKey);
			if (proxy != null) {
				return proxy;
			}
		}
		// When neither host tag is set, a placeholder with an empty host and port and null tags is
		// returned, so an empty result cannot be told from a real one by a null check.
		return new ProxyForProtocol(proxyProtocol, targetProtocol, null,
				new ProxyServer("", ""));
	}

	public ProxyForProtocol getPrefProxy(IEclipsePreferences prefs, String proxyProtocol,
			String targetProtocol) {
		return getPrefProxy(prefs, proxyProtocol, targetProtocol, false);
	}

	public ProxyForProtocol getPrefProxy(String proxyProtocol, String targetProtocol) {
		return getPrefProxy(getEclipseProxyPrefs(), proxyProtocol, targetProtocol);
	}

	public ProxyForProtocol getActiveProxy(String targetProtocol) {
		return getActiveProxy(getEclipseProxyPrefs(), targetProtocol);
	}

	private IEclipsePreferences getEclipseProxyPrefs() {
		return ProxyPreferenceInternalUtil.getEclipseProxyPrefs();
	}

	/**
	 * Presence of the host tag alone decides the result; the port is fetched through getProxyPort
	 * and is not checked here.
	 */
	private ProxyForProtocol getPrefProxyOrNull(IEclipsePreferences prefs, ProxyTagsKey key) {
		ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;
		ProxyTags proxyTags = pi.getProxyTags(key);
		String host = prefs.get(proxyTags.getHostTag().key(), null);
		if (host != null) {
			String port = pi.getProxyPort(proxyTags, prefs);
			return new ProxyForProtocol(key.proxyProtocol, key.targetProtocol, proxyTags,
					new ProxyServer(host, port));
		} else {
			return null;
		}
	}

	/**
	 * The assertion only runs when assertions are enabled; the created proxy has null tags.
	 */
	public ProxyForProtocol createProxy(String proxyProtocol, String targetProtocol,
			ProxyServer proxyServer) {
		assert proxyServer != null;
		return new ProxyForProtocol(proxyProtocol, targetProtocol, null, proxyServer);
	}

	/**
	 * Write target for setProxies; setProxies passes null for keys it wants left without a value.
	 */
	public interface ISetPreferences {

		public void setValueOrNull(PreferenceTag pt, String newValue);

	}

	/**
	 * The first pass collects the distinct http and https servers, with PROXY_TYPE_NONE counting
	 * as one entry. For example, http on host:8080 plus https on HOST:8080 gives one entry, so
	 * https reuses the http proxy.
	 */
	public void setProxies(Collection proxies, IEclipsePreferences prefs, ISetPreferences putPrefs) {
		ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;
        int n = ProxyPreferenceInternalUtil.getValidTargetProtocols().size();
        HashSet uniqueHttpProxies = new HashSet(n);
		boolean hasHttpServer = false; 
		for (Iterator iter = proxies.iterator(); iter.hasNext();) {
			ProxyForProtocol proxy = (ProxyForProtocol) iter.next();
			if (proxy.getTargetProtocol().equals("http")) { //$NON-NLS-1$
				hasHttpServer = true;
				if (proxy.isNone()) {
					uniqueHttpProxies.add(ProxyPreferenceUtil.PROXY_TYPE_NONE);
				} else {
					uniqueHttpProxies.add(proxy.getProxyServer());
				}
			}
			if (proxy.getTargetProtocol().equals("https")) { //$NON-NLS-1$
				if (proxy.isNone()) {
					uniqueHttpProxies.add(ProxyPreferenceUtil.PROXY_TYPE_NONE);
				} else {
					uniqueHttpProxies.add(proxy.getProxyServer());
				}
			}
		}
		// hasHttpServer is required because an https proxy alone also gives a set of size one, yet
		// there is no http setting for it to fall back to.
		boolean usingUniqueHTTP11Proxy = uniqueHttpProxies.size() == 1 && hasHttpServer;
		ArrayList enabledProxies = new ArrayList(n);
		/* the detected servers through all the proxies */
		HashSet socksServer = new HashSet(n);
		HashSet httpServer = new HashSet(n);
		// Keys already written in this call; setOnlyOnce consults it so the first value for a key
		// wins.
		HashSet processed = new HashSet(10 * 3); 

		/* enable or disable sequentially */
		for (Iterator iter = proxies.iterator(); iter.hasNext();) {
			ProxyForProtocol proxy = (ProxyForProtocol) iter.next();
			ProxySelectTags stags = pi.getProxySelectTags(proxy.getTargetProtocol());
			boolean isCommonHttpsServer = proxy.getTargetProtocol().equals("https") //$NON-NLS-1$
					&& usingUniqueHTTP11Proxy;
			// The https enabled flag is cleared, so reading it back takes the common http fallback in
			// getActiveProxy.
			if (isCommonHttpsServer) {
				setOnlyOnce(processed, putPrefs, stags.getEnabledTag(), null);
			} else {
				if (proxy.isNone()) {
					setOnlyOnce(processed, putPrefs, stags.getEnabledTag(), FALSE_STRING);
				} else {
					enabledProxies.add(proxy);
					setOnlyOnce(processed, putPrefs, stags.getEnabledTag(), TRUE_STRING);
					boolean useSocks = proxy.getProxyProtocol().equals(ProxyPreferenceUtil.SOCKS);
					if (useSocks) {
						socksServer.add(proxy.getProxyServer());
					} else {
						httpServer.add(proxy.getProxyServer());
					}
					// The useSocks flag is skipped for ftp because getActiveProxy always treats
					// ftp as SOCKS.
					if (proxy.getTargetProtocol().equals("ftp")) { //$NON-NLS-1$
						// FTP doesn't care, act as if it was socks
						continue;
					}
					setOnlyOnce(processed, putPrefs, stags.getUseSocksTag(), useSocks ? TRUE_STRING
							: FALSE_STRING);
				}
			}
		}
		// The third pass writes hosts and ports. Each proxy-protocol family carries its own flag
		// through setProxyServer, so the common tags are handled only once per family.
		boolean commonSockServerSet = false;
		boolean commonHttpServerSet = false;
		for (Iterator iterator = enabledProxies.iterator(); iterator.hasNext();) {
			ProxyForProtocol proxy = (ProxyForProtocol) iterator.next();
			boolean useSocks = proxy.getProxyProtocol().equals(
					ProxyPreferenceUtil.SOCKS);
			if (useSocks) {
				commonSockServerSet = setProxyServer(processed, 
				                                     putPrefs, proxy,
						socksServer, commonSockServerSet);
			} else {
				commonHttpServerSet = setProxyServer(processed, 
					                                 putPrefs, proxy,
					httpServer, commonHttpServerSet);
			}
		}
	}

	/**
	 * Deduplicates by tag key, so a later proxy with the same tag cannot override an earlier
	 * write. For example, when two proxies share a target protocol, the first one decides its
	 * enabled flag.
	 */
	private static void setOnlyOnce(Set processed, ISetPreferences putPrefs,
			PreferenceTag tag, String value) {
		if (!processed.contains(tag.key())) {
			processed.add(tag.key());
			putPrefs.setValueOrNull(tag, value);
		}
	}

	public void setProxies(Collection proxies, ISetPreferences putPrefs) {
		setProxies(proxies, getEclipseProxyPrefs(), putPrefs);
	}

	/**
	 * When all enabled proxies of this family share one server, that server goes once into the
	 * common tags for the first proxy's target protocol, and each proxy's specific tags are
	 * cleared. Otherwise the common tags are cleared once and each proxy writes its specific host
	 * and port. The updated flag is returned for the caller to pass back on the next call.
	 */
	private boolean setProxyServer(Set processed, ISetPreferences putPrefs, ProxyForProtocol proxy,
			HashSet serverSameProxyProtocol, boolean commonPrefSet) {
		ProxyTags ctags;
		ProxyTags tags;
		ProxyPreferenceInternalUtil pi = ProxyPreferenceInternalUtil.INSTANCE;
		if (serverSameProxyProtocol.size() == 1) {
			if (!commonPrefSet) {
				ctags = pi.getProxyTags(new ProxyTagsKey(proxy.getProxyProtocol(),
						proxy.getTargetProtocol(), true));
				setProxyServer(processed, ctags, proxy.getProxyServer(), putPrefs);
				commonPrefSet = true;
			}
			tags = pi.getProxyTags(new ProxyTagsKey(proxy.getProxyProtocol(),
					proxy.getTargetProtocol(), false));
			setOnlyOnce(processed, putPrefs, tags.getHostTag(), null);
			setOnlyOnce(processed, putPrefs, tags.getPortTag(), null);
		} else {
			if (!commonPrefSet) {
				ctags = pi.getProxyTags(new ProxyTagsKey(proxy.getProxyProtocol(),
						proxy.getTargetProtocol(), true));
				setOnlyOnce(processed, putPrefs, ctags.getHostTag(), null);
				setOnlyOnce(processed, putPrefs, ctags.getPortTag(), null);
				commonPrefSet = true;
			}
			tags = pi.getProxyTags(new ProxyTagsKey(proxy.getProxyProtocol(),
					proxy.getTargetProtocol(), false));
			setProxyServer(processed, tags, proxy.getProxyServer(), putPrefs);
		}
		return commonPrefSet;
	}

	/**
	 * Writes the normalized host and port fields directly, so the stored values are trimmed and
	 * the host is lower case.
	 */
	private void setProxyServer(Set processed, ProxyTags proxyTags, ProxyServer proxyServer,
			ISetPreferences putPrefs) {
		setOnlyOnce(processed, putPrefs, proxyTags.getHostTag(), proxyServer.host);
		setOnlyOnce(processed, putPrefs, proxyTags.getPortTag(), proxyServer.port);

	}

}
