/*
 * Adds artifacts to an artifact repository as a multi-record operation built on
 * AbstractAddCopyArtifacts. Callers wrap each artifact and its content locator in an AddInput.
 * Before execution, a unique download-in-progress directory is created under the repository's temp
 * directory and set on the session. Afterwards its empty directories are cleaned and the session's
 * previous directory is put back. updateFiles walks the requested records in order and hands each
 * to doSingleRecord, which reaches doAddOrCopy to write the artifact through the repository's
 * write adapter. The walk stops on cancel, or on the first error unless continuing on error is
 * enabled.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.AddOption;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.DirectoryRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRevealFileLocations;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.DownloadInProgressManager;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;

public class AddArtifacts extends AbstractAddCopyArtifacts {

	/**
	 * The class declares no instance fields, so this single instance can be shared by all callers.
	 */
	public static final AddArtifacts INSTANCE = new AddArtifacts();

	/**
	 * Input for one add record. The artifact is fixed at construction, while the locator can be
	 * replaced afterwards through setLocator.
	 */
	public static class AddInput implements IArtifactOperation.IArtifactOperationInput {
		private final IArtifact		artifact;
		private IContentLocator	locator;

		public AddInput(IArtifact artifact, IContentLocator locator) {
			this.artifact = artifact;
			this.locator = locator;
		}

		public IArtifact getArtifact() {
			return artifact;
		}

		public IContentLocator getLocator() {
			return locator;
		}

		public void setLocator(IContentLocator newLocator) {
			this.locator = newLocator;
		}

		@Override
		public String toString() {
			// If artifact is null, artifact.toString() throws, whereas a null locator goes through
			// append(Object) and prints as null.
			StringBuffer sb = new StringBuffer();
			sb.append("artifact='");
			sb.append(artifact.toString());
			sb.append("'");
			sb.append("locator='");
			sb.append(locator);
			sb.append("'");
			return sb.toString();
		}

	}

	/**
	 * The locator may be null. In that case getAddInputArtifactDownloadSize falls back to the
	 * artifact's own size information.
	 */
	public static IArtifactOperation.IArtifactOperationInput createGetRequest(IArtifact artifact, IContentLocator locator) {
		return new AddInput(artifact, locator);
	}
	
	public static IArtifactOperation.IArtifactOperationInput createGetRequest(IArtifactLocator locator) {
		// Takes the artifact from the locator itself, so the artifact and the locator always
		// describe the same thing.
		return new AddInput(locator.getArtifact(), locator);
	}

	public static AddInput getAddInput(IArtifactOperation.IArtifactOperationRecord record) {
		IArtifactOperation.IArtifactOperationInput input = record.getInput();
		// Records whose input is not an AddInput give null, so the helpers below can be called on
		// any record.
		if (input instanceof AddInput) {
			return (AddInput) input;
		}
		return null;
	}

	public static IArtifact getAddInputArtifact(IArtifactOperation.IArtifactOperationRecord record) {
		AddInput addInput = getAddInput(record);
		if (addInput != null) {
			return addInput.getArtifact();
		}
		return null;
	}

	public static long getAddInputArtifactDownloadSize(IArtifactOperation.IArtifactOperationRecord record) {
		AddInput input = getAddInput(record);
		if (input == null) {
			// Long.MIN_VALUE means the size is unknown: the record is not an add, or it has
			// neither a locator nor an artifact. When both exist, the locator's size wins over the
			// artifact's.
			return Long.MIN_VALUE;
		}
		if (input.getLocator() != null) {
			return input.getLocator().getContentInfo().getSizeInfo().getDownloadSize();
		} else if (input.getArtifact() != null) {
			return input.getArtifact().getContentInfo().getSizeInfo().getDownloadSize();
		} else {
			return Long.MIN_VALUE;
		}
	}

	@Override
	protected IArtifact getArtifact(IArtifactOperation.IArtifactOperationRecord record) {
		return getAddInputArtifact(record);
	}

	private static File getRepoTempDir(IReadArtifactRepo repo) {
		IRevealFileLocations reveal = repo.getAdapter(IRevealFileLocations.class);
		// A repository without the IRevealFileLocations adapter gives null here, and that null is
		// passed on as the parent directory for the unique directory.
		if (reveal == null) {
			return null;
		}
		return reveal.getTempDir();
	}

	/**
	 * @return a new uniquely named directory within a temp directory for the repository.
	 */
	public static File getUniqueTempDir(IReadArtifactRepo repo) {
		TempUtil.UniqueTempDir utd = getUniqueTempDirInternal(repo);
		return utd.getUniqueTempDir();
	}
	/**
	 * @return a new uniquely named directory within a temp directory for the repository.
	 */
	public static File getUniqueTempDir(File repoLocation) {
		TempUtil.UniqueTempDir utd = getUniqueTempDirInternal(repoLocation);
		return utd.getUniqueTempDir();
	}
	private static TempUtil.UniqueTempDir getUniqueTempDirInternal(IReadArtifactRepo repo) {
		File repoTempDir = getRepoTempDir(repo);
		return getUniqueTempDirInRepoTempDir(repoTempDir);
	}


	private static TempUtil.UniqueTempDir getUniqueTempDirInternal(File repoLocation) {
		File repoTempDir = DirectoryRepository.getTempDir(repoLocation);
		return getUniqueTempDirInRepoTempDir(repoTempDir);
	}


	private static TempUtil.UniqueTempDir getUniqueTempDirInRepoTempDir(File repoTempDir) {
		// This only obtains the directory handle; onBeforeExecute calls create() on it before any
		// download uses it.
		TempUtil.UniqueTempDir utd = DownloadInProgressManager.getUniqueDownloadInProgressRoot(repoTempDir, 5);
		return utd;
	}


	@Override
	protected Object onBeforeExecute(IArtifactSession session, IReadArtifactRepo repo, MultiArtifactOperationOptions options) throws CoreException {
		super.onBeforeExecute(session, repo, options);
		// The session's previous directory is returned as the before-object, so onAfterExecute can
		// restore it and an outer directory set on the session survives this run.
		TempUtil.UniqueTempDir oldDipDir = session.getDownloadInProgressDir();
		TempUtil.UniqueTempDir utd = getUniqueTempDirInternal(repo);
		utd.create();
		session.setDownloadInProgressDir(utd);
		return oldDipDir;
	}
	
	
	@Override
	protected void onAfterExecute(IArtifactSession session, IReadArtifactRepo repo, MultiArtifactOperationOptions options,
			Object onBeforeObject){
		super.onAfterExecute(session, repo, options, onBeforeObject);
		// clean up the current temp dir, then restore the previous one
		TempUtil.UniqueTempDir utd = session.getDownloadInProgressDir();
		if (utd != null) {
			utd.cleanEmptyDirsLogIOE();
		}
		// onBeforeObject is the value onBeforeExecute returned, so it is a UniqueTempDir or null,
		// and null leaves the session with no directory.
		session.setDownloadInProgressDir((TempUtil.UniqueTempDir) onBeforeObject); 		
	}
	

	@Override
	protected boolean doAddOrCopy(	IReadArtifactRepo repo,
	                              	IArtifactSession session,
	                              	SingleArtifactOperationOptions options,
	                              	IArtifactOperation.IArtifactOperationRecord record,
	                              	IProgressMonitor monitor,
	                              	IArtifactLocator[] outTargetLocator) 
	{
		IArtifactOperation.IArtifactOperationInput input = record.getInput();
		// Returns false for any other kind of input, which tells the caller this class did nothing
		// with the record.
		if (input instanceof AddInput) {
			AddInput addInput = (AddInput) input;
			IStatus dlStatus;
			try {
				// options must be an AddOption or the cast throws, and that failure is caught
				// below like any other. The writer puts the target locator into
				// outTargetLocator[0].
				dlStatus = RepoAs.IArtifactWrite(repo).addArtifactNoTocUpdate(session, (AddOption) options, addInput.getArtifact(), addInput.getLocator(), false,
						monitor, outTargetLocator);
			} catch (Throwable t) {
				UserNames repoNames = ((IRepository) repo).getUserNames();
				dlStatus = Statuses.ERROR
						.get(	11,
						    	t,
						    	Messages.add_artifact_failed_to_repo,
						    	new Object[] { addInput.getArtifact().toUserString(), repoNames.getPureSystemName() });
			}

			// A result is stored only for OK or warning statuses. The status is always written to
			// the history, and true is returned even on failure because the record was handled.
			if (!dlStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
				record.setResult(new AbstractAddCopyArtifacts.AddOrCopyResult(outTargetLocator[0], dlStatus));
			}
			record.getHistory().setHistoryStatus(session, dlStatus);
			return true;
		}
		return false;
	}

	@Override
	public boolean isSuccessRecord(IArtifactOperation.IArtifactOperationRecord record) {
		// A record that is otherwise successful still counts as failed when its last status code
		// is 14.
		if (ArtifactOperationUtil.isSuccessRecord(record) && record.getLastStatus().getCode() != 14) {
			return true;
		}
		return false;
	}
	
	

	/**
	 * 
	 * Adds the requested records.
	 * 
	 * @param session
	 * @param context
	 * @param multiArgs
	 */
	@Override
	protected void updateFiles(	IArtifactSession session,
								AbstractModifyArtifactsAndUpdateToc.Context context,
								IMultiArtifactOperationArguments multiArgs, 
	                            MultiArtifactOperationOptions options,
	                            IReadArtifactRepo repo, 
	                            IProgressMonitor monitor) 
	{
		// Becomes false after the first error when continue-on-error is off. From then on the
		// remaining records are skipped but their statuses are not changed.
		boolean keepCopying = true;

		for (IArtifactOperation.IArtifactOperationRecord dlRecord : multiArgs.getRecords()) {
			IStatus status = dlRecord.getLastStatus();

			// The status is compared by identity, so only records still holding that exact
			// STATUS_OK_REQUESTED object are processed.
			if (status != IArtifactOperation.STATUS_OK_REQUESTED) {
				continue;
			}

			if (keepCopying && !multiArgs.isCanceled()) {
				MultiArtifactOperationOptions.ProcessRecordListener fireRecordProcessing = options.getFireEvents();
				fireRecordProcessing.onBeforeRecord(options, dlRecord);
				// The sub-monitor has zero ticks, so work on a record does not advance the parent
				// monitor's total.
				IProgressMonitor recordMonitor = new CancelOnlyMonitor(new SubProgressMonitor(monitor, 0));

				boolean performed = doSingleRecord(	context,
				                                   	repo,
				                                   	session,
				                                   	options.getSingleArtifactOptions(),
				                                   	dlRecord,
				                                   	recordMonitor);
				// The listener is told about every attempted record, including those that
				// doSingleRecord did not perform.
				fireRecordProcessing.onProcessedRecord(options, multiArgs, dlRecord, performed);
				if (performed) { 
					// record was processed, check status
					IStatus dlStatus = dlRecord.getLastStatus();
					// Setting the canceled flag makes the check at the top of the loop skip every
					// remaining record.
					if (dlStatus.getSeverity() == IStatus.CANCEL) {
						// canceled, cancel all other records as well
						multiArgs.setCanceled();
					} else { // not a cancel status
						boolean isError = dlStatus.matches(IStatus.ERROR);
						// Example: with continue-on-error off and records A, B, C where B fails, A
						// and B are processed and C is skipped. With it on, C is processed as
						// well.
						if (!options.getContinueOnError() && isError){
							keepCopying = false;
						}
					}
				}
			}
		}
	}

}
