/*
 * Contract for turning an artifact key into user-facing text; the caller chooses between id with
 * version or id alone by passing one of the two integer constants.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

public interface IArtifactFormatterAdapter {
	/**
	 * Format the key with id and version
	 */
	public static final int FORMAT_ID_AND_VERSION 	= 1;
	
	/**
	 * Format the key with id only
	 */
	public static final int FORMAT_ID_ONLY 			= 2;
	
	/**
	 * Format into a user suitable string which formats the key with the given format.
	 */
	public String toUserString(IArtifactKey key, int format);
}
