package com.ibm.cic.common.core.model;

/**
 * A wrapper around a fragment, including selection expressions that describe how the fragment is to
 * be included.
 * 
 * @see ISuFragment
 */
public interface IIncludedSuFragment extends ISelectableNode, ISelectionExpressionManipulator, IBuilderDataOwner {

    /**
     * Returns the wrapped fragment.
     * 
     * @return the wrapped fragment
     */
    public ISuFragment getSuFragment();

    /**
     * Sets the wrapped fragment.
     * 
     * @param i_fragment the fragment
     */
    public void setSuFragment(ISuFragment i_fragment);

}
