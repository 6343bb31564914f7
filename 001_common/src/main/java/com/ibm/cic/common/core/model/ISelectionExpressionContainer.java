/*
 * Gives read and write access to an object's single selection expression; CICParser fills it from
 * selectedBy and operator elements.
 */
package com.ibm.cic.common.core.model;

/**
 * An object holding a selection expression.
 */
public interface ISelectionExpressionContainer {

	/**
	 * @return the selection expression, or null when there is none
	 */
	public ISelectionExpression getExpression();

	public void setExpression(ISelectionExpression expression);
}
