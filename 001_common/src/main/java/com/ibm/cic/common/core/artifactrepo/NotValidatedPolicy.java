/*
 * Defines the policy for content without a digest as a closed set of constants; the private
 * constructor allows no other instance than NVP_SILENT.
 */
package com.ibm.cic.common.core.artifactrepo;

/**
 * What is done with content that has no digest to validate it against.
 */
public final class NotValidatedPolicy {

	/**
	 * Content that cannot be validated is accepted without a message.
	 */
	public static final NotValidatedPolicy NVP_SILENT = new NotValidatedPolicy();

	private NotValidatedPolicy() {
	}
}
