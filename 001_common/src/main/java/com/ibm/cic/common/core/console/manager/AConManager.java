/*
 * Keeps a stack of pages in a list whose last element is the current page; actions move through it
 * with addPage, returnToPreviousPage and returnToPageNr. run reads the top page afresh on each
 * pass, so an action that pushes or pops pages changes what the next pass shows. Each page is
 * disposed when it leaves the stack, and run empties the stack before it returns.
 */
package com.ibm.cic.common.core.console.manager;

import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.console.actions.ConActionExit;
import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.pages.AConPage;
import com.ibm.cic.common.core.utils.OutputFormatter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Base console manager. {@link #run()} starts with the welcome page and, while a page is left,
 * presents the top page, reads the user input and runs the action the page gives for it. An
 * input no view knows is reported above the page when it is presented again. The run ends when an
 * exit action ({@link ConActionExit}) has run, when the last page is removed, or when the console
 * input or output fails. An empty input stands for the input the page suggests, if any; the
 * suggestion is shown after the page.
 */
public abstract class AConManager implements IConManager {

	private final IConIO m_conIO;
	private final String m_applicationName;
	private final List<AConPage> m_pages = new ArrayList<AConPage>();

	/**
	 * @param a_conIO
	 *            console input and output
	 * @param a_applicationName
	 *            name shown in page headers; null stands for no name
	 */
	protected AConManager(IConIO a_conIO, String a_applicationName) {
		m_conIO = a_conIO;
		m_applicationName = a_applicationName == null ? "" : a_applicationName; //$NON-NLS-1$
	}

	/**
	 * @return the first page shown by {@link #run()}
	 */
	protected abstract AConPage getWelcomePage();

	/**
	 * Runs the console user interface until it ends.
	 * 
	 * @return OK, or the status of the console input or output that failed
	 */
	public IStatus run() {
		AConPage welcomePage = getWelcomePage();
		if (welcomePage != null) {
			addPage(welcomePage);
		}
		IStatus status = Status.OK_STATUS;
		String message = null;
		while (getCurrentPage() != null) {
			AConPage page = getCurrentPage();
			// Called on every pass, so a page shown again after an invalid entry, or after
			// returning to it, is initialized again.
			page.initialize();

			OutputFormatter output = new OutputFormatter();
			// The invalid-entry message from the previous pass is shown once, above the page, and
			// then cleared.
			if (message != null) {
				output.appendTnl(message);
				message = null;
			}
			page.present(output);
			String suggestedInput = page.getSuggestedInput();
			if (suggestedInput != null) {
				output.appendNT("[" + suggestedInput + "] "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// A failed display or read ends the loop, and its status becomes the result of run.
			status = m_conIO.display(output);
			if (!status.isOK()) {
				break;
			}

			status = m_conIO.getUserInput(this);
			if (!status.isOK()) {
				break;
			}

			IConIO input = m_conIO;
			// Only an empty entry is replaced, and only when the page suggests something. Example:
			// suggestion "1" with an empty entry gives the action for "1", and getInteger reads 1.
			if (suggestedInput != null && m_conIO.getString().length() == 0) {
				input = new SuggestedInput(m_conIO, suggestedInput);
			}
			IConAction action = page.getAction(input);
			if (action == null) {
				// The message quotes what the user typed, read from m_conIO rather than from the
				// substitute.
				message = NLS.bind(Messages.AConManager_InvalidEntry, m_conIO.getString());
				continue;
			}
			action.run(this);
			// Checked after the action runs, so an exit subclass still does its work before the
			// loop stops.
			if (action instanceof ConActionExit) {
				break;
			}
		}
		// Disposes the remaining pages, top first, whatever ended the loop.
		while (!m_pages.isEmpty()) {
			removeTopPage();
		}
		return status;
	}

	@Override
	public void addPage(AConPage a_page) {
		m_pages.add(a_page);
	}

	@Override
	public void returnToPreviousPage(int a_count) {
		// Stops early when the stack is empty, so a count larger than the stack simply empties it.
		for (int i = 0; i < a_count && !m_pages.isEmpty(); i++) {
			removeTopPage();
		}
	}

	@Override
	public void returnToPageNr(int a_pageNr) {
		// Page numbers count from 1 at the bottom: 1 keeps only the first page, and 0 removes all
		// pages.
		while (m_pages.size() > a_pageNr) {
			removeTopPage();
		}
	}

	@Override
	public AConPage getPreviousPage() {
		int size = m_pages.size();
		// Null when fewer than two pages are on the stack.
		return size > 1 ? m_pages.get(size - 2) : null;
	}

	@Override
	public AConPage getCurrentPage() {
		int size = m_pages.size();
		return size > 0 ? m_pages.get(size - 1) : null;
	}

	@Override
	public IConIO getConIO() {
		return m_conIO;
	}

	@Override
	public String getApplicationName() {
		return m_applicationName;
	}

	private void removeTopPage() {
		m_pages.remove(m_pages.size() - 1).dispose();
	}

	/**
	 * The console input with the suggested input in place of the empty one the user entered.
	 */
	private static class SuggestedInput implements IConIO {
		private final IConIO m_io;
		private final String m_input;

		SuggestedInput(IConIO a_io, String a_input) {
			m_io = a_io;
			m_input = a_input;
		}

		@Override
		public IStatus getUserInput(IConManager a_conManager) {
			return m_io.getUserInput(a_conManager);
		}

		@Override
		public IStatus display(OutputFormatter a_of) {
			return m_io.display(a_of);
		}

		@Override
		public String getString() {
			return m_input;
		}

		@Override
		public int getInteger() {
			try {
				// A suggestion that is not a number reads as -1.
				return Integer.parseInt(m_input);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		@Override
		public IStatus getStatus() {
			return m_io.getStatus();
		}
	}
}
