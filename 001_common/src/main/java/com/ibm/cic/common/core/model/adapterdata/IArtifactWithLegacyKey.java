package com.ibm.cic.common.core.model.adapterdata;

/**
 * Corresponds to an artifact that exposes a simple string as its unique key (legacy).
 * To keep the model clean we don't expose the XML from the model.
 * If we need an XML representation, we create it on demand.
 */
@ Deprecated
public interface IArtifactWithLegacyKey {
	/**
	 * @return a string that can be specified in an old XML file
	 */
	public String getLegacyXMLKeyString();		
}
