/*
 * Holds the localized validation texts. At class load, each public static String field is filled
 * from the messages bundle entry whose key matches the field name, so a field and its key must
 * keep the same name.
 */
package com.ibm.cic.common.core.model.internal.validation;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.cic.common.core.model.internal.validation.messages"; //$NON-NLS-1$

	public static String ArtifactCheck_BadDot;

	public static String ArtifactCheck_EmptyId;

	public static String ArtifactCheck_InvalidTokenCharacter;

	public static String ArtifactCheck_ValidUsage;

	public static String ValidationService_ProgressInvokingValidators;

	public static String ValidationService_ProgressInvoking;

	public static String ValidationUtil_ERROR;

	public static String ValidationUtil_WARNING;

	public static String InconsistentIUValidation_TaskInconsistentIUs;

	public static String InconsistentIUValidation_InconsistentIUs;

	public static String InconsistentIUValidation_InconsistentIUsVariant;

	public static String InconsistentIUValidation_InconsistentIUParent;

	static {
        // Binds fields to keys by name, so renaming a field without renaming its key leaves that
        // field without its text.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

}
