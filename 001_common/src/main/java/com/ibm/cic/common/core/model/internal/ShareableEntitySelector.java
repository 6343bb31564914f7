/*
 * Content selector whose only addition is collecting other shareable-entity selectors into the
 * internal selections list it inherits from ContentSelector.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IShareableEntitySelector;

/**
 * Content selector that collects internal shareable entity selections
 */
public class ShareableEntitySelector extends ContentSelector implements IShareableEntitySelector {

    public ShareableEntitySelector(IIdentity identity) {
        super(identity);
    }

    public void addInternalSelection(IShareableEntitySelector ius) {
        getInternalSelections().add(ius);
    }
}
