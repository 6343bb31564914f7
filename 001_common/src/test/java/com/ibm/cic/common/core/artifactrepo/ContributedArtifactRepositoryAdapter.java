/*
 * Test adapter that formats keys from their id and version and declares no artifact types.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.IArtifactTypeKeyMapper;

/**
 * The adapter the test fragment contributes on <code>artifactRepositoryAdapter</code> (namespace
 * "fmt", in fragment.xml): it formats a key as its id, then its version unless asked for the id
 * only. It has no artifact types.
 */
public class ContributedArtifactRepositoryAdapter implements IArtifactRepositoryAdapter {

	public String toUserString(IArtifactKey key, int format) {
		// Any format other than FORMAT_ID_ONLY appends a space and then the version, for example
		// org.x 1.2.0.
		return format == FORMAT_ID_ONLY ? key.getId().getId() : key.getId().getId() + ' ' + key.getVersion();
	}

	public String[] getSupportedArtifactTypes() {
		// An empty array rather than null, so callers can iterate over it.
		return new String[0];
	}

	public IArtifactTypeKeyMapper getTypeKeyMapper(String type) {
		return null;
	}
}
