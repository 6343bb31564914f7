package com.ibm.cic.common.core.console.pages;

import com.ibm.cic.common.core.console.ConCommonCommandKeys;
import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.console.actions.AConActionList;
import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.views.ConViewGroup;
import com.ibm.cic.common.core.console.views.ConViewHeader;
import com.ibm.cic.common.core.console.views.ConViewList;
import com.ibm.cic.common.core.console.views.ConViewText;
import com.ibm.cic.common.core.console.views.IConView;
import com.ibm.cic.common.core.utils.OutputFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for pages that encapsulate IPages presenting them one at a time
 * and allowing "Next", "Previous", "Cancel" and "Finish" actions.
 */
public abstract class AConPageWizard extends AConPage {
	/**
	 * Stack of indexes of pages already shown; the top entry is the page Back returns to.
	 */
	private List<Integer> m_previousPageIndexes = new ArrayList<Integer>();
	/**
	 * Starts at -1 so the first search for a valid page begins at index 0.
	 */
	protected int m_currentPageIndex = -1;

	ConViewList m_navigationListView;

	private String m_finishButtonName;
	private String[] m_finishButtonKeys;

	/**
	 * Returns if canFinish requirements are met and wizard can be finished.
	 *
	 * @return <code>true</code> wizard is complete <code>false</code> otherwise
	 */
	protected abstract boolean canFinish();

	/**
	 * Action executed when the finish command is encountered.
	 *
	 * @return the action to execute.
	 */
	protected abstract AConActionList getFinishAction();

	/**
	 * Action executed when the cancel command is encountered.
	 *
	 * @return the action to execute.
	 */
	protected abstract AConActionList getCancelAction();

	/**
	 * Creates the wizard.
	 *
	 * @param manager the controller that controls the wizard.
	 */
	public AConPageWizard(IConManager manager) {
		super(manager);
	}

	/**
	 * Add a fully created page to the current wizard. The page's footer view is
	 * removed and the page is added to the wizard's view group.
	 *
	 * @param a_page page to add to wizard.
	 */
	protected void addPage(AConPage a_page) {
		// The wizard draws its own navigation footer below the current page. Keeping the page's
		// footer would show two prompts.
		a_page.setFooterView(null);
		addView(a_page);
	}

	/**
	 * Set the key name map to be displayed and the string to be displayed for the
	 * finish button. This can be overwritten later.
	 *
	 * @param keys keys that select the finish entry
	 * @param a_finishButtonName text shown for the finish entry
	 */
	protected void setFinishButtonKeyName(String[] keys, String a_finishButtonName) {
		m_finishButtonKeys = keys;
		m_finishButtonName = a_finishButtonName;
	}

	protected String getFinishButtonName() {
		return m_finishButtonName;
	}

	/**
	 * Sets initial page that will be displayed when the wizard flips forward the
	 * first time. Initializes navigation list view to be used.
	 */
	@Override
	public void init() {
		// The current index must be set before the footer is built and before the current page is
		// initialized in initialize().
		m_currentPageIndex = getNextValidPageIndex();
		// create navigation and add it to wiz page footer to be added as footer view
		// to the page to be presented.
		ConViewGroup footer = new ConViewGroup();
		// The navigation list is created empty here and refilled on every presentation.
		m_navigationListView = new ConViewList(null, false);
		footer.addView(m_navigationListView);
		footer.addView(new ConViewText(AConPage.FOOTER, false));
		setFooterView(footer);
		super.init();
	}

