package com.ibm.cic.common.core.model;

import java.util.Set;

/**
 * A selector held by a fragment.
 * 
 */
public interface ISuFragmentSelector extends ISelectionExpressionManipulator {

    /**
     * Gets the selector identity.
     * 
     * @return the identity
     */
    public IIdentity getIdentity();

    /**
     * Sets the selector identity.
     * 
     * @param i_id identity of this content selector
     */
    public void setIdentity(IIdentity i_id);

    /**
     * Information holding the localizable name and description of this selector; may be null.
     */
    public Information getInformation();

    public void setInformation(Information m_clmInformation);

    /**
     * Returns container of this selector.
     * 
     * @return container of this selector
     */
    public ISuFragment getSuFragment();

    /**
     * Sets container of this selector.
     * 
     * @param i_hostFragment container
     */
    public void setSuFragment(ISuFragment i_hostFragment);

    /**
     * Raw Set of ISuFragmentSelector, namely the selectors added through addInternalSelection.
     */
    public Set getInternalSelections();

    /**
     * Adds a selector that this selector selects within the same fragment.
     */
    public void addInternalSelection(ISuFragmentSelector i_internalSelection);
}
