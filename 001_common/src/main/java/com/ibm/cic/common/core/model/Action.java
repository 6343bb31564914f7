package com.ibm.cic.common.core.model;

/**
 * Represents an action, such as an install or update.
 */
public class Action {

    /**
     * Constant for action "install". Undone by {@link #UNINSTALL}.
     */
    public final static Action INSTALL = new Action("install"); //$NON-NLS-1$

    /**
     * Constant for action "update". Undone by {@link #ROLLBACK}.
     */
    public final static Action UPDATE = new Action("update"); //$NON-NLS-1$

    /**
     * Constant for action "uninstall". Undone by {@link #INSTALL}.
     */
    public final static Action UNINSTALL = new Action("uninstall"); //$NON-NLS-1$

    /**
     * Constant for action "rollback". Undone by {@link #UPDATE}.
     */
    public final static Action ROLLBACK = new Action("rollback"); //$NON-NLS-1$

    /**
     * Constant for action "reinstall". Undoes itself.
     */
    public final static Action REINSTALL = new Action("reinstall"); //$NON-NLS-1$

    /**
     * Constant for action "none". Represents a no-operation.
     */
    public final static Action NONE = new Action("none"); //$NON-NLS-1$

    static {
        // Undo links are set here rather than in the constructor because each pair refers to a
        // constant that may not exist yet while the fields initialise. INSTALL and UNINSTALL undo
        // each other, as do UPDATE and ROLLBACK.
        INSTALL.setUndoAction(UNINSTALL);
        UNINSTALL.setUndoAction(INSTALL);
        UPDATE.setUndoAction(ROLLBACK);
        ROLLBACK.setUndoAction(UPDATE);
        // REINSTALL and NONE are their own undo action, so getUndoAction never returns null for
        // any constant.
        REINSTALL.setUndoAction(REINSTALL);
        NONE.setUndoAction(NONE);
    }

    private final String name;

    /**
     * Not final because it can only be assigned after all constants exist; it is set once, in the
     * static block.
     */
    private Action undoAction;

    /*
     * A private constructor to prevent clients from creating new instances.
     */
    private Action(String id) {
        this.name = id;
    }

    /**
     * Sets the action that would be performed to undo this action.
     * 
     * @param i_undoAction the undo action
     */
    private void setUndoAction(Action i_undoAction) {
        this.undoAction = i_undoAction;
    }

    /**
     * Returns the action that would be performed to undo this action.
     *
     * @return the undo action
     */
    public Action getUndoAction() {
        // For every constant, applying this twice gives back the original action.
        return undoAction;
    }

    /**
     * Returns the name of this action.
     * 
     * @return name of this operation.
     */
    public String getName() {
        return name;
    }

}
