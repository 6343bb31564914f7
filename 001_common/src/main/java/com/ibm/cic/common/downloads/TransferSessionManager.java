/*
 * Holds one lazily created transfer session shared through the singleton, plus listeners told when
 * it closes. getSession builds the session on first use. closeDefaultSession notifies every
 * listener, then forgets both the listeners and the session, so the next getSession makes a fresh
 * one. All three methods lock on the instance.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.TransferSession;

import java.util.ArrayList;
import java.util.List;

/**
 * this is not the "general purpose" session manager. just use it
 * for the "default session"
 *
 */
public class TransferSessionManager {

    public static final TransferSessionManager INSTANCE = new TransferSessionManager();
    
    private ITransferSession defaultSession;
    private final List<ITransferSessionListener> listeners = new ArrayList<ITransferSessionListener>();

    private TransferSessionManager() {
    }
    
    public synchronized ITransferSession getSession() {
        if (defaultSession == null) {
            defaultSession = new TransferSession(TransferSessionManager.class.toString());
        }
        return defaultSession;
    }
    
    public synchronized void addSessionListener(ITransferSessionListener listener) {
        // Forcing the session to exist ensures closeDefaultSession will later notify this
        // listener.
        getSession();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void closeDefaultSession() {
        if (defaultSession != null) {
            for (ITransferSessionListener listener : listeners) {
                listener.close(defaultSession);
            }
            // Listeners must register again to hear about the next session.
            listeners.clear();
            defaultSession = null;
        }
    }
}
