/*
 * Adds a ConPageExitConfirmation built from msg. The implicit no-argument parent constructor
 * leaves the fixed page null, so createNewPage is used.
 */
package com.ibm.cic.common.core.console.actions;

import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.pages.AConPage;
import com.ibm.cic.common.core.console.pages.ConPageExitConfirmation;

/**
 * Single page exit confirmation
 */
public class ConActionExitConfirmation extends ConActionAddPage {

	public ConActionExitConfirmation(String msg) {
		this.msg = msg;
	}

	@Override
	protected AConPage createNewPage(IConManager a_manager) {
		return new ConPageExitConfirmation(a_manager, msg);
	}

	String msg;

}
