/*
 * Builds a page that asks the user to confirm exiting. On init it sets the exit header, then adds
 * a list that shows the stored question with a Yes entry, which runs the exit action, and a No
 * entry, which returns to the previous page.
 */
package com.ibm.cic.common.core.console.pages;

import com.ibm.cic.common.core.console.ConCommonCommandKeys;
import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.console.actions.ConActionExit;
import com.ibm.cic.common.core.console.actions.ConActionReturnToPreviousPage;
import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.views.ConViewList;

public class ConPageExitConfirmation extends AConPage {

	private String m_question;

	/**
	 * Creates an view containing confirmation for exit.
	 * @param controller wizard controller
	 * @param a_question question displayed on the user console
	 */

	public ConPageExitConfirmation(IConManager controller, String a_question) {
		super(controller);
		m_question = a_question;
	}

	@Override
	public void init() {
		// The String overload puts the previous page's header text and "> " in front when such a
		// header is found, so the header shows the path to this page.
		setHeaderView(Messages.PageExit_Header);

		ConViewList listView = new ConViewList(m_question, true);
		listView.addEntry(Messages.General_Yes, ConCommonCommandKeys.keys_Yes, ConActionExit.INSTANCE);
		listView.addEntry(Messages.General_No, ConCommonCommandKeys.keys_No, ConActionReturnToPreviousPage.INSTANCE_PREVIOUS);

		listView.setNewLineAfterList(false);

		addView(listView);
		super.init();
	}

}
