/*
 * Base for operations run disk by disk that keeps the multi-record operation they serve. By
 * default it asks for the disk to be inserted; a subclass overrides requiresDiskInserted to skip
 * that.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationMultiple;

/**
 * Base of the operations done disk by disk: the disks are inserted unless an operation says it
 * does not read them.
 */
public abstract class AbstractDiskOperation implements IVolumeAccessByDisk.IDiskOperation {

	private final IArtifactOperationMultiple operation;

	protected AbstractDiskOperation(IArtifactOperationMultiple operation) {
		this.operation = operation;
	}

	public IArtifactOperationMultiple getOperation() {
		return operation;
	}

	public boolean requiresDiskInserted() {
		return true;
	}
}
