package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

public interface ICicStatus extends IStatus {
	
	public static final ICicStatus OK_STATUS = Statuses.OK.get(null);
	
	/**
	 * Cancel status with code 0 and the user-cancel message, with no arguments.
	 */
	public static final ICicStatus CANCEL_STATUS = Statuses.CANCEL.get(0, Messages.Operation_Canceled_By_User, new Object[0]);
	
	public String getExplanation();
	
	public String getUserAction();
	
	public String getUid();
	
	/**
	 * Returns the original message that was saved. 
	 * 
	 * Call Status.getMessage() to get the translated message for this status. 
	 * 
	 */
	public String getOrigMessage();
	
	public Object[] getMessageArgs();
	
	public boolean isCancel();
	
	public boolean isError();
	
	public boolean isErrorOrCancel();

	public boolean isWarning();

	public boolean isInfo();

}
