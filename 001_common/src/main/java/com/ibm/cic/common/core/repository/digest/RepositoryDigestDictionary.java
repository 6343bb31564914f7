/*
 * Collects translated key/value properties for one language and writes them as a dictionary
 * element whose lang attribute is that language. Entries are added one at a time with addProperty,
 * and emitXML writes them all through XMLWriter.write.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.XMLWriter;

/**
 * Contains the <code>dictionary</code> element
 */
class RepositoryDigestDictionary implements IRepositoryDigestXML {
	/**
	 * Each entry added by addProperty becomes element content when emitXML runs; putting an
	 * existing key replaces its value.
	 */
	private final LinkedProperties m_properties = new LinkedProperties();
	private final String m_lang;

	RepositoryDigestDictionary(String a_lang) {
		m_lang = a_lang;
	}

	String getProperty(String key) {
		return m_properties.getProperty(key);
	}

	void addProperty(String key, String value) {
		m_properties.put(key, value);
	}

	String getLang() {
		return m_lang;
	}

	/**
	 * Checks only the entries; a dictionary with a language but no properties counts as empty.
	 */
	boolean isEmpty() {
		return m_properties.isEmpty();
	}

	public String toString() {
		return "lang:'" + m_lang + "' <" + m_properties.size() + "> entries"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	void emitXML(XMLWriter writer) {
		writer.start(IRepositoryDigestXML.Elements.DICTIONARY);
		writer.attribute(IRepositoryDigestXML.Attrs.LANG, m_lang);
		writer.write(m_properties);
		writer.end(IRepositoryDigestXML.Elements.DICTIONARY);
	}
}
