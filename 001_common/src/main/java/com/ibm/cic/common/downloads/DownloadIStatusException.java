/*
 * Keeps the given status as is, null included, and returns it from getStatus so callers can report
 * it.
 */
package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;

/**
 * Download exception that carries an IStatus object.
 */
public class DownloadIStatusException extends DownloadException {

    private final IStatus status;

    public DownloadIStatusException(IStatus status) {
        this.status = status;
    }

    public IStatus getStatus() {
        return status;
    }
}
