/*
 * Gives the translated strings for one bundle path and loads them lazily. On the first lookup it
 * reads every language file that exists for the default locale, most specific first. It then
 * answers each key by scanning those files in that order. Missing or unreadable files are skipped,
 * so the list can be empty, and lookups then return the default value.
 */
package com.ibm.cic.common.core.repository.nls;

import com.ibm.cic.common.core.internal.utils.CicParserUtils;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The translated strings of a repository: the language files "&lt;bundle&gt;_&lt;lang&gt;.properties"
 * and "&lt;bundle&gt;.properties" at a local or remote location, searched from the most specific
 * language of the default locale to the base file.
 */
public class ContentResourceManager {

	private final String m_bundlePath;
	/**
	 * Null until the first lookup and fixed after that, so a later change of the default locale is
	 * not picked up.
	 */
	private List<Properties> m_bundles;

	/**
	 * @param bundlePath the location of the language files without the language and extension
	 */
	public ContentResourceManager(String bundlePath) {
		m_bundlePath = bundlePath;
	}

	/**
	 * Synchronized so that concurrent first lookups load the files only once.
	 */
	private synchronized List<Properties> getBundles() {
		if (m_bundles == null) {
			m_bundles = new ArrayList<Properties>();
			for (Iterator<String> it = NLSUtils.calculateBundleNames("").iterator(); it.hasNext();) { //$NON-NLS-1$
				String lang = it.next();
				// Example: for locale fr_CA and path "msgs", this tries "msgs_fr_CA.properties",
				// "msgs_fr.properties" and "msgs.properties", because the empty default name adds
				// no suffix.
				String path = m_bundlePath + (lang.length() > 0 ? "_" + lang : "") + ".properties"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Properties p = load(path);
				if (p != null) {
					m_bundles.add(p);
				}
			}
		}
		return m_bundles;
	}

	private static Properties load(String path) {
		InputStream in = null;
		try {
			in = CicParserUtils.getStreamForURL(new CicFileLocation(path).toURL());
			if (in == null) {
				return null;
			}
			Properties p = new Properties();
			p.load(in);
			return p;
		} catch (IOException e) {
			// A read failure is treated like a missing file, so that language is simply skipped.
			return null;
		} finally {
			if (in != null) {
				FileUtil.close(in);
			}
		}
	}

	/**
	 * @param key the key, with or without the leading '%'
	 * @return the translated string, or the default value if no language file holds the key
	 */
	public String getString(String key, String defaultValue) {
		if (key == null) {
			return defaultValue;
		}
		// The leading '%' is stripped for the lookup; a lone "%" is not a key and is looked up as
		// it stands.
		String k = NLSUtils.isNLKey(key) ? key.substring(1) : key;
		for (Properties p : getBundles()) {
			String value = p.getProperty(k);
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}
}
