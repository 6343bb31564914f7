/*
 * Gives an installer's display and internal versions as OSGi versions.
 */
package com.ibm.cic.common.core.repository;

import org.osgi.framework.Version;

/**
 * The versions of an installer: the one shown to users and the internal one.
 */
public interface IProvideAgentVersions {

	public Version getDisplayVersion();

	public Version getInternalVersion();
}
