/*
 * A child of an assembly, named by the identity and version read from metadata. setContent links
 * the shareable entity or fragment once it has been found.
 */
package com.ibm.cic.common.core.model;

import org.osgi.framework.Version;

/**
 * A child of an assembly: an included shareable entity or an included fragment.
 */
public interface ISelectableNode {

	public IIdentity getIdentity();

	public Version getVersion();

	public void setVersion(Version version);

	/**
	 * Sets the content this node includes once it has been found.
	 * 
	 * @param content the shareable entity or fragment
	 */
	public void setContent(IContent content);
}
