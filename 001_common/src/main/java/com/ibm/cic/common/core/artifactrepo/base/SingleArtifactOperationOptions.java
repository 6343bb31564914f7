/*
 * Options for a single-record artifact operation; it carries no settings of its own.
 */
package com.ibm.cic.common.core.artifactrepo.base;

/**
 * Options of the operation on one artifact record.
 */
public class SingleArtifactOperationOptions implements IArtifactOperation.IArtifactOperationOptions {

	public SingleArtifactOperationOptions() {
	}
}
