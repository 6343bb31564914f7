package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.FeatureKind;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISelectionExpressionContainer;
import com.ibm.cic.common.core.model.Information;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base for features and groups. It holds kind, information, parent and applicability expression; a
 * dynamic kind also gets its own holder for a kind expression.
 */
abstract class AbstractFeatureBase extends BuilderDataContainer implements IFeatureBase, ISelectionExpressionContainer {

	private FeatureKind kind;
	private Information information;
	private IFeatureGroup parent;
	private ISelectionExpression expression;
	// kind dynamically sets the kindExpr but because we don't have
	// any mutators on ISelectionExpression we need a placeholder
	private ISelectionExpressionContainer kindExprHolder;

	public AbstractFeatureBase() {
		super();
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#getKind()
	 */
	public FeatureKind getKind() {
		return kind;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#setKind(FeatureKind)
	 */
	public void setKind(FeatureKind kind) {
		// Setting any kind other than DYNAMICALLY_SELECTED drops the holder, so a kind expression
		// set earlier is lost. Setting DYNAMICALLY_SELECTED again replaces the holder with an
		// empty one.
		this.kind = kind;
		// create a holder for the expression if we're dynamic
		if (FeatureKind.DYNAMICALLY_SELECTED.equals(this.kind))
			kindExprHolder = new KindExprHodler();
		else
			kindExprHolder = null;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#getInformation()
	 */
	public Information getInformation() {
		return information;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#getParent()
	 */
	public IFeatureGroup getParent() {
		return parent;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#setInformation(Information)
	 */
	public void setInformation(Information info) {
		this.information = info;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#isRequired()
	 */
	public boolean isRequired() {
		// Throws NullPointerException if no kind has been set.
		return kind.isRequired();
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#isSelectedByDefault()
	 */
	public boolean isSelectedByDefault() {
		return isSelectedByDefault(ISelectionExpression.NULL_EVALUATION_CONTEXT);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#isSelectedByDefault(ISelectionExpression.EvaluationContext)
	 */
	public boolean isSelectedByDefault(ISelectionExpression.EvaluationContext context) {
		//check if kind is selected by default
		if (kind.isSelectedByDefault())
			return true;
		//if dynamic, check expression
		if (hasKindExpression()) {
			// When bundles are ignored, a dynamic feature counts as selected without evaluating
			// its expression.
			if (context.mustIgnoreBundles())
				return true;
			IStatus status = getKindExpression().evaluate(context);
			// Evaluation must not yield INFO severity. A null status counts as not selected, and
			// only an OK status counts as selected.
			assert (status == null || status.getSeverity() != IStatus.INFO);
			return status == null ? false : status.isOK();
		}
		// Kinds that are neither selected by default nor carry a kind expression are not selected
		// by default.
		return false;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IFeatureBase#isVisible()
	 */
	public boolean isVisible() {
		// A feature under a parent is visible only if its own kind and every ancestor are visible.
		if (parent != null) {
			if (kind.isVisible() && parent.isVisible())
				return true;
			return false;
		}
		//leaf is only referenced by group
		return kind.isVisible();
	}

	/**
	 * used both by groups and features,
	 * always returns a valid status, never null
	 * 
	 * @see com.ibm.cic.common.core.model.IApplicabilityEvaluation#evaluateApplicability(com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext)
	 */
	public IStatus evaluateApplicability(ISelectionExpression.EvaluationContext context) {
		ISelectionExpression expr = getExpression();
		// With no expression the feature is applicable. A null result from evaluate becomes
		// CANCEL_STATUS, so the caller never gets null.
		IStatus status = (expr == null) ? Status.OK_STATUS : expr.evaluate(context);
		assert (status == null || status.getSeverity() != IStatus.INFO);
		return status == null ? Status.CANCEL_STATUS : status;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IApplicabilityEvaluation#hasApplicabilityFlag(IStatus, int)
	 */
	public boolean hasApplicabilityFlag(IStatus applicabilityStatus, int flag) {
		return Util.hasApplicabilityFlag(applicabilityStatus, flag);
	}

	/**
	 * used both by groups and features
	 * @see com.ibm.cic.common.core.model.ISelectionExpressionContainer#getExpression()
	 */
	public ISelectionExpression getExpression() {
		return expression;
	}

	/**
	 * used both by groups and features
	 * @see com.ibm.cic.common.core.model.ISelectionExpressionContainer#setExpression(com.ibm.cic.common.core.model.ISelectionExpression)
	 */
	public void setExpression(ISelectionExpression expr) {
		this.expression = expr;
	}

	/**
	 * @return string
	 */
	public final String toString() {
		// Example output: <featureGroup name='x' kind='k' extra/>. Name and kind are left out when
		// null.
		StringBuffer sb = new StringBuffer("<");
		sb.append(getElementImage());
		Information info = getInformation();
		if (info != null)
			sb.append(" name='").append(info.getName()).append('\'');
		FeatureKind fk = getKind();
		if (fk != null)
			sb.append(" kind='").append(fk).append('\'');
		String more = getAdditionalAttributes();
		if (more != null) {
			String space = " ";
			// Adds a space only if the subclass string does not already start with one.
			if (!more.startsWith(space))
				sb.append(space); //add a space to separate attributes
			sb.append(more);
		}
		sb.append("/>");
		return sb.toString();
	}

	/**
	 * Returns any additional attributes of the XML output
	 * @return
	 */
	protected String getAdditionalAttributes() {
		return null;
	}

	/**
	 * Returns a unique identifier for the subclass.
	 * @return string
	 */
	protected abstract String getElementImage();

	/**
	 * @param group
	 */
	protected void setParent(IFeatureGroup group) {
		this.parent = group;
	}

	//equals hashCode is identity

	/**
	 * @return boolean
	 */
	boolean hasKindExpression() {
		// True only for a dynamic kind whose holder has an expression assigned.
		if (kindExprHolder != null && kindExprHolder.getExpression() != null)
			return true;
		return false;
	}

	ISelectionExpression getKindExpression() {
		if (kindExprHolder != null)
			return kindExprHolder.getExpression();
		return null;
	}

	/**
	 * Returns null unless the kind is DYNAMICALLY_SELECTED. Callers set the kind expression
	 * through this holder.
	 */
	ISelectionExpressionContainer getKindExpressionHolder() {
		return kindExprHolder;
	}

	/**
	 * Mutable slot for the kind expression, needed because ISelectionExpression has no mutators.
	 */
	private static final class KindExprHodler implements ISelectionExpressionContainer {

		private ISelectionExpression expr;

		public ISelectionExpression getExpression() {
			return expr;
		}

		public void setExpression(ISelectionExpression expr) {
			this.expr = expr;
		}
	}
}
