package com.ibm.cic.common.core.model.validation;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.repository.IRepositoryGroup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Validation rules to run on content.
 */

public interface IValidator {
	/**
	 * @return display name of the validator
	 * @noreference This method is not intended to be referenced by clients.
	 */
	public String getDisplayName();
	
	/**
	 * Validates the given content.
	 * 
	 * @param content
	 *            The content currently under consideration
	 * @param secondary
	 *            Repositories providing additional content for validation
	 * @param monitor
	 *            used to report progress of the operation or detect if the operation
	 *            has been canceled.
	 * @return Validation status for this content.
	 */
	public IStatus validate(IContent content,
			IRepositoryGroup secondary,
			IProgressMonitor monitor);

}
