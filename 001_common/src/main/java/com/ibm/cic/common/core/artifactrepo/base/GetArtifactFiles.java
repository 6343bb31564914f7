package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactRecords;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDebugOptions;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.repository.StatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Get Files
 */
public class GetArtifactFiles extends ArtifactOperationMultiple {

	/**
	 * Constructor for GetArtifactFiles.
	 */
	public GetArtifactFiles() {
		// Same base flag as the disk-based operations.
		super(true);
	}

	/**
	 * Shared instance of this operation.
	 */
	public static final IArtifactOperationMultiple INSTANCE = new GetArtifactFiles();

	/**
	 * Context for this operation. Specifies the target repository.
	 */
	static class GetContext extends AbstractOperationContext {
		private final IReadArtifactRepo repo;

		/**
		 * Construct a context for this operation.
		 * @param target the target artifact repository
		 */
		public GetContext(IReadArtifactRepo target) {
			super();
			this.repo = target;
		}

		/**
		 * Get the source repository.
		 * @return repository
		 */
		public IReadArtifactRepo getRepo() {
			return this.repo;
		}

		/**
		 * @see com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation.IOperationContext#release()
		 */
		@Override
		public void release() {
			// do nothing
		}

	}

	/**
	 * A single file get operation - the artifact and destination.
	 */
	public static class GetFilesInput implements IArtifactOperationInput {
		private final IArtifact artifact;
		private final IPath destination;

		/**
		 * construct input to get an artifact file
		 * 
		 * @param artifact
		 *            artifact to get
		 * @param destination
		 *            destination pathname to place contents of artifact get
		 */
		GetFilesInput(IArtifact artifact, IPath destination) {
			this.artifact = artifact;
			this.destination = destination;
		}

		/**
		 * Get the artifact
		 * @return the instance of IArtifact for this input
		 */
		public IArtifact getArtifact() {
			return this.artifact;
		}

