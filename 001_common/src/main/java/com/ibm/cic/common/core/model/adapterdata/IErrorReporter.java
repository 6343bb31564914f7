/*
 * Receives problems met while reading adapter data XML, named by element, attribute or text, and
 * gives the current line numbers of the parse so messages can point at their source.
 */
package com.ibm.cic.common.core.model.adapterdata;

import org.xml.sax.Attributes;

public interface IErrorReporter {
	void error(String message);

	void unexpectedElement(String localName, Attributes attributes);
	
	void unexpectedCharacterData(String text);

	void unexpectedAttribute(String elementName, String attributeName, String attributeValue);

	void invalidAttributeValue(String elementName, String attributeName, String attributeValue);
	
	void checkRequiredAttribute(String elementName, String attributeName, Object attributeValue);
	
	int getLineNumber();
	
	int getLastCharactersLineNumber();
}
