/*
 * Copies content digests from the attributes of a parsed XML element onto a mutable content info.
 * The one static method compares the qualified name of every attribute with each of the three
 * known algorithm names, and calls setDigestValue once for each match, in attribute order. An
 * element with only unrelated attributes leaves the content info untouched. All members are
 * static, and the private constructor keeps the class from being created.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IMutableContentInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.xml.sax.Attributes;

/**
 * The XML attributes that carry content digests: one attribute per algorithm, named by the
 * algorithm in upper case, with the digest as its value.
 */
public class DigestAttributes {

	/**
	 * The digest attribute names, in order of preference.
	 */
	public static final Collection<String> DIGEST_NAMES = Collections.unmodifiableList(Arrays.asList(new String[] { "SHA-256", "SHA-1", "MD5" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private DigestAttributes() {
	}

	/**
	 * Sets on the content info every digest given by the attributes.
	 * 
	 * @param attributes the attributes of an element
	 * @param ignoreCase whether attribute names in another case are read too
	 * @param contentInfo receives the digests
	 */
	public static void setDigestValues(Attributes attributes, boolean ignoreCase, IMutableContentInfo contentInfo) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			for (String digestName : DIGEST_NAMES) {
				// With ignoreCase, an attribute named sha-256 matches "SHA-256", and the digest is
				// stored under the upper case name from DIGEST_NAMES, not under the name as
				// written in the document.
				if (ignoreCase ? digestName.equalsIgnoreCase(name) : digestName.equals(name)) {
					contentInfo.setDigestValue(new DigestValue(digestName, attributes.getValue(i)));
				}
			}
		}
	}
}
