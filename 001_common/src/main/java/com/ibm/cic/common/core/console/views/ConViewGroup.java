/*
 * Composite view that keeps child views in insertion order and makes itself each child's parent
 * when it is added. Presenting and initializing go to every child in order. Action and key lookups
 * stop at the first child that returns non-null, so an earlier child wins when two children accept
 * the same input.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.utils.OutputFormatter;

import java.util.ArrayList;
import java.util.List;

public class ConViewGroup extends AConView {
	private List<IConView> m_views = new ArrayList<IConView>();

	public void addView(IConView v) {
		m_views.add(v);
		v.setParent(this);
	}

	@Override
	public void present(OutputFormatter a_output) {
		for (IConView v : m_views) {
			v.present(a_output);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		for (IConView v : m_views) {
			v.initialize();
		}
	}

	public void clear() {
		m_views.clear();
	}

	public IConAction getAction(IConIO a_input) {
		// Stays null when the group is empty or when no child accepts the input.
		IConAction return_value = null;

		for (IConView v : m_views) {
			return_value = v.getAction(a_input);
			if (return_value != null) {
				break;
			}
		}

		return return_value;
	}

	public int size() {
		return m_views.size();
	}

	public IConView get(int index) {
		return m_views.get(index);
	}

	@Override
	public String findKey(IConLineMatcher a_matcher) {
		for (IConView v : m_views) {
			String key = v.findKey(a_matcher);
			if (key != null) {
				return key;
			}
		}
		return null;
	}
}
