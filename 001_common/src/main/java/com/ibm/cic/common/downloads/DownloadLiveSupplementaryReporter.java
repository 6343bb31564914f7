package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.downloads.DownloadContextThreadLocalInheritedAndGlobal;
import com.ibm.cic.common.logging.Level;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.common.logging.SupplementaryLoggerRunIfLastManager;

import java.io.FileNotFoundException;

/**
 * Live reporting of download exceptions, such as connect and socket exceptions, to a
 * supplementary log. Rather than placing a dump of all download exceptions into the existing log,
 * the reports go to a live supplementary log that is updated throughout the call. When checked,
 * a link to the supplementary log is written into the main log if it was used and is to be kept;
 * otherwise the supplementary log is deleted.
 */
public class DownloadLiveSupplementaryReporter {
    private IDownloadListener downloadListener;
    /**
     * The context is opened once per instance, and whether it created a log decides if any
     * listeners get registered at all.
     */
    private SupplementaryLoggerRunIfLastManager.SupplementaryLoggerRunIfLastContext slogCheckPoint = SupplementaryLoggerRunIfLastManager.INSTANCE.openRunIfLastContext("DownloadExceptions");//$NON-NLS-1$
	private SocketEvents.SocketListener socketListener;

    public DownloadLiveSupplementaryReporter() {
        // Only when this context created the supplementary log are listeners attached; otherwise
        // both listener fields stay null.
        if (slogCheckPoint.hasCreatedLog()) {
            downloadListener = new AbstractDownloadListener() {
                public void exit(DownloadHandlerRequest request, Object returns) {
                    if (returns instanceof Throwable) {
                        // A FileNotFoundException is left out of the report because it is expected
                        // traffic, not a failure worth dumping.
                        if (returns instanceof FileNotFoundException) { // it's not really an exception,
                            // but a communication, so don't dump before 404
                        } else {
                            String strRequest = request.getLocalizedRequest();
                            DownloadLiveSupplementaryReporter.this.getLog().error((Throwable) returns, com.ibm.cic.common.core.internal.downloads.Messages.DownloadLiveSupplementaryReporter_reportException, strRequest, returns);
                        }
                    }
                }
            };
            
            socketListener = new SocketEvents.SocketListener() {
				public void onSocketConnectFailed(
						SocketEvents.SocketToConnect stc, Throwable t) {
					DownloadLiveSupplementaryReporter.this.getLog().error(t, com.ibm.cic.common.core.internal.downloads.Messages.DownloadLiveSupplementaryReporter_reportSocketConnectException, stc, t);
				}

				public void onFailedSocketEvent(
						SocketEvents.IEventWithSocket event, Throwable e) {
					DownloadLiveSupplementaryReporter.this.getLog().error(e, com.ibm.cic.common.core.internal.downloads.Messages.DownloadLiveSupplementaryReporter_reportSocketException, event.getEventTypeName(), event.getSocket(), e);
				}
			}; 
			
			// Listeners are added after both are built, so checkLastSupplementaryLogger can remove
			// the same instances later.
			SocketEvents.INSTANCE.addSocketListener(socketListener);
            
            // The header is written before download listening starts, so it comes before any
            // reported exception in the log.
            getLog().info(com.ibm.cic.common.core.internal.downloads.Messages.DownloadLiveSupplementaryReporter_logHeadExplanation);
            DownloadEvents.getDownloadEvents(DownloadContextThreadLocalInheritedAndGlobal.getThreadContext()).addListener(downloadListener);
        }
    }

    /**
     * Runs the cleanup only if this is the last supplementary logger. The log is kept and linked
     * from mainLog when keepIfUsed is set and the log was used; otherwise it is deleted.
     */
    public void checkLastSupplementaryLogger(final Logger mainLog, final boolean keepIfUsed, final String explanationMsg) {
        slogCheckPoint.runIfLastSupplementaryLogger(new SupplementaryLoggerRunIfLastManager.ISupplementaryLoggerRunnable() {
            public void run(Logger.SupplementaryLogger slog) {
                if (keepIfUsed && SupplementaryLoggerRunIfLastManager.SupplementaryLoggerRunIfLastContext.checkUsed(slog)) {
                    if (explanationMsg != null) {
                        // The explanation is added only to a log that is kept, just before it is
                        // closed.
                        slog.info(explanationMsg);
                    }
                    // The link to the kept log is written at WARNING level with the log path as
                    // its argument.
                    mainLog.log(Level.WARNING, slog.getPath(), 0, com.ibm.cic.common.core.internal.downloads.Messages.DownloadLiveSupplementaryReporter_link$uid, null, com.ibm.cic.common.core.internal.downloads.Messages.DownloadLiveSupplementaryReporter_link, slog.getPath());
                    slog.close();
                } else {
                    slog.delete();
                }
                // Listeners are removed in both branches, so nothing keeps writing to a closed or
                // deleted log.
                SocketEvents.INSTANCE.removeSocketListener(socketListener);
                // The thread context is looked up again here, so removal needs the same context
                // that was used when the listener was added.
                DownloadEvents.getDownloadEvents(DownloadContextThreadLocalInheritedAndGlobal.getThreadContext()).removeListener(downloadListener);
            }
        });
    }
    
    private Logger getLog() {
        return slogCheckPoint.getSlog();
    }
}