		/**
		 * Get the destination for get data operation.
		 * @return pathname of destination for get file
		 */
		public IPath getDestination() {
			return this.destination;
		}
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			sb.append("artifact='"); //$NON-NLS-1$
			sb.append(this.artifact.toString());
			sb.append("' destination='"); //$NON-NLS-1$
			sb.append(this.destination.toString());
			sb.append("'");  //$NON-NLS-1$
			return sb.toString();
		}

	}

	/**
	 * A General Arguments class for a batch of files get operations.
	 * This class override addInput to assure that the input are not a duplicate request.
	 */
	static class GetFilesArguments extends ArtifactRecords {
		/**
		 * This trace is written only when the duplicate-get debug option is on, so the checks
		 * below are silent by default.
		 */
		private final static CicCommonCoreTrace trace = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(),
				CicCommonCoreDebugOptions.REPOSITORY_DUPLICATE_GET_ARTIFACT_FILES);
		/**
		 * Maps each artifact key to every destination already queued for it. The same artifact may
		 * go to several different paths; only an identical key and path pair counts as a
		 * duplicate.
		 */
		private final Map<IArtifactKey, List<IPath>> requestMap = new HashMap<IArtifactKey, List<IPath>>();

		/**
		 * Check if this artifact already has been listed to be downloaded to the specified location.
		 * @param artifact candidate download artifact
		 * @param downloadLocation candidate download location
		 * @return true if request has already been registered
		 */
		private boolean isRequested(IArtifact artifact, IPath downloadLocation) {
			if (findRequest(artifact, downloadLocation) != null)
				return true;
			return false;
		}

		/**
		 * Adds this download request.
		 * 
		 * @param artifact
		 *            download artifact
		 * @param downloadLocation
		 *            download destination
		 */
		private void addRequest(IArtifact artifact, IPath downloadLocation) {
			final IArtifactKey key = artifact.getKey();
			// Lazily creates the list of destinations for a key the first time that key is seen.
			List<IPath> requests = this.requestMap.get(key);
			if (requests == null) {
				requests = new ArrayList<IPath>();
				this.requestMap.put(key, requests);
			}
			requests.add(downloadLocation);
		}

		/**
		 * Try to find an already registered request for this artifact and location.
		 * @param artifact candidate download artifact
		 * @param downloadLocation candidate download location
		 * @return the registered location, or null if none
		 */
		private IPath findRequest(IArtifact artifact, IPath downloadLocation) {
			final IArtifactKey key = artifact.getKey();
			final List<IPath> requests = this.requestMap.get(key);
			if (requests == null)
				return null;
			final Iterator<IPath> iterator = requests.iterator();
			while (iterator.hasNext()) {
				final IPath targetLocation = iterator.next();
				// Compares paths with IPath.equals, so two paths that point to the same file but
				// are written differently count as distinct requests.
				if (targetLocation.equals(downloadLocation)) {
					return targetLocation;
				}
			}
			return null;
		}

		/**
		 * 
		 * @param request
		 * @return true if new file request
		 */
		private boolean checkNotDuplicate(IArtifactOperationInput request) {
			if (request instanceof GetFilesInput) {
				final GetFilesInput getFile = (GetFilesInput) request;
				final IPath downloadLocation = getFile.getDestination();
				final IArtifact artifact = getFile.getArtifact();
				// An existing file at the destination is traced only; the request is still queued
				// and the file is fetched again.
				if (downloadLocation.toFile().exists()) {
					if (trace.enabled) {
						trace.println("Already downloaded? Artifact '" //$NON-NLS-1$
								+ artifact.toUserString() + "' location='" //$NON-NLS-1$
								+ downloadLocation.toString() + "'"); //$NON-NLS-1$
					}
				}
				if (!isRequested(artifact, downloadLocation)) {
					addRequest(artifact, downloadLocation);
					return true;
				} else {
					if (trace.enabled) {
						trace.println("Ignoring duplicate download: " //$NON-NLS-1$
								+ artifact.toUserString() + " to " + downloadLocation.toString()); //$NON-NLS-1$
					}
				}
			}
			// Inputs that are not GetFilesInput are also rejected here, so those arguments only
			// ever hold file-get inputs.
			return false;
		}

		/**
		 * @see com.ibm.cic.common.core.internal.artifactrepo.ArtifactRecords#addInput(IArtifactOperationInput)
		 */
		@Override
		public IArtifactOperationRecord addInput(IArtifactOperationInput request) {
			// Returns null for a rejected input instead of a record, so callers must tolerate a
			// null result.
			if (checkNotDuplicate(request)) {
				return super.addInput(request);
			}
			return null;
		}

		/**
		 * @see com.ibm.cic.common.core.internal.artifactrepo.ArtifactRecords#addRecord(IArtifactOperationRecord)
		 */
		@Override
		public void addRecord(IArtifactOperationRecord record) {
			// Records go through the same duplicate check, so re-adding a record built elsewhere
			// cannot queue the same key and path pair twice.
			if (checkNotDuplicate(record.getInput())) {
				super.addRecord(record);
			}
		}
	}

	/**
	 * @see com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationMultiple#createArguments()
	 */
	@Override
	public IMultiArtifactOperationArguments createArguments() {
		return new GetFilesArguments();
	}

	/**
	 * Create a single input for getting an artifact file.
	 * @param artifact artifact metedata for the artifact to download
	 * @param path full path requested for file download
	 * 
	 * @return get request input
	 */
	public static IArtifactOperationInput createGetRequest(IArtifact artifact, IPath path) {
		return new GetFilesInput(artifact, path);
	}

	/**
	 * Perform an synchronous operation to get a collection of files for
	 * artifacts.
	 * 
	 * @param session
	 *            obeys session interface
	 * @param target
	 *            specifies target repository
	 * @param multiArgs
	 *            arguments specief a list of artifacts to get files. Each input
	 *            is a GetArtifactFiles.GetFilesInput instance, consisting of an
	 *            IArtifact and a destination IPath.
	 * @param options
	 *            options for this operations
	 * @param monitor
	 *            monitor of progress. This method calls IProgressMonitor's
	 *            "done" at the end.
	 * @throws IllegalArgumentException
	 *             if given target is not a GetContext or has no repository
	 */
	@Override
	protected void doExecute(IArtifactSession session, IOperationContext target, IMultiArtifactOperationArguments multiArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		if (!(target instanceof GetContext)) {
			throw new IllegalArgumentException();
		}
		final GetContext getTarget = (GetContext) target;
		final IReadArtifactRepo repo = getTarget.getRepo();
		if (repo == null) {
			throw new IllegalArgumentException();
		}
		// One work unit per record, including records that are skipped later, so skipped records
		// leave their units unused until done() is called.
		monitor.beginTask("", multiArgs.getRecords().size()); //$NON-NLS-1$
		try {
			// Casts the result of the adapter lookup; a repository that returns no IArtifactGet
			// adapter would fail on the first processed record.
			final IArtifactGet aget = repo.getAdapter(IArtifactGet.class);
			Iterator<IArtifactOperationRecord> dlRecords = multiArgs.getRecords().iterator();
			while (dlRecords.hasNext()) {
				final IArtifactOperationRecord dlRecord = dlRecords.next();
				final IStatus status = dlRecord.getLastStatus();
				// Compares by identity with the shared STATUS_OK_REQUESTED instance, so only
				// records still in their untouched requested state are processed; records already
				// carrying a result are skipped.
				if (status != IArtifactOperation.STATUS_OK_REQUESTED) {
					continue; // ignore all but active records
				}
				final IArtifactOperationInput dlInput = dlRecord.getInput();
				if (dlInput instanceof GetFilesInput) {
					MultiArtifactOperationOptions.ProcessRecordListener fireRecordProcessing = options.getFireEvents();
					// The listener is notified before the fetch and again after the history is
					// updated, so observers see the final status of each record.
					fireRecordProcessing.onBeforeRecord(options, dlRecord);
					final GetFilesInput getFilesInput = (GetFilesInput) dlInput;
					final IStatus dlStatus = aget.getArtifactFile(session, getFilesInput.getArtifact(), getFilesInput
							.getDestination(), new SubProgressMonitor(monitor, 1, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));

					dlRecord.getHistory().setHistoryStatus(session, dlStatus);
					fireRecordProcessing.onProcessedRecord(options, multiArgs, dlRecord, true);
					// A cancel marks the whole argument set canceled and stops at once, leaving
					// the remaining records in their requested state.
					if (dlStatus.getSeverity() == IStatus.CANCEL) {
						multiArgs.setCanceled();
						return;
					} else if (StatusCodes.isContentNotFound(dlStatus) || options.getContinueOnError()) {
						continue;
					}
					// With break-on-error options, an ERROR stops the loop, while warnings and
					// info results let it carry on.
					if (dlStatus.matches(IStatus.ERROR)) {
						return;
					}
				}
			}
		} finally {
			// Runs in the finally block, so the monitor is completed on every return path and on
			// exceptions.
			monitor.done();
		}
	}
}
