/*
 * Combines the fix type with the offering-or-fix reference type and adds no members of its own.
 */
package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IFix;

public interface IFixReference extends IFix, IOfferingOrFixReference {

}
