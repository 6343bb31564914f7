/*
 * Runs a console dialog by driving a private console manager whose first page is the dialog's own
 * page. The constructor builds a ConDialogManager that takes its IO from the parent manager, else
 * from a static override, else from a new ConIOSimple. open() runs that manager, logs a status
 * that is not OK and returns whatever code a page stored through setReturnCode. Subclasses supply
 * the page, whose init builds header, content and an action list in that order.
 */
package com.ibm.cic.common.core.console.dialogs;

import com.ibm.cic.common.core.console.manager.AConManager;
import com.ibm.cic.common.core.console.manager.ConIOSimple;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.pages.AConPage;
import com.ibm.cic.common.core.console.views.ConViewList;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.IStatus;

public abstract class AConDialog {

	/**
	 * Shared by every dialog, but consulted only by dialogs created without a parent manager.
	 */
	private static IConIO overrideConIO = null;

	public static void setOverrideConIO(IConIO overrideConIO) {
		AConDialog.overrideConIO = overrideConIO;
	}

	protected static final class ConDialogManager extends AConManager {

		private AConDialog dialog;

		protected ConDialogManager(AConDialog dialog) {
			super(getConIO(dialog), getApplicationName(dialog));
			this.dialog = dialog;
		}

		/**
		 * The parent's IO wins over the override, so a nested dialog always writes to the same
		 * console as the manager that opened it.
		 */
		private static IConIO getConIO(AConDialog dialog) {

			IConManager conManager = dialog.getParent();
			if (conManager != null) {
				return conManager.getConIO();
			}
			if (overrideConIO != null) {
				return overrideConIO;
			}
			return new ConIOSimple();
		}

		private static String getApplicationName(AConDialog dialog) {
			IConManager conManager = dialog.getParent();
			return (conManager != null) ? conManager.getApplicationName() : null;
		}

		/**
		 * The manager gets its first page here, which calls back into the dialog's createPage.
		 */
		@Override
		protected AConPage getWelcomePage() {
			return getDialog().createPage();
		}

		protected AConDialog getDialog() {
			return dialog;
		}

	}

	protected abstract static class AConDialogPage extends AConPage {

		private AConDialog dialog;

		/**
		 * The super call reads dialog.getManager(), so a page can only be built after the dialog's
		 * constructor has assigned the manager.
		 */
		protected AConDialogPage(AConDialog dialog) {
			super(dialog.getManager());
			this.dialog = dialog;
		}

		protected AConDialog getDialog() {
			return dialog;
		}

		@Override
		public void init() {
			// The action list is added after the content, so the choices are shown below the
			// message.
			setHeaderView(createHeader());
			createContent();
			addView(createActions());

			super.init();
		}

		/**
		 * Example: application name "Setup" and title "Remove" give "Setup> Remove"; an empty
		 * application name gives just "Remove", and a null title leaves only the application name.
		 */
		protected String createHeader() {
			StringBuilder sb = new StringBuilder();

			String applicationName = dialog.getManager().getApplicationName();
			sb.append(applicationName);

			String title = dialog.getTitle();
			if (title != null) {
				if (sb.length() > 0) {
					sb.append("> "); //$NON-NLS-1$
				}
				sb.append(title);
			}
			return sb.toString();
		}

		protected abstract void createContent();

		protected abstract ConViewList createActions();

	}

	private static final Logger log = Logger.getLogger(AConDialog.class);

	private ConDialogManager manager;
	private String title;

	/**
	 * Stays -1 when the manager finishes without any action storing a code, so open() then returns
	 * -1.
	 */
	private int returnCode = -1;

	private IConManager parent;

	/**
	 * parent must be assigned before the manager is built, because ConDialogManager's constructor
	 * reads it through getParent().
	 */
	public AConDialog(IConManager parent, String title) {
		this.parent = parent;
		this.title = title;
		this.manager = new ConDialogManager(this);
	}

	public int open() {
		IStatus consoleStatus = manager.run();
		log.statusNotOK(consoleStatus);
		return getReturnCode();
	}

	protected abstract AConDialogPage createPage();

	protected IConManager getParent() {
		return parent;
	}

	protected String getTitle() {
		return title;
	}

	protected ConDialogManager getManager() {
		return manager;
	}

	protected int getReturnCode() {
		return returnCode;
	}

	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

}
