/*
 * A cache handler identified only by a fixed type and version string, both passed to the
 * superclass constructor.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.repository.AbstractRepositoryCacheHandler;

public class PersistenceRepositoryCacheHandler extends
		AbstractRepositoryCacheHandler {

	public static String REPOSITORY_TYPE = "PersistenceHandler"; //$NON-NLS-1$
	public static String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	public PersistenceRepositoryCacheHandler() {
		// The static fields are read at each construction, so later instances pick up changed
		// values.
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
	}
}
