package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.utils.OutputFormatter;

/**
 * A part of a console screen: present renders it and getAction maps typed input. Views here return
 * null from getAction and findKey when nothing matches.
 */
public interface IConView {
	/**
	 * Create output for console.
	 */
	void present(OutputFormatter a_output);

	/**
	 * Get action from user command and the presented view.
	 */
	IConAction getAction(IConIO a_input);

	/**
	 * Set parent view.
	 */
	void setParent(IConView a_parent);

	/**
	 * Get parent view, to use if we need to go back.
	 */
	IConView getParent();

	/**
	 * This is the place where the view can initialize itself. It should clear the
	 * previous contents before adding any items to it.
	 */
	void initialize();

	/**
	 * If the view has a list of selections, attempt to match the matcher on one of
	 * these strings and return the associated key string if found.
	 */
	String findKey(IConLineMatcher a_matcher);

}
