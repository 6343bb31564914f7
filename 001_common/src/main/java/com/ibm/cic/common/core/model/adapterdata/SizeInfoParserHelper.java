/*
 * Turns the attributes of a sizeInfo element into an install size record, sending bad or unknown
 * attributes to the reporter, and writes such a record back as XML.
 */
package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.downloads.SizeInfo;

import org.xml.sax.Attributes;

public class SizeInfoParserHelper implements IXMLConstants{
	
	private final IErrorReporter reporter;
	
	public SizeInfoParserHelper(IErrorReporter reporter) {
		this.reporter = reporter;
	}

	public IInstallSizeInfo parseSizeInfoElement(final String element,
			String qName, Attributes attributes) {
		SizeInfo sizeInfo = new SizeInfo();

		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getLocalName(i); 
			// Values are trimmed first, so " 42 " parses as 42.
			String value = attributes.getValue(i).trim();
			if (name.equals(SIZEINFO_INSTALL_SIZE)) {
				try {
					long size = Long.parseLong(value);
					sizeInfo.setInstallSize(size);
				} catch (NumberFormatException e) {
					// The bad value is reported and parsing goes on, so the size stays at what
					// SizeInfo starts with.
					reporter.invalidAttributeValue(element, name, value);
				}
			} else {
				reporter.unexpectedAttribute(SIZEINFO_ELEMENT_NAME, name, value);
			}
		}
		// The size is read once here, so the returned record never changes and never carries an
		// artifact.
		final long installSize = sizeInfo.getInstallSize();
		return new IInstallSizeInfo() {

			public IArtifact getArtifact() {
				return null;
			}

			public long getInstallSize() {
				return installSize;
			}
			
			public String toString() {
				return toXML(this);
			}
		};
	}

	/**
	 * For example, a size of 1024 gives <sizeInfo installSize='1024' />.
	 */
	public static String toXML(IInstallSizeInfo installSizeInfo) {
		StringBuffer buffer = new StringBuffer();
		buffer.append('<');
		buffer.append(SIZEINFO_ELEMENT_NAME);
		buffer.append(' ');

		buffer.append(SIZEINFO_INSTALL_SIZE);
		buffer.append("='");
		buffer.append(installSizeInfo.getInstallSize());
		buffer.append("' ");

		buffer.append("/>");
		return buffer.toString();
	}
}
