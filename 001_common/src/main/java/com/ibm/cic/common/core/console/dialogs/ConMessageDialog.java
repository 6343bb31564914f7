/*
 * Shows a message, prefixed according to its Kind, above a list of choices. Picking the choice at
 * position i stores i as the dialog's return code, which open() then returns. The static open
 * helpers choose the choices from the Kind, use index 0 as the default, and return true only when
 * index 0 was picked. MDPage builds the text and the list, and ActionEntry writes the picked index
 * back through the dialog's ConDialogManager.
 */
package com.ibm.cic.common.core.console.dialogs;

import com.ibm.cic.common.core.console.ConCommonCommandKeys;
import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.console.actions.ConActionExit;
import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.views.ConViewList;
import com.ibm.cic.common.core.console.views.ConViewText;

/**
 * Displays a message dialog with customizable buttons
 * 
 */
public class ConMessageDialog extends AConDialog {

	/**
	 * Passing this as the default index leaves the page with no suggested input.
	 */
	public static final int NO_DEFAULT_INDEX = -1;

	/**
	 * These shared arrays always put the positive choice (OK or Yes) at index 0, and that is the
	 * index the static helpers treat as true.
	 */
	protected static final Action[] OK_ONLY_ACTION = new Action[] {
			new Action(Messages.General_Dlg_Ok, ConCommonCommandKeys.keys_OK)
	};

	protected static final Action[] OK_AND_CANCEL_ACTIONS = new Action[] {
			new Action(Messages.General_Dlg_Ok, ConCommonCommandKeys.keys_OK),
			new Action(Messages.General_Dlg_Cancel, ConCommonCommandKeys.keys_Cancel)
	};

	protected static final Action[] YES_AND_NO_ACTIONS = new Action[] {
			new Action(Messages.General_Yes, ConCommonCommandKeys.keys_Yes),
			new Action(Messages.General_No, ConCommonCommandKeys.keys_No)
	};

	public enum Kind {
		CONFIRM, ERROR, INFORMATION, QUESTION, WARNING
	};

	/**
	 * The name is the label shown in the list; the keys are the inputs that pick it, and the first
	 * key doubles as the suggested input when this action is the default.
	 */
	public static class Action {

		private String name;
		private String[] keys;

		public Action(String name, String[] keys) {
			this.name = name;
			this.keys = keys;
		}

		public String getName() {
			return name;
		}

		public String[] getKeys() {
			return keys;
		}
	}

	/**
	 * The cast holds because pages are only run by the dialog's own ConDialogManager; the entry's
	 * index in the list becomes the return code.
	 */
	private static class ActionEntry extends ConActionExit {
		@Override
		public void run(IConManager manager) {
			ConDialogManager dialogManager = (ConDialogManager) manager;
			dialogManager.getDialog().setReturnCode(getEntryIndex());
		}
	}

	protected static class MDPage extends AConDialogPage {

		protected MDPage(ConMessageDialog dialog) {
			super(dialog);
		}

		@Override
		protected void createContent() {
			ConMessageDialog dialog = (ConMessageDialog) getDialog();

			StringBuilder sb = new StringBuilder();
			// Only ERROR and WARNING get a prefix. Example: ERROR with message "Disk full" gives
			// General_Error, a space, then "Disk full"; CONFIRM, INFORMATION and QUESTION show the
			// message alone.
			switch (dialog.getKind()) {
			case ERROR:
				sb.append(Messages.General_Error).append(" "); //$NON-NLS-1$
				break;
			case WARNING:
				sb.append(Messages.General_Warning).append(" "); //$NON-NLS-1$
				break;
			}
			sb.append(dialog.getMessage());

			addView(new ConViewText(sb.toString()));
			addView(ConViewText.NEW_LINE);
		}

		@Override
		protected ConViewList createActions() {
			ConViewList listView = new ConViewList(null, false);

			ConMessageDialog dialog = (ConMessageDialog) getDialog();
			Action[] actions = dialog.getActions();
			int defaultIndex = dialog.getDefaultIndex();

			String suggestedInput = null;
			// Entries are added in the same order as the actions array, which is what lets an
			// entry's index stand for the index of its action.
			for (int i = 0; i < actions.length; i++) {
				Action action = actions[i];
				String name = action.getName();
				String[] keys = action.getKeys();
				listView.addEntry(name, keys, new ActionEntry());
				// With NO_DEFAULT_INDEX no i matches, and an action with no keys gives no
				// suggestion either; in both cases null is passed as the suggested input.
				if (i == defaultIndex && keys.length > 0) {
					suggestedInput = keys[0];
				}
			}
			listView.setNewLineAfterList(true);
			setSuggestedInput(suggestedInput);

			return listView;
		}

	}

	private String message;
	private Kind kind;
	private Action[] actions;
	private int defaultIndex;

	/**
	 * The asserts only run when assertions are enabled; defaultIndex must be -1 or a valid index
	 * into actions.
	 */
	public ConMessageDialog(IConManager parent, String title, String message, Kind kind, Action[] actions, int defaultIndex) {
		super(parent, title);
		assert message != null;
		this.message = message;
		assert kind != null;
		this.kind = kind;
		assert actions != null && actions.length > 0;
		this.actions = actions;
		assert defaultIndex == NO_DEFAULT_INDEX || (defaultIndex >= 0 && defaultIndex < actions.length);
		this.defaultIndex = defaultIndex;
	}

	@Override
	public int open() {
		return super.open();
	}

	/**
	 * Example: QUESTION offers Yes at index 0 and No at index 1, so Yes returns true; No, or
	 * ending with the initial -1, returns false.
	 */
	public static boolean open(Kind kind, IConManager parent, String title, String message) {
		ConMessageDialog dialog = new ConMessageDialog(parent, title, message, kind, getActions(kind), 0);
		if (dialog.open() == 0) {
			return true;
		}
		return false;
	}

	public static boolean openConfirm(IConManager parent, String title, String message) {
		return open(Kind.CONFIRM, parent, title, message);
	}

	public static boolean openError(IConManager parent, String title, String message) {
		return open(Kind.ERROR, parent, title, message);
	}

	public static boolean openInformation(IConManager parent, String title, String message) {
		return open(Kind.INFORMATION, parent, title, message);
	}

	public static boolean openQuestion(IConManager parent, String title, String message) {
		return open(Kind.QUESTION, parent, title, message);
	}

	public static boolean openWarning(IConManager parent, String title, String message) {
		return open(Kind.WARNING, parent, title, message);
	}

	@Override
	protected MDPage createPage() {
		return new MDPage(this);
	}

	protected String getMessage() {
		return message;
	}

	protected Kind getKind() {
		return kind;
	}

	protected Action[] getActions() {
		return actions;
	}

	protected int getDefaultIndex() {
		return defaultIndex;
	}

	/**
	 * Every current Kind is mapped; the default branch throws only if a new constant is added
	 * without a case here.
	 */
	protected static Action[] getActions(Kind kind) {
		Action[] actions;

		switch (kind) {
		case CONFIRM:
			actions = OK_AND_CANCEL_ACTIONS;
			break;
		case ERROR:
		case INFORMATION:
		case WARNING:
			actions = OK_ONLY_ACTION;
			break;
		case QUESTION:
			actions = YES_AND_NO_ACTIONS;
			break;
		default:
			throw new IllegalArgumentException();
		}

		return actions;
	}

}
