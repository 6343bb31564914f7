/*
 * Base action that holds a list of view list entries and an index into it. getContextEntry returns
 * the chosen entry, and run does nothing here.
 */
package com.ibm.cic.common.core.console.actions;

import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.views.ConViewList;

import java.util.List;

public abstract class AConActionList implements IConAction {
	private List<ConViewList.ConViewListEntry> m_entryList;
	private int m_entryIndex;

	@Override
	public void run(IConManager a_conManager) {

	}

	/**
	 * setList and setEntryIndex must be called first. A null list or an index outside the list
	 * makes this call throw.
	 */
	public ConViewList.ConViewListEntry getContextEntry() {
		return getList().get(getEntryIndex());
	}

	public int getEntryIndex() {
		return m_entryIndex;
	}

	public List<ConViewList.ConViewListEntry> getList() {
		return m_entryList;
	}

	public void setList(List<ConViewList.ConViewListEntry> a_entryList) {
		this.m_entryList = a_entryList;
	}

	public void setEntryIndex(int a_entryIndex) {
		this.m_entryIndex = a_entryIndex;
	}

}
