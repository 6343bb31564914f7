/*
 * The shared contract of features and feature groups, which form a tree through getParent. A
 * node's visibility depends on its ancestors, while required and default selection come from its
 * kind. The context form of isSelectedByDefault lets a dynamic kind be decided by evaluating its
 * expression. Applicability is evaluated separately and returns a status whose flags are read back
 * through hasApplicabilityFlag.
 */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

/**
 * What features and feature groups share: a kind, localizable information, a parent group and an
 * applicability expression.
 */
public interface IFeatureBase extends ISelectionExpressionContainer, IBuilderDataOwner {

	public FeatureKind getKind();

	public void setKind(FeatureKind kind);

	public Information getInformation();

	public void setInformation(Information information);

	/**
	 * @return the group holding this node, or null for the root group
	 */
	public IFeatureGroup getParent();

	public boolean isRequired();

	/**
	 * @return true if this node and every group above it are visible
	 */
	public boolean isVisible();

	public boolean isSelectedByDefault();

	/**
	 * @param context the context in which the kind expression of a dynamic kind is evaluated
	 * @return true if this node is selected by default in the context
	 */
	public boolean isSelectedByDefault(ISelectionExpression.EvaluationContext context);

	/**
	 * Evaluates the applicability expression of this node.
	 * 
	 * @param context the context
	 * @return OK when applicable, never null
	 */
	public IStatus evaluateApplicability(ISelectionExpression.EvaluationContext context);

	/**
	 * @param applicabilityStatus a status from evaluateApplicability
	 * @param flag an applicability flag
	 * @return true if the status carries the flag
	 */
	public boolean hasApplicabilityFlag(IStatus applicabilityStatus, int flag);
}
