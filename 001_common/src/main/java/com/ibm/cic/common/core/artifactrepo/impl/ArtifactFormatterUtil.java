package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactRepositoryAdapter;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactRepositoryAdapters;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

public class ArtifactFormatterUtil {

	private ArtifactFormatterUtil() {

	}

	/**
	 * Formats the key with the adapter registered for its namespace, or returns null if there is none.
	 */
	public static String toUserString(IArtifactKey key, int options) {
		// Namespaces with no registered adapter give null, so callers need their own fallback
		// text.
		String ns = key.getNamespace();
		IArtifactRepositoryAdapter adapter = ArtifactRepositoryAdapters.getAdapter(ns);
		if (adapter == null) {
			return null;
		}
		return adapter.toUserString(key, options);
	}

	public static String toUserString(IArtifactKey key) {
		// Uses options value 1 as the default.
		return toUserString(key, 1);
	}
	
}
