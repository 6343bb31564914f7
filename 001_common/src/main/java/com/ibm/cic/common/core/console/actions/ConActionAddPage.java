/*
 * Action that adds a page to the console manager when run.
 */
package com.ibm.cic.common.core.console.actions;

import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.pages.AConPage;

public class ConActionAddPage extends AConActionList {
	private AConPage m_newPage;

	public ConActionAddPage(AConPage a_page) {
		this.m_newPage = a_page;
	}

	public ConActionAddPage() {
		super();
	}

	@Override
	public void run(IConManager a_conManager) {
		// A page given to the constructor wins. Otherwise createNewPage is asked, and a null
		// result adds no page.
		if (this.m_newPage != null) {
			a_conManager.addPage(this.m_newPage);
		} else {
			AConPage page = createNewPage(a_conManager);
			if (page != null) {
				a_conManager.addPage(page);
			}
		}
		super.run(a_conManager);
	}

	/**
	 * Returns null here, so subclasses override this to supply the page.
	 */
	protected AConPage createNewPage(IConManager a_manager) {
		return null;
	}

}
