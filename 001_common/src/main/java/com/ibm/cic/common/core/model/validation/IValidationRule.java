/*
 * Declares a validation rule that checks a target object with context fields, returning an
 * IStatus.
 */
package com.ibm.cic.common.core.model.validation;

import org.eclipse.core.runtime.IStatus;

public interface IValidationRule {

	public void initialize();

	public IStatus execute(Object target, Object[] contextFields);

	public void complete();
}
