/*
 * Action whose run does nothing; INSTANCE is a shared object.
 */
package com.ibm.cic.common.core.console.actions;

public class ConActionNoAction extends AConActionList {
	public static ConActionNoAction INSTANCE = new ConActionNoAction();
}
