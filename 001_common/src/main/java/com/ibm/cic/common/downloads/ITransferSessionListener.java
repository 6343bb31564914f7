package com.ibm.cic.common.downloads;

/**
 * Told when a transfer session closes.
 */
public interface ITransferSessionListener {

	/**
	 * @param session the session closing
	 */
	public void close(ITransferSession session);
}
