package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IInstallableUnit;

import java.net.URL;

import org.eclipse.core.runtime.IAdaptable;
import org.xml.sax.Attributes;

/**
 * Callback interface driven by the SAX parse of one IU. initialize comes first, and then element
 * and character events are passed through as they arrive.
 */
public interface IAdapterDataParser extends IAdaptable {
	/**
	 * Called before parsing an IU or extension.
	 * @param iu the iu
	 * @param reporter the error reporter
	 */
	public void initialize(IInstallableUnit iu, IErrorReporter reporter);
	
	/**
	 * Called before processing a sax start element
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 */
	void startElement(String uri, String localName, String qName, Attributes attributes);
	
	/**
	 * Called before processing a sax end element
	 * @param arg0
	 * @param arg1
	 * @param arg2
	 */
	void endElement(String arg0, String arg1, String arg2);
	
	/**
	 * Called while processing a start element for an artifact contained in the &lt;artifacts&gt; element
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes of the element.
	 * @param keyString the artifact key string, or the legacy key string.  May be null.
	 * 
	 * @return the artifact that has been created for the element.
	 */
	IArtifact startArtifact(String uri, String localName, String qName, Attributes attributes, String keyString);
	
	/**
	 * Called after processing a sax end element of an artifact
	 */
	void endArtifact();
	
	/**
	 * Called while processing a start element for an artifact contained in the &lt;content&gt; element
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @param artAttrs
	 * 
	 * @return the artifact that has been created for the element.
	 */
	IArtifact startArtifactNoKey(String uri, String localName, String qName, Attributes attributes, ArtifactCommonAttributes artAttrs);
	
	/**
	 * Called before processing sax character data
	 * @param text
	 */
	void characters(String text);
	
	/**
	 * 
	 * @return The adapterData is order to store the parsed data for an IU
	 */
	IAdapterData getAdapterData();
	
	/**
	 * @return a URL pointing to the schema that can be used to validate content of this type
	 */
	URL getSchema();
	
	
}
