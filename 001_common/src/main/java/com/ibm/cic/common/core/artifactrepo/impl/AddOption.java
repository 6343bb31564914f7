/*
 * Options for adding one artifact; it adds nothing to the single-record options it extends.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.base.SingleArtifactOperationOptions;

/**
 * Options of adding one artifact to a repository.
 */
public class AddOption extends SingleArtifactOperationOptions {

	public AddOption() {
	}
}
