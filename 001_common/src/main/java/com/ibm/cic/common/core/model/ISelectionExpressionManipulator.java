package com.ibm.cic.common.core.model;

/**
 * Indicates an {@link ISelectionExpressionContainer} whose selection expression can be inspected
 * for references to content selectors.
 */
public interface ISelectionExpressionManipulator extends ISelectionExpressionContainer {
    
    /**
     * Indicates if a selection expression of this object references content described by specified
     * selector.
     * @param i_selector the referenced selector
     * @return a boolean indicating if selection expression of this object references selector
     */
    public boolean isExpressionReferencing(IContentSelector i_selector);
}
