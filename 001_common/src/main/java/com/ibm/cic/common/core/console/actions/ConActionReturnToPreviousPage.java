/*
 * Action that moves the console manager back to an earlier page.
 */
package com.ibm.cic.common.core.console.actions;

import com.ibm.cic.common.core.console.manager.IConManager;

public class ConActionReturnToPreviousPage extends AConActionList {
	public static ConActionReturnToPreviousPage INSTANCE_PREVIOUS = new ConActionReturnToPreviousPage(-1);
	public static ConActionReturnToPreviousPage INSTANCE_FIRST = new ConActionReturnToPreviousPage(1);
	private int m_returnRequest;

	public ConActionReturnToPreviousPage(int a_request) {
		this.m_returnRequest = a_request;
	}

	public ConActionReturnToPreviousPage() {
		this(-1);
	}

	@Override
	public void run(IConManager a_conManager) {
		// A negative request goes back that many pages, and zero or a positive value goes to that
		// page number. For example, INSTANCE_PREVIOUS (-1) goes back one page and INSTANCE_FIRST
		// (1) goes to page 1.
		if (m_returnRequest < 0) {
			a_conManager.returnToPreviousPage(Math.abs(m_returnRequest));
		} else {
			a_conManager.returnToPageNr(m_returnRequest);
		}
	}

	protected void setReturnRequest(int a_newRequest) {
		this.m_returnRequest = a_newRequest;
	}
}
