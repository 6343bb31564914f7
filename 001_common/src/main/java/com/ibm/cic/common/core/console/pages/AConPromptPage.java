package com.ibm.cic.common.core.console.pages;

import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.views.ConViewGroup;
import com.ibm.cic.common.core.utils.OutputFormatter;

/**
 * Base class for a prompt page. A prompt page can have view contents; when
 * nothing in them matches the input, the entered text is handled as a prompt.
 */
public abstract class AConPromptPage extends AConPage {

	/**
	 * Creates a new instance of the page.
	 * @param manager the manager controlling this page
	 */
	public AConPromptPage(IConManager manager) {
		super(manager);
	}

	/**
	 * Removes the footer view and initializes the page.
	 */
	@Override
	public void init() {
		// Prompt pages show no footer; the prompt text is taken as input.
		setFooterView(null);
		super.init();
	}

	/**
	 * Create the contents to be presented for this prompt page. The child views to
	 * be shown should be added to the passed <code>a_contents</code> instance.
	 * @param a_contents view group where the contents views should be added to
	 */
	protected abstract void createContents(ConViewGroup a_contents);

	/**
	 * Clears all existing contents and calls the method
	 * {@link #createContents(ConViewGroup)} that creates the contents for the page.
	 */
	@Override
	public void present(OutputFormatter a_output) {
		// Contents are cleared and rebuilt on every presentation so they reflect current state and
		// do not pile up.
		clear();
		createContents(this);
		super.present(a_output);
	}

	/**
	 * Returns the action of the page contents matching the input. If none matches,
	 * the action for the entered prompt text is returned.
	 * @return the action to execute
	 */
	@Override
	public IConAction getAction(IConIO a_input) {
		// Views of the page take precedence. The entered text is handled as a prompt only when
		// none of them matches.
		IConAction return_value = super.getAction(a_input);
		if (return_value == null) {
			return getPromptAction(a_input.getString());
		}
		return return_value;
	}

	/**
	 * Return an action to be executed based on the current prompt input.
	 * @param a_input text entered by the user
	 * @return an action for the current prompt.
	 */
	protected abstract IConAction getPromptAction(String a_input);
}
