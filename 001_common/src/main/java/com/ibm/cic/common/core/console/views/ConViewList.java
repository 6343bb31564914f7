/*
 * Console list view that renders named entries with typed keys and maps user input back to an
 * entry's action. Entries stay in insertion order in m_entryList, and present writes key, an
 * optional selection box and the name for each, either one per line or comma-separated on one
 * line, between the header and an optional blank line. getAction matches input against the keys
 * without regard to case and gives the action the whole list and the matched position; findKey
 * finds an entry by name and returns its first key.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.ConCommonCommandKeys;
import com.ibm.cic.common.core.console.actions.AConActionList;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.utils.OutputFormatter;

import java.util.ArrayList;
import java.util.List;

public class ConViewList extends AConView {

	/**
	 * One row of the list: display name, accepted keys, the action to run, optional caller data
	 * and a selection flag that is shown only when the list is selectable.
	 */
	public static class ConViewListEntry {
		private String m_name; // display name
		private String[] m_keys; // string to be typed in to do action on item
		private AConActionList m_action; // action to be executed if user
		// types key
		private Object m_context;
		private boolean m_selected;

		ConViewListEntry(String a_name, String[] a_keys, AConActionList a_action, boolean a_selected) {
			super();
			m_name = a_name; // display name
			m_keys = a_keys; // string to be typed in to do action on item
			m_action = a_action;
			m_selected = a_selected;
		}

		ConViewListEntry(String a_name, String[] a_keys, AConActionList a_action) {
			this(a_name, a_keys, a_action, false);
		}

		ConViewListEntry(String a_name, AConActionList a_action) {
			// Entries built here have no keys, so they are displayed but never matched by
			// getAction or findKey.
			this(a_name, CicConstants.EMPTY_STR_ARRAY, a_action);
		}

		public String getName() {
			return m_name;
		}

		public void setName(String a_name) {
			m_name = a_name;
		}

		String[] getKeys() {
			return m_keys;
		}

		void setKeys(String[] a_keys) {
			m_keys = a_keys;
		}

		AConActionList getAction() {
			return m_action;
		}

		/**
		 * Get any extra data
		 */
		public Object getContext() {
			return m_context;
		}

		/**
		 * Set any extra data
		 */
		public void setContext(Object a_context) {
			m_context = a_context;
		}

		public boolean isSelected() {
			return m_selected;
		}

		public void setSelected(boolean a_selected) {
			this.m_selected = a_selected;
		}

		public String toString() {
			return getName() + "," + ((m_keys.length > 0) ? m_keys[0] : "no keys");
		}
	}

	boolean m_verticalLayout; // if true multi-line list
	protected List<ConViewListEntry> m_entryList = new ArrayList<ConViewListEntry>();

	private String m_header; // optional header string
	private boolean m_newLineAfterList = true; // leave blank line after list if true
	/**
	 * When true, presentSelected puts a "[X] " or "[ ] " box before each name; subclasses switch
	 * it on.
	 */
	protected boolean m_selectable = false;

	public ConViewList(String a_header, boolean a_verticalLayout) {
		super();
		setHeader(a_header);
		m_verticalLayout = a_verticalLayout;
	}

	public ConViewList() {
		this(null, true);
	}

	public ConViewList(String a_header) {
		this(a_header, true);
	}

	public void setNewLineAfterList(boolean a_newLineAfterList) {
		m_newLineAfterList = a_newLineAfterList;
	}

	public boolean isNewLineAfterList() {
		return m_newLineAfterList;
	}

	public void setHeader(String a_header) {
		m_header = a_header;
	}

	public ConViewListEntry addEntry(String a_name, String[] a_keys, AConActionList a_action) {
		ConViewListEntry newEntry = new ConViewListEntry(a_name, a_keys, a_action);
		m_entryList.add(newEntry);
		return newEntry;
	}

	public ConViewListEntry addEntry(String a_name, String key, AConActionList a_action) {
		return addEntry(a_name, new String[] { key }, a_action);
	}

	public ConViewListEntry addEntry(String a_name) {
		return addEntry(a_name, ConCommonCommandKeys.keys_NoKeys, null);
	}

	/**
	 * Find action
	 * 
	 * @return action, if input matches, else null
	 */
	@Override
	public AConActionList getAction(IConIO a_input) {
		String input = a_input.getString();
		// Counts entries, not keys, and advances only after all keys of an entry have been
		// checked, so an entry with several keys still occupies one index.
		int index = 0;

		for (ConViewListEntry e : m_entryList) {
			for (String s : e.getKeys()) {
				// The first match in list order wins, so if two entries share a key the earlier
				// entry is returned.
				if (input.equalsIgnoreCase(s)) {
					AConActionList action = e.getAction();
					// give selection action reference to list entry list
					if (action != null) {
						// The action receives the live list and the position so it can work on the
						// matched entry; an entry with a null action still ends the search, and
						// null is returned.
						action.setList(m_entryList);
						action.setEntryIndex(index);
					}
					return action;
				}
			}
			index++;
		}
		return null;
	}

	@Override
	public void present(OutputFormatter a_output) {
		presentHeader(a_output);
		a_output.incTab();
		int i = 0;
		for (ConViewListEntry e : m_entryList) {
			if (m_verticalLayout) {
				a_output.appendT(presentKey(e, i));
				a_output.appendNT(presentSelected(e, i));
				a_output.appendNTnl(presentName(e, i));
			} else {
				// In horizontal layout no newline is written per entry, so entries A, B and C form
				// one line joined by ", ".
				if (i > 0) {
					a_output.appendNT(", ");
				}
				a_output.appendT(presentKey(e, i));
				a_output.appendNT(presentSelected(e, i));
				a_output.appendNT(presentName(e, i));
			}
			i++;
		}
		a_output.decTab();
		presentTail(a_output);
	}

	protected String presentKey(ConViewListEntry e, int index) {
		String[] keys = e.getKeys();
		if (keys.length == 0) {
			// Six spaces match the width of the "%4s. " form, so names in keyless rows line up
			// with those in keyed rows.
			return "      ";
		}
		// Right-aligns the first key in four characters, so "1" becomes "   1. "; a key longer
		// than four characters widens that row's column.
		return String.format("%4s. ", e.getKeys()[0]);
	}

	protected String presentSelected(ConViewListEntry e, int index) {
		String return_value = "";
		if (m_selectable) {
			return_value = "[" + (e.isSelected() ? "X" : " ") + "] ";
		}
		return return_value;
	}

	protected String presentName(ConViewListEntry e, int index) {
		return e.getName();
	}

	/**
	 * present header, including label and maybe titles to columns
	 */
	protected void presentHeader(OutputFormatter a_output) {
		if (m_header != null) {
			a_output.appendTnl(m_header);
		}
	}

	protected void presentTail(OutputFormatter a_output) {
		if (m_newLineAfterList)
			a_output.nl();
	}

	public void clearList() {
		m_entryList.clear();
	}

	@Override
	public String findKey(IConLineMatcher a_matcher) {
		for (ConViewListEntry e : m_entryList) {
			// 1 means the matcher matched the entry name
			if (a_matcher.matches(e.getName()) == 1) {
				String[] keys = e.getKeys();
				return (keys.length > 0) ? e.getKeys()[0] : null;
			}
		}

		return null;
	}

}
