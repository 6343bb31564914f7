/*
 * Holds the localized message texts of this package as public static String fields of an
 * org.eclipse.osgi.util.NLS subclass. Each field starts null and gets its text only from the
 * static initializer, which passes the bundle base name and this class object to
 * Statuses.ST.initializeMessages. Any read of a static field first runs class initialization, so
 * callers always see the fields after that call has run.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.utils.Statuses;

public class Messages extends org.eclipse.osgi.util.NLS {
	/**
	 * Dotted base name of the message bundle, placed in this same package; the NON-NLS marker
	 * tells Eclipse's externalization tooling that this literal is not user text.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.model.internal.messages"; //$NON-NLS-1$

	/**
	 * The initializer receives only this class, so field names are what link each field to its
	 * bundle entry; renaming a field here needs the matching key in the bundle renamed as well.
	 */
	public static String AdapterDataParseUtil_argumentUsedMoreThanOnce;
	public static String AdapterDataParseUtil_emptyArgumentNotAllowed;
	public static String AdapterDataParseUtil_missingValueShowProperSyntax;

	/**
	 * Texts under the ArtifactReferenceParseUtil_ prefix; several come in pairs where one variant
	 * adds examples or sample syntax, such as badExpression and badExpressionGiveExamples.
	 */
	public static String ArtifactReferenceParseUtil_badExpression;
	public static String ArtifactReferenceParseUtil_badExpressionGiveExamples;
	public static String ArtifactReferenceParseUtil_badIdValue;
	public static String ArtifactReferenceParseUtil_badVersion;
	public static String ArtifactReferenceParseUtil_expectingTypeSpecificParameterInsteadOf;
	public static String ArtifactReferenceParseUtil_expectingTypeSpecificParameterOnlyInsteadOf;
	public static String ArtifactReferenceParseUtil_expressionAmbiguousMultipleMatchesExpanation;
	public static String ArtifactReferenceParseUtil_expressionColonSingleMatchExplanation;
	public static String ArtifactReferenceParseUtil_missingArguments;
	public static String ArtifactReferenceParseUtil_missingArgumentsGiveExamples;
	public static String ArtifactReferenceParseUtil_missingAttribute;
	public static String ArtifactReferenceParseUtil_sampleFullSyntax;
	public static String ArtifactReferenceParseUtil_sampleIdOnlySyntax;
	public static String ArtifactReferenceParseUtil_typeNotSupported;
	public static String ArtifactReferenceParseUtil_unknownArgumentsForType;

	/**
	 * Texts under the ArtifactTypesUtil_ prefix, paired as not registered versus registered
	 * multiple times, once for artifacts and once for types.
	 */
	public static String ArtifactTypesUtil_artifactNotRegistered;
	public static String ArtifactTypesUtil_artifactRegisteredMultipleTimes;
	public static String ArtifactTypesUtil_typeNotRegistered;
	public static String ArtifactTypesUtil_typeRegisteredMultipleTimes;

	/**
	 * Texts under the CICParser_ prefix; these names mix camel case with underscore-separated
	 * words, and they must still match their bundle keys exactly.
	 */
	public static String CICParser_attributeIgnoredInEnhancedFix;
	public static String CICParser_err_multiple_adapterSpecificData;
	public static String CICParser_error_parsing_meta_data;
	public static String CICParser_two_units_with_the_same_id;
	public static String CICParser_cannot_find_assembly_of;
	public static String CICParser_found_more_than_one_match_for_assembly;
	public static String CICParser_non_assembly_referenced;
	public static String CICParser_error_parsing;
	public static String CICParser_error_parsing_jar;
	public static String CICParser_cannot_find_selector_for_feature;
	public static String CICParser_offering_extra_feature_group;
	public static String CICParser_there_can_be_only_one_selection_expression;
	public static String CICParser_selector_id_is_one_of_the_predefineds;
	public static String CICParser_element_should_have_atleast_one_element;
	public static String CICParser_unit_has_incompatible_version;
	public static String CICParser_feature_kind_dynamic_should_have_expression;
	public static String CICParser_only_feature_kind_dynamic_can_have_expression;
	public static String CICParser_onlyFirstElementUsed;
	public static String CICParser_duplicate_iu;
	public static String CICParser_missing_metadata_version;
	public static String CICParser_duplicate_offering_include;

	public static String CicResolver_errMissingSuFragment;

	/**
	 * Fields whose names end in $uid, $explanation or $useraction share a base name with another
	 * field, so each such set is a group of related entries for one message; the dollar sign is
	 * legal in Java identifiers and keeps the suffix part of the same name.
	 */
	public static String ExtensionBundleUtils_bundleDoesNotProvideExtPoint;
	public static String ExtensionBundleUtils_bundleDoesNotProvideExtPointClass;
	public static String ExtensionBundleUtils_bundleDoesNotProvideExtPointClass$uid;
	public static String ExtensionBundleUtils_classCastException;
	public static String ExtensionBundleUtils_extensionCallFailed;
	public static String ExtensionBundleUtils_extensionCallFailed$uid;
	public static String ExtensionBundleUtils_failedToLoadExtension;

	/**
	 * Texts about extension classes that do not implement the required type, cannot be created, or
	 * are contributed more than once, under the ExtensionManager_ and Util_ prefixes.
	 */
	public static String ExtensionManager_class_for_extension_point_does_not_implement;
	public static String Util_class_for_extension_point_does_not_implement;
	public static String Util_failed_to_create_executable_extension;
	public static String Util_more_than_one_extension_for;

	public static String SelectorExpander_Expanding_features;
	public static String SelectorExpander_Required_component_incompatible_with_included_component;
	public static String SelectorExpander_Undefined_selector;
	public static String SelectorExpander_RSE_to_Install_context_resolved_to_wrong_SE;

	/**
	 * One text per feature kind, from NotAFeatureKind through SelectedAndNotVisible, under the
	 * FeatureKind_ prefix.
	 */
	public static String FeatureKind_NotAFeatureKind;
	public static String FeatureKind_RequiredAndVisible;
	public static String FeatureKind_RequiredAndNotVisible;
	public static String FeatureKind_SelectedByDefault;
	public static String FeatureKind_NotSelectedByDefault;
	public static String FeatureKind_SelectedByExpression;
	public static String FeatureKind_SelectedAndNotVisible;

	public static String Feature_MutuallyExclusiveFeaturesCannotBeRelated;
	public static String Feature_RelativesNotYetComputed;

	/**
	 * Each of the three FailedToLoadBundle entries below carries $uid, $explanation and
	 * $useraction companions, while the Stopping variant has only a $uid.
	 */
	public static String SelectionExpression_SelectedByStmtShouldHaveValue;
	public static String SelectionExpression_SelectedByStmtShouldNotHaveValue;
	public static String SelectionExpression_InvalidOperator;
	public static String SelectionExpression_FailedToLoadBundle;
	public static String SelectionExpression_FailedToLoadBundle$uid;
	public static String SelectionExpression_FailedToLoadBundle$explanation;
	public static String SelectionExpression_FailedToLoadBundle$useraction;
	public static String SelectionExpression_FailedToLoadBundleCoreException;
	public static String SelectionExpression_FailedToLoadBundleCoreException$uid;
	public static String SelectionExpression_FailedToLoadBundleCoreException$explanation;
	public static String SelectionExpression_FailedToLoadBundleCoreException$useraction;
	public static String SelectionExpression_FailedToLoadBundleException;
	public static String SelectionExpression_FailedToLoadBundleException$uid;
	public static String SelectionExpression_FailedToLoadBundleException$explanation;
	public static String SelectionExpression_FailedToLoadBundleException$useraction;
	public static String SelectionExpression_FailedToLoadBundleStopping;
	public static String SelectionExpression_FailedToLoadBundleStopping$uid;
	public static String SelectionExpression_FailedToLoadClassDueTo;
	public static String SelectionExpression_ClassShouldImplement;

	/**
	 * Texts for failures while processing extensions or evaluating an expression; three of the
	 * five carry a $uid companion and two have none.
	 */
	public static String SelectionExpression_ExceptionCaughtWhileProcessingExtension;
	public static String SelectionExpression_ExceptionCaughtWhileProcessingExtension$uid;
	public static String SelectionExpression_BundleDoesNotProvideForExtnPoint;
	public static String SelectionExpression_BundleDoesNotProvideForExtnPoint$uid;
	public static String SelectionExpression_ExceptionCaughtWhileProcessingExtensionsForExtnPoint;
	public static String SelectionExpression_ExceptionCaughtWhileEvaluatingExpressionInBundle;
	public static String SelectionExpression_BundleDoesNotProvideForClass;
	public static String SelectionExpression_BundleDoesNotProvideForClass$uid;

	public static String SelectionOperator_CannotHaveMoreThanOneOperand;
	public static String SelectionOperator_GivenOperandIsNull;

	/**
	 * Texts under the LicenseUtils_ prefix, one per enablement form: perm, term, term with
	 * duration, and trial.
	 */
	public static String LicenseUtils_enablementPerm;
	public static String LicenseUtils_enablementTerm;
	public static String LicenseUtils_enablementTermAndDuration;
	public static String LicenseUtils_enablementTrial;

	/**
	 * Install context scope names; unlike most other fields, these carry no class prefix.
	 */
	public static String NotAnInstallContextScope;
	public static String SystemInstallContextScope;
	public static String ProfileInstallContextScope;
	public static String NoneInstallContextScope;

	/**
	 * Texts under the FixUtil_ prefix, in plain, with-sample and internal-id-only variants.
	 */
	public static String FixUtil_offeringApplicability;
	public static String FixUtil_offeringApplicabilityWithSample;
	public static String FixUtil_offeringApplicabilityWithInternalIdOnly;

	/**
	 * Two numbered entries, each with a $uid companion.
	 */
	public static String NoInternalSize1;
	public static String NoInternalSize1$uid;
	public static String NoInternalSize2;
	public static String NoInternalSize2$uid;

	/**
	 * Texts under the CompositeChecker_ prefix for a missing required package or a package version
	 * that is too small or too large, each with a $uid companion.
	 */
	public static String CompositeChecker_Missing_Required_Package;
	public static String CompositeChecker_Missing_Required_Package$uid;
	public static String CompositeChecker_Package_Version_Too_Small;
	public static String CompositeChecker_Package_Version_Too_Small$uid;
	public static String CompositeChecker_Package_Version_Too_Large;
	public static String CompositeChecker_Package_Version_Too_Large$uid;

	static {
		// initialize resource bundle
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
