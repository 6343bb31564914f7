/*
 * Tests whether a selection expression is the internal SelectionExpression.WithBundle variant.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.internal.SelectionExpression;

public class SelectionExpressionUtil {

    /**
     * A null expression yields false, because instanceof is false for a null reference.
     */
    public static boolean isWithBundle(ISelectionExpression expr) {
        return expr instanceof SelectionExpression.WithBundle;
    }

}
