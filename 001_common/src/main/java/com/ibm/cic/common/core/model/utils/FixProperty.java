/*
 * Decides whether a fix counts as recommended, based on its availability and its properties.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixProperties;
import com.ibm.cic.common.core.repository.UnavailableUtils;

public class FixProperty extends OfferingOrFixProperty implements IFixProperties {
    public static boolean isRecommended(IFix fix) {
        if (fix == null) {
            return false;
        }
        if (UnavailableUtils.isUnavailable(fix)) {
            return false;
        }
        // A missing property counts as recommended; only a value equal to CommonDef.False,
        // ignoring case, makes the fix not recommended.
        return !CommonDef.False.equalsIgnoreCase(fix.getProperties().getProperty("recommended", "true")); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
