/*
 * Collects the records of an operation on several artifacts, together with a cancel flag and a
 * failure status for the whole operation. addRecords routes every record through addRecord, so a
 * subclass can intercept additions in that one method.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The arguments of an operation on several artifacts: one record per input.
 */
public class ArtifactRecords implements IMultiArtifactOperationArguments {

	/**
	 * Insertion order is kept, so getRecord(i) returns the i-th input or record added.
	 */
	private final List<IArtifactOperation.IArtifactOperationRecord> records = new ArrayList<IArtifactOperation.IArtifactOperationRecord>();
	/**
	 * volatile so that a cancel set on one thread is seen by other threads polling isCanceled.
	 */
	private volatile boolean canceled;
	private IStatus failedOperationStatus = Status.OK_STATUS;

	public ArtifactRecords() {
	}

	public IArtifactOperation.IArtifactOperationRecord addInput(IArtifactOperation.IArtifactOperationInput input) {
		// not through addRecord: a subclass checking its inputs there checks them in addInput too
		ArtifactRecord record = new ArtifactRecord(input);
		records.add(record);
		return record;
	}

	public void addRecord(IArtifactOperation.IArtifactOperationRecord record) {
		records.add(record);
	}

	public void addRecords(Collection<IArtifactOperation.IArtifactOperationRecord> newRecords) {
		for (IArtifactOperation.IArtifactOperationRecord record : newRecords) {
			addRecord(record);
		}
	}

	public List<IArtifactOperation.IArtifactOperationRecord> getRecords() {
		// A read-only view: callers see later additions but cannot change the list through it.
		return Collections.unmodifiableList(records);
	}

	public List<IArtifactOperation.IArtifactOperationRecord> getModifiableRecords() {
		// Returns the backing list itself, so changes made through it bypass addRecord.
		return records;
	}

	public IArtifactOperation.IArtifactOperationRecord getRecord(int index) {
		return records.get(index);
	}

	public int getRecordCount() {
		return records.size();
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled() {
		canceled = true;
	}

	public IStatus getFailedOperationStatus() {
		return failedOperationStatus;
	}

	public void setFailedOperationStatus(IStatus status) {
		this.failedOperationStatus = status;
	}
}
