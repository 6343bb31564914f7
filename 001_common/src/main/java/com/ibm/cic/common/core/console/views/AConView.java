/*
 * Supplies the behaviour shared by console views: a parent link that builds a tree of views, an
 * init hook guarded by a flag so it runs once, and a suggested input string. conManager walks up
 * the parent chain, so a view reaches a manager only through some ancestor that overrides that
 * method.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.manager.IConManager;

/**
 * Base of the console views. It keeps the parent view, runs {@link #init()} once on the first
 * {@link #initialize()}, and keeps the input suggested to the user.
 */
public abstract class AConView implements IConView {

	private IConView m_parent;
	/**
	 * Set once {@link #init()} has run.
	 */
	protected boolean m_initialized = false;
	private String m_suggestedInput;

	@Override
	public void setParent(IConView a_parent) {
		m_parent = a_parent;
	}

	@Override
	public IConView getParent() {
		return m_parent;
	}

	/**
	 * Runs {@link #init()} the first time it is called.
	 */
	@Override
	public void initialize() {
		// The flag is set only after init returns, so if init throws, the next initialize call
		// runs init again.
		if (!m_initialized) {
			init();
			m_initialized = true;
		}
	}

	/**
	 * Creates the contents of the view. Runs once, from the first {@link #initialize()}.
	 */
	protected void init() {
	}

	/**
	 * @return the manager of the page this view belongs to, or null if the view is not on a page
	 */
	public IConManager conManager() {
		IConView parent = getParent();
		// The walk ends with null at a parent that is not an AConView, or at a missing parent; it
		// yields a manager only where an ancestor overrides this method.
		if (parent instanceof AConView) {
			return ((AConView) parent).conManager();
		}
		return null;
	}

	/**
	 * Sets the input taken when the user enters nothing; null for none.
	 */
	public void setSuggestedInput(String a_suggestedInput) {
		m_suggestedInput = a_suggestedInput;
	}

	public String getSuggestedInput() {
		return m_suggestedInput;
	}
}
