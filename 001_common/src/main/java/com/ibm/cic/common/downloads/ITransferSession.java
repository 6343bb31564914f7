package com.ibm.cic.common.downloads;

/**
 * A session of transfers; its listeners are told when it closes.
 * 
 * @see TransferSessionManager
 */
public interface ITransferSession {
}
