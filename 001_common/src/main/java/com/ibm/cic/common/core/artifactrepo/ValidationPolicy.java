/*
 * Pairs a flag saying validation is required with the policy for content lacking digests.
 * Instances cannot change, and the private constructor allows no other instance than VP_SILENT.
 */
package com.ibm.cic.common.core.artifactrepo;

/**
 * Whether downloaded content is checked against digests, and what is done when no digest is
 * there to check it.
 */
public final class ValidationPolicy {

	/**
	 * Validation is required; content without a digest passes silently.
	 */
	public static final ValidationPolicy VP_SILENT = new ValidationPolicy(true, NotValidatedPolicy.NVP_SILENT);

	private final boolean validationRequired;
	private final NotValidatedPolicy notValidatedPolicy;

	private ValidationPolicy(boolean validationRequired, NotValidatedPolicy notValidatedPolicy) {
		this.validationRequired = validationRequired;
		this.notValidatedPolicy = notValidatedPolicy;
	}

	public boolean isValidationRequired() {
		return validationRequired;
	}

	public NotValidatedPolicy getNotValidatedPolicy() {
		return notValidatedPolicy;
	}
}
