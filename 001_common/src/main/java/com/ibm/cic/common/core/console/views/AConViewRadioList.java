/*
 * Single-choice list view: subclasses supply the current selected index and receive the new one
 * when typed input matches an entry key, using the entry position that the superclass lookup
 * stamps on the returned action.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.actions.AConActionList;
import com.ibm.cic.common.core.console.manager.IConIO;

public abstract class AConViewRadioList extends ConViewList {

	public AConViewRadioList() {
		m_selectable = true;
	}

	public AConViewRadioList(String a_header, boolean a_verticalLayout) {
		super(a_header, a_verticalLayout);
		m_selectable = true;
	}

	protected abstract int getSelectedIndex();

	/**
	 * 
	 * @param a_index
	 *            Is index of item in entry list that is selected
	 */
	protected abstract void onSelectedIndex(int a_index);

	@Override
	public AConActionList getAction(IConIO a_input) {
		AConActionList action = super.getAction(a_input);
		if (action != null) {
			onSelectedIndex(action.getEntryIndex());
		}
		return action;
	}

	@Override
	protected String presentSelected(ConViewListEntry e, int index) {
		// Resets each entry's flag on every render, so only the entry at getSelectedIndex shows as
		// [X] and older flags do not linger.
		e.setSelected(index == getSelectedIndex());
		return super.presentSelected(e, index);
	}

}
