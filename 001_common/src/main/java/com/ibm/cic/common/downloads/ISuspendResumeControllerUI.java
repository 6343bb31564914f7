package com.ibm.cic.common.downloads;

/**
 * The callbacks through which the {@link SuspendResumeUIController} shows its state and offers its
 * actions. State ids: 1 normal, 2 retrying, 3 interrupted, 4 suspended. Action ids: 1 suspend, 2
 * resume, 3 retry.
 */
public interface ISuspendResumeControllerUI {

	/**
	 * @param stateId
	 * @param text shown with the state, may be null
	 */
	public void setState(int stateId, String text);

	/**
	 * Offers an action; the callback runs when the user picks it.
	 * 
	 * @param actionId
	 * @param actionCallback
	 */
	public void setAction(int actionId, Runnable actionCallback);

	/**
	 * No action is offered.
	 */
	public void disableAction();

	/**
	 * @return true if the UI lets the controller enter the interrupted state
	 */
	public boolean requestInterruptedState();

	/**
	 * @return true if the user canceled
	 */
	public boolean isCanceled();
}
