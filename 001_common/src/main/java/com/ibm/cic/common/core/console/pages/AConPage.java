package com.ibm.cic.common.core.console.pages;

import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.console.views.ConViewGroup;
import com.ibm.cic.common.core.console.views.ConViewHeader;
import com.ibm.cic.common.core.console.views.ConViewText;
import com.ibm.cic.common.core.console.views.IConView;
import com.ibm.cic.common.core.utils.OutputFormatter;

/**
 * Base class representing a full screen page in the console UI
 */
public abstract class AConPage extends ConViewGroup {

	/* footer text used by the pages */
	public static final String FOOTER = "-----> "; //$NON-NLS-1$

	private IConManager m_conManager;

	private IConView m_headerView;
	private IConView m_footerView;

	/**
	 * Creates a new page with the footer text configured to "-----> "
	 */
	public AConPage(IConManager controller) {
		m_conManager = controller;
		// Every page starts with the plain prompt footer. Wizards and prompt pages replace or
		// remove it.
		m_footerView = new ConViewText(FOOTER, false);
	}

	/**
	 * Return the manager that manages the wizard this page belongs to.
	 * @return IConManager
	 */
	@Override
	public IConManager conManager() {
		return m_conManager;
	}

	/**
	 * Returns the view used as header of this page or <code>null</code> if no
	 * header view exists.
	 * @return IConView
	 */
	public IConView getHeaderView() {
		return m_headerView;
	}

	/**
	 * Sets the header view for the current page. The header is shown on top of the
	 * page.
	 * @param a_headerView view to be displayed on top of page
	 */
	protected void setHeaderView(IConView a_headerView) {
		m_headerView = a_headerView;
	}

	/**
	 * Sets the header view to an instance of a header view with the text argument
	 * as text of the view.
	 * @param a_headerView text to be displayed on top of page
	 */
	protected void setHeaderView(String a_headerView) {
		// The header is prefixed with the previous page's header. For example, "Install" and
		// "Licenses" give "Install> Licenses".
		String prevHeader = calculatePreviousHeader(this);
		if (prevHeader != null) {
			setHeaderView(new ConViewHeader(prevHeader + "> " + a_headerView)); //$NON-NLS-1$
		}
		else {
			setHeaderView(new ConViewHeader(a_headerView));
		}
	}

	/**
	 * Sets the view used as the footer of the page.
	 * @param a_footerView view to show as the footer
	 */
	public void setFooterView(IConView a_footerView) {
		m_footerView = a_footerView;
	}

	/**
	 * Returns the view used as the page footer.
	 * @return the view used as the page footer
	 */
	protected IConView getFooterView() {
		return m_footerView;
	}

	/**
	 * Presents the header and then the contents of the page.
	 */
	@Override
	public void present(OutputFormatter a_output) {
		// Order is blank line, header, contents, footer; findKey and initialize use the same
		// order.
		a_output.nl();
		if (m_headerView != null) {
			m_headerView.present(a_output);
		}
		super.present(a_output);
		if (m_footerView != null) {
			m_footerView.present(a_output);
		}
	}

	/**
	 * Returns if this page is complete and execution can continue to the next page.
	 * @return <code>true</code> if page is complete <code>false</code> otherwise.
	 */
	public boolean isPageComplete() {
		// By default a page is never complete, so a wizard cannot offer Next past it unless a
		// subclass overrides this.
		return false;
	}

	/**
	 * Returns if this page should not be flipped to. A page can be skipped in the
	 * case that it's content cannot or should not be displayed. E.g. there is an
	 * error in the settings and the whole page cannot be presented to the user.
	 * @return <code>true</code> if this page cannot be shown to the user
	 */
	public boolean skipPage() {
		return false;
	}

	/**
	 * Calls initialization on header view, page contents and footer view.
	 */
	@Override
	public void initialize() {
		if (m_headerView != null) {
			m_headerView.initialize();
		}
		super.initialize();
		if (m_footerView != null) {
			m_footerView.initialize();
		}
	}

	/**
	 * Returns header text for the original parent page of <code>this</code> (which
	 * can be different from the parent of this page).
	 * @param page page to calculate the new header for
	 * @return header text of the parent page combined with header name of the
	 * 		wizard page
	 */
	protected String calculatePreviousHeader(AConPage page) {
		// The original page is passed up unchanged so a wizard higher up can tell whether it is
		// its direct child. Nested pages defer to their parent. A top-level page asks the manager
		// for the previous page and recurses into it when that page is a wizard.
		String return_value = null;
		if (getParent() instanceof AConPage) {
			// if page is nested it must have been called with proper parent controller set
			return_value = ((AConPage) getParent()).calculatePreviousHeader(page);
		}
		else if (conManager() != null) {
			// need to go up to find previous pages parent
			AConPage prevPage = conManager().getPreviousPage();
			if (prevPage != null) {
				if (prevPage instanceof AConPageWizard) {
					// must look even deeper
					return_value = prevPage.calculatePreviousHeader(page);
				}
				else {
					IConView header = prevPage.getHeaderView();
					if (header instanceof ConViewHeader) {
						return_value = ((ConViewHeader) header).getText();
					}
				}
			}
		}
		return return_value;
	}

	@Override
	public String findKey(IConLineMatcher a_matcher) {
		// The first non-null key wins: header, then contents, then footer.
		String return_value = null;
		if (m_headerView != null) {
			return_value = m_headerView.findKey(a_matcher);
		}
		if (return_value == null) {
			return_value = super.findKey(a_matcher);
		}
		if (return_value == null && m_footerView != null) {
			return_value = m_footerView.findKey(a_matcher);
		}
		return return_value;
	}

	public void dispose() {
	}
}
