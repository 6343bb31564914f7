package com.ibm.cic.common.core.artifactrepo.base;

import java.util.Collection;
import java.util.List;

/**
 * Provide access to a a raw list of Input/result records. Each IArtifactOperationRecord is specific to a given operation. The inputs and outputs are opaque
 * specific object that are specific to this operation (interpreted by the code performing this operation).
 * 
 */
public interface IMultiArtifactOperationArguments extends IArtifactOperation.IArtifactOperationArguments {

	/**
	 * Takes the input and constructs a new record based on this input. It returns the constructed record.
	 * 
	 * @param input
	 *            the operation input
	 * @return operation record instance
	 */
	IArtifactOperation.IArtifactOperationRecord addInput(IArtifactOperation.IArtifactOperationInput input);

	/**
	 * Adds a record to this task.
	 * 
	 * @param record
	 *            instance to add
	 */
	void addRecord(IArtifactOperation.IArtifactOperationRecord record);

	/**
	 * Adds a collection of records to this task.
	 * 
	 * @param records
	 *            collection to add
	 */
	void addRecords(Collection<IArtifactOperation.IArtifactOperationRecord> records);

	/**
	 * Gets task records.
	 * 
	 * @return a list of this task's records
	 */
	List<IArtifactOperation.IArtifactOperationRecord> getRecords();

	/**
	 * Gets read-write task records.
	 * 
	 * @return a modifiable list of the task's records
	 */
	List<IArtifactOperation.IArtifactOperationRecord> getModifiableRecords();

	/**
	 * Gets a record for this specified instance.
	 * 
	 * @param index
	 * @return an operation record
	 */
	IArtifactOperation.IArtifactOperationRecord getRecord(int index);

	/**
	 * Gets record count.
	 * 
	 * @return int value
	 */
	int getRecordCount();
}