	/**
	 * @return index of the first page after the current one that is not skipped,
	 *         or -1 if there is none.
	 */
	private int getNextValidPageIndex() {
		// Views that are not pages, and pages whose skipPage() is true, are passed over.
		// skipPage() is checked each time the wizard looks ahead, not once up front.
		for (int i = m_currentPageIndex + 1; i < size(); i++) {
			IConView v = get(i);
			if (v instanceof AConPage) {
				AConPage page = (AConPage) v;
				if (!page.skipPage()) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Calls present of the currently shown page and then presents the navigation
	 * footer.
	 */
	@Override
	public void present(OutputFormatter a_output) {
		a_output.nl();
		AConPage currentPage = getCurrentPage();
		if (currentPage != null) {
			currentPage.present(a_output);
			presentFooter(currentPage, a_output);
		}
	}

	AConPage getCurrentPage() {
		int size = size();
		// Returns null when the index is past the end or the view there is not a page.
		if (size > 0 && m_currentPageIndex >= 0 && m_currentPageIndex < size) {
			IConView v = get(m_currentPageIndex);
			if (v instanceof AConPage) {
				AConPage page = (AConPage) v;
				return page;
			}
		}
		return null;
	}

	AConPage getPreviousPage() {
		if (canFlipToPrevious()) {
			IConView v = get(m_previousPageIndexes.get(m_previousPageIndexes.size() - 1).intValue());
			if (v instanceof AConPage) {
				return (AConPage) v;
			}
		}
		return null;
	}

	boolean canFlipToPrevious() {
		if (m_previousPageIndexes.size() > 0) {
			return true;
		}
		return false;
	}

	void flipToPrevious() {
		if (canFlipToPrevious()) {
			// Read the top index before removing it; this order pops the stack.
			m_currentPageIndex = m_previousPageIndexes.get(m_previousPageIndexes.size() - 1).intValue();
			m_previousPageIndexes.remove(m_previousPageIndexes.size() - 1);
		}
	}

	boolean canFlipToNext() {
		AConPage currentPage = getCurrentPage();
		// Next needs the current page to be complete and some later page that is not skipped.
		if (currentPage != null && currentPage.isPageComplete()) {
			if (getNextValidPageIndex() >= 0) {
				return true;
			}
		}
		return false;
	}

	void flipToNext() {
		if (canFlipToNext()) {
			// remember current page
			m_previousPageIndexes.add(m_currentPageIndex);
			this.m_currentPageIndex = getNextValidPageIndex();
			// Pages other than the first are only initialized when flipped to.
			getCurrentPage().initialize();
		}
	}

	private void presentFooter(AConPage currentPage, OutputFormatter a_output) {
		if (getFooterView() != null) {
			// Rebuilt each time so the entries reflect the current state. The order is Back, Next,
			// Finish, then Cancel, and Cancel is always offered.
			m_navigationListView.clearList();
			if (canFlipToPrevious()) {
				m_navigationListView.addEntry(Messages.WizardPage_Back, ConCommonCommandKeys.keys_Back,
						actionFlipToPrevious);
			}
			if (canFlipToNext()) {
				m_navigationListView.addEntry(Messages.WizardPage_Next, ConCommonCommandKeys.keys_Next,
						actionFlipToNext);
			}
			if (canFinish()) {
				m_navigationListView.addEntry(m_finishButtonName, m_finishButtonKeys, getFinishAction());
			}
			m_navigationListView.addEntry(Messages.WizardPage_Cancel, ConCommonCommandKeys.keys_Cancel,
					getCancelAction());
			getFooterView().present(a_output);
		}
	}

	/**
	 * Returns action associated with the current input. The action is searched
	 * first from footer view and if no action is selected also from the currently
	 * shown page.
	 *
	 * @return the matching action or <code>null</code> if none was found
	 */
	@Override
	public IConAction getAction(IConIO a_input) {
		IConAction return_value = null;
		// Footer first, so navigation keys take precedence over keys of the current page.
		if (getFooterView() != null) {
			return_value = getFooterView().getAction(a_input);
		}
		if (return_value == null) {
			AConPage currentPage = getCurrentPage();
			if (currentPage != null) {
				return_value = currentPage.getAction(a_input);
			}
		}

		return return_value;
	}

	/**
	 * Calls initialization on header view and initializes the current page. Other
	 * pages will be initialized when flipped to.
	 */
	@Override
	public void initialize() {
		// Runs only once. Only the current page is initialized here; other pages are initialized
		// when flipped to.
		if (!m_initialized) {
			init();
			m_initialized = true;

			if (getHeaderView() != null) {
				getHeaderView().initialize();
			}
			AConPage cp = getCurrentPage();
			if (cp != null) {
				cp.initialize();
			}
			if (getFooterView() != null) {
				getFooterView().initialize();
			}
		}
	}

	/**
	 * Returns text from the header of the given page. If the header does not have
	 * text information <code>null</code> is returned.
	 *
	 * @param page page to get header information from
	 * @return text of the pages header or <code>null</code> if the header is not of
	 *         type <code>ConViewHeader</code>
	 */
	private String getHeaderText(AConPage page) {
		String return_value = null;
		if (page != null) {
			IConView header = page.getHeaderView();
			if (header instanceof ConViewHeader) {
				return_value = ((ConViewHeader) header).getText();
			}
		}
		return return_value;
	}

	/**
	 * If the page parent is <code>this</code> then the header text of the previous
	 * page is returned, otherwise the header text of the current page. If no text
	 * is found the calculation is delegated to the superclass.
	 */
	@Override
	protected String calculatePreviousHeader(AConPage page) {
		String return_value = null;
		// A direct child takes the header of the page before it in this wizard. A page from a sub
		// menu takes the current page's header. If neither has header text, the search continues
		// in AConPage.
		if (page.getParent() == this) {
			// page called is direct child
			return_value = getHeaderText(getPreviousPage());
		}
		else {
			// page called is from sub menu
			return_value = getHeaderText(getCurrentPage());
		}
		if (return_value == null) {
			return super.calculatePreviousHeader(page);
		}
		return return_value;
	}

	/**
	 * Action handler for flipping to the previous page.
	 */
	ConActPageWizardPrevious actionFlipToPrevious = new ConActPageWizardPrevious();

	class ConActPageWizardPrevious extends AConActionList {
		@Override
		public void run(IConManager a_conManager) {
			// The page index changes before the inherited run executes.
			flipToPrevious();
			super.run(a_conManager);
		}
	}

	/**
	 * Action handler for flipping to the next page.
	 */
	ConActPageWizardNext actionFlipToNext = new ConActPageWizardNext();

	class ConActPageWizardNext extends AConActionList {
		@Override
		public void run(IConManager a_conManager) {
			flipToNext();
			super.run(a_conManager);
		}
	}
}
