/*
 * Declares the console driver that pages work through. Pages are pushed with addPage and popped
 * either by a count or down to a 1-based page number. The current page, the previous page, the
 * console I/O and the application name are read back from it.
 */
package com.ibm.cic.common.core.console.manager;

import com.ibm.cic.common.core.console.pages.AConPage;

/**
 * Runs the console user interface: it keeps the stack of pages shown to the user, presents the top
 * one and hands the user input to it.
 */
public interface IConManager {

	/**
	 * Shows the page on top of the current one.
	 */
	void addPage(AConPage a_page);

	/**
	 * Removes the given number of pages from the top of the stack. When no page is left, the
	 * manager stops.
	 */
	void returnToPreviousPage(int a_count);

	/**
	 * Removes pages until the page with the given number (the first page is 1) is on top.
	 */
	void returnToPageNr(int a_pageNr);

	/**
	 * @return the page shown before the current one, or null
	 */
	AConPage getPreviousPage();

	/**
	 * @return the page shown to the user, or null
	 */
	AConPage getCurrentPage();

	IConIO getConIO();

	String getApplicationName();
}
