/*
 * Keeps a single registry of in-progress downloads and the scratch folders that hold them.
 * Validated downloads are keyed by resumeable id and non-validated downloads by artifact, so a
 * second request for the same target reuses the open request instead of starting again. A request
 * starts INITIAL and ends in completed (move or copy to the target), one of the failure methods
 * (delete, keep as PARTIAL, or move to a per-root "failed" morgue), or release. Callers must
 * create a unique root with createUniqueDownloadInProgressRoot before asking for a download. When
 * that root's cleanEmptyDirs runs, the root is untracked here and any surviving morgue is kept for
 * later cleanup; a transfer session close resets everything.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.TempUtil.UniqueTempDir;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class DownloadInProgressManager implements ITransferSessionListener {

	/**
	 * Prefix handed to TempUtil when it builds each unique download-in-progress root.
	 */
	private static final String CICDIP = "cicdip";

	
	/**
	 * Subfolder name under a unique root for non-validated artifact downloads; see
	 * getNonValidatedArtifactDir.
	 */
	private static final String NON_VALIDATED_ARTIFACTS = "na"; //NON-NLS
	private static final String NON_VALIDATED_FILES = "nf"; //NON-NLS
	
	/**
	 * Subfolder for validated downloads; getValidatedInProgressPath nests algorithm and digest
	 * folders beneath it.
	 */
	private static final String VALIDATED = "v";
	
	/**
	 * Morgue folder name under each unique root, where files with a wrong digest or failed retry
	 * are moved.
	 */
	private static final String FAILED_DIR = "failed";
	
	private static final Logger log = Logger.getLogger(DownloadInProgressManager.class, 
			ComIbmCicCommonCorePlugin.getDefault());
	
	/**
	 * Process-wide instance; the constructor is private and DipUniqueTempDir reports back to this
	 * instance.
	 */
	public static final DownloadInProgressManager INSTANCE = new DownloadInProgressManager();
	
	/**
	 * One list per resumeable id; a list can hold several requests that differ by target location,
	 * and the key is dropped once its list empties.
	 */
	private Map<String, List<ValidatedDownload>> validatedRequests;	
	/**
	 * Keyed by the artifact object itself, so lookups depend on that object's equals and hashCode.
	 */
	private Map<Object, List<NonValidatedDownload>> nonValidatedRequests;
	
	/**
	 * Roots that have had at least one request registered; a root leaves this set when its
	 * cleanEmptyDirs runs, and close asserts it is empty.
	 */
	private Set<DipUniqueTempDir> rootDirs;
	
	/**
	 * Unique root folders (not their "failed" subfolders) whose morgue still existed when the root
	 * was cleaned; emptied by cleanMorgueDirs or searched by checkAndCleanMorgueFile.
	 */
	private List<File> morgueDirs;
	
	/**
	 * For each unique base directory dip/temp
	 */
	private static class DipUniqueTempDir extends UniqueTempDir {

		/**
		 * Copies base dir and path from the TempUtil result so the same folder gets this
		 * subclass's cleanup hook.
		 */
		DipUniqueTempDir(UniqueTempDir utd) {
			super(utd.getBaseDir(), utd.getPath());
		}
		
		/**
		 * Runs the normal empty-folder cleanup first, then tells the manager to stop tracking this
		 * root and remember its morgue if one is left.
		 */
		@Override
		public void cleanEmptyDirs() throws IOException {
			super.cleanEmptyDirs();
			INSTANCE.deleteEmptyDirs(this);
		}		

	}

	public interface IDownloadInProgress {
		public Object getArtifact();
		public State getState();
		public void setState(State s);
		public IPath getInProgressLocation();
		public IPath getTargetLocation();
		/**
		 * @return true if we are using resumeable download
		 */
		public boolean isValidated();
	}

	/**
	 * Requests are compared by identity (no equals override), so list removal finds only this
	 * exact object.
	 */
	public static abstract class DownloadRequest implements IDownloadInProgress {
	
		private final Object artifact;
		// a unique temp dir for parent root
		private final DipUniqueTempDir dipRoot;		
		
		private final IPath inProgressLocation;
		private final IPath targetLocation;

		private State  state;

		
		DownloadRequest(Object artifact, DipUniqueTempDir dipRoot , IPath inProgressLocation, IPath targetLocation) {
			this.artifact = artifact;
			this.dipRoot = dipRoot;
			this.inProgressLocation = inProgressLocation;
			this.targetLocation = targetLocation;
			// Every request starts INITIAL, which counts as open for reuse and for
			// countOpenRequests.
			this.state = State.INITIAL;
		}
		

		public Object getArtifact() {
			return artifact;
		}

		/*package*/ DipUniqueTempDir getDipRoot() {
			return dipRoot;
		}
		
		public State getState() {
			return state;
		}
		
		public void setState(State s) {
			state = s;
		}
		
		public IPath getInProgressLocation() {
			return inProgressLocation;
		}

		public IPath getTargetLocation() {
			return targetLocation;
		}

	
		/**
		 * Each subclass supplies its own key and map to the shared removal logic below.
		 */
		abstract boolean removeRequest(boolean removeInitialsAsWell);
		
		/**
		 * Returns false when the key has no list or, unless removeInitialsAsWell is set, when this
		 * request is still INITIAL or PARTIAL; callers such as completed therefore set SUCCEEDED
		 * or FAILED first, while release and forgetPartialRequest pass true.
		 */
		boolean removeRequest(Object key, Map<?, ?> map, boolean removeInitialsAsWell) {
			List<?> requests = (List<?>) map.get(key);
			if (requests == null)
				return false;
			// you cannot touch INITIAL ones, only their reservation
			// the initial one's problem needs to be resolved in order to retry
			if (!removeInitialsAsWell)
				if (state == State.INITIAL || state == State.PARTIAL) {
					return false;
				}
			
			// Dropping an emptied list makes the find and count methods see no entry for that key.
			if (requests.remove(this)) {
				if (requests.isEmpty()) {
					map.remove(key);
				}
				return true;
			}
			return false;
		}
		

		/**
		 * Shared field dump appended by the subclasses' toString after their own prefix.
		 */
		void toString(StringBuilder sb) {
			sb.append("artifact='").append(artifact).append('\'');
			sb.append(" state='").append(state).append('\'');
			sb.append(" dipRoot='").append(dipRoot).append('\'');
			sb.append(" inProgressLoc='").append(inProgressLocation).append('\'');
			sb.append(" targetLocation='").append(targetLocation).append('\'');
		}

	}
		
	/**
	 * INITIAL on creation, PARTIAL from failedNotDone, SUCCEEDED from completed, FAILED from the
	 * failure and forget methods, RELEASED from release.
	 */
	public enum State {
		INITIAL, FAILED, SUCCEEDED, PARTIAL, RELEASED 
	}
	
	/**
	 * Example: algorithm "md5", digest "ab12" and id "r1" give <absolute dipRoot>/v/md5/ab12_r1;
	 * unlike the morgue path, the algorithm case is kept.
	 */
	public static IPath getValidatedInProgressPath(File dipRoot, DigestValue dv, String resumeableDownloadId) {
		String algorithm = dv.getAlgorithm();
		String digest = dv.getDigestAsString();
		return convertToPath(dipRoot).append(VALIDATED).append(algorithm).append(digest + '_' + resumeableDownloadId);
	}
	
	/**
	 * Same root as getUniqueDownloadInProgressRoot, but created on disk before it is returned.
	 */
	public static UniqueTempDir createUniqueDownloadInProgressRoot(File tmpDir, int uniqueMask) throws  CoreException {
		UniqueTempDir utd = getUniqueDownloadInProgressRoot(tmpDir, uniqueMask);
		utd.create();
		return utd;
	}
	

	/**
	 * Please remember to create the unique root before passing it
	 * to getValidatedDownload() or getNonValidatedDownload().
	 * You should be able to cleanEmptyDirs() later on.
	 */
	public static UniqueTempDir getUniqueDownloadInProgressRoot(File tmpDir, int uniqueMask) {
		// With this user option set, the caller's folder is replaced by null before TempUtil picks
		// the unique folder.
		if (UserOptions.getDownloadAlwaysUseTempForDip()) {
			log.debug("UserOption -D{0}=true: Ignoring root location ''{1}''", 
					UserOptions.CIC_DOWNLOAD_ALWAYS_TEMP_FOR_DIP, tmpDir);
			tmpDir = null;
		}
		// Wrapped so the later cleanEmptyDirs call also untracks the root here; both request
		// getters assert they get this subclass.
		return new DipUniqueTempDir(TempUtil.getUniqueTempDir(tmpDir, CICDIP, uniqueMask));
	}

	/**
	 * An IOException is only logged, so the list may hold whatever was added before the failure.
	 */
	public static void getAllPartialFiles(File dipRoot, List<File> files) {
		try {
			FileUtil.listFiles(dipRoot, files);
		}
		catch (IOException e) {
			log.warning(e);
		}
	}
	
	private DownloadInProgressManager() {
		initRequestMaps();
	}
	
	/**
	 * Also called from close, so every session starts with empty maps, roots and morgue list.
	 */
	private void initRequestMaps() {
		validatedRequests = new HashMap<String, List<ValidatedDownload>>();
		nonValidatedRequests = new HashMap<Object, List<NonValidatedDownload>>();
		rootDirs = new HashSet<DipUniqueTempDir>();
		morgueDirs = new ArrayList<File>();
	}

	
	/**
	 * Scans validated requests only; these PARTIAL entries are the resumable leftovers kept by
	 * failedNotDone.
	 */
	public List<IDownloadInProgress> getPartialRequests() {
		List<IDownloadInProgress> list = new ArrayList<IDownloadInProgress>();
		for (Map.Entry<String, List<ValidatedDownload>> entry : this.validatedRequests.entrySet()) {
			List<ValidatedDownload> requests = entry.getValue();
			if (requests == null)
				continue;

			for (ValidatedDownload dlr : requests) {
				if (dlr.getState() == State.PARTIAL) {
					list.add(dlr);
				}
			}
		}
		return list;
	}
	
	
	/**
	 * Cleans ALL morgue directories
	 * rm -Rf morgueDir
	 */
	public void cleanMorgueDirs() {
		// Each entry is a whole unique root, so the full folder goes, not just its "failed" child.
		for (File morgueDir : morgueDirs) {
			FileUtil.rm_r(morgueDir, true);
		}		
		morgueDirs.clear();
	}
	
	/**
	 * Delete the file from morgue, if exists
	 * If the parent tree is empty, remove it too
	 * @param dv the digest of the file we seek in same morgue folder
	 * @return true if evidence of a previous wrong download was found in our trees
	 */
	public boolean checkAndCleanMorgueFile(DigestValue dv) {
		// Looks first in roots already cleaned in this session, then in roots still active; the
		// first match is deleted and the search stops.
		for (File morgueDir : morgueDirs) {
			File morgueFile = getMorgueFile(morgueDir, dv);
			if (morgueFile.exists()) {
				morgueFile.delete();
				try {
					// Cleanup errors are ignored on purpose; the match is reported either way.
					FileUtil.deleteEmptyDirs(morgueDir);
				}
				catch (IOException e) {
					
				}
				// File.delete fails on a non-empty folder, so the parent of the unique root goes
				// only if nothing else is in it.
				morgueDir.getParentFile().delete();
				return true;
			}
		}
		
		// Or, it could be in any of the current active morgues
		for (DipUniqueTempDir rootDir : rootDirs) {
			// Active roots keep their morgue under the unique folder itself; after deleting the
			// file the root's empty folders are tidied.
			File morgueFile = getMorgueFile(rootDir.getUniqueTempDir(), dv);
			if (morgueFile.exists()) {
				morgueFile.delete();
				rootDir.cleanEmptyDirsLogIOE();
				return true;
			}
		}
		
		return false;
	}
	

	private static File getMorgueFile(File dipRoot, DigestValue dv) {
		// Example: algorithm "MD5", digest "ab12" gives <dipRoot>/failed/md5/ab12.
		return new File(getMorgueDir(dipRoot), dv.getAlgorithm().toLowerCase() + '/' + dv.getDigestAsString());
	}

	
	private static File getMorgueDir(File dipRoot) {
		return new File(dipRoot, FAILED_DIR);
	}

	private static IPath convertToPath(File f) {
		return new Path(f.getAbsolutePath());
	}

	public static IPath getNonValidatedArtifactDir(File udipDir) {
		return convertToPath(udipDir).append(NON_VALIDATED_ARTIFACTS);
	}
	
	public static IPath getNonValidatedFileDir(File udipDir) {
		assert udipDir != null;
		return convertToPath(udipDir).append(NON_VALIDATED_FILES);
	}

	
	/**
	 * Registers the root too, so it stays in rootDirs until its cleanEmptyDirs runs.
	 */
	private void addValidatedRequest(ValidatedDownload dr) {
		String resumeableId = dr.getResumeableId();
		List<ValidatedDownload> requests = validatedRequests.get(resumeableId);
		if (requests == null) {
			requests = new ArrayList<ValidatedDownload>();
			validatedRequests.put(resumeableId, requests);
		}
		requests.add(dr);
		rootDirs.add(dr.getDipRoot());
		log.debug("Added download request for: {0}", dr);			 //NON-NLS
	}

	private void addNonValidatedRequest(NonValidatedDownload dr) {
		Object key = dr.getArtifact();
		List<NonValidatedDownload> requests = nonValidatedRequests.get(key);
		if (requests == null) {
			requests = new ArrayList<NonValidatedDownload>();
			nonValidatedRequests.put(key, requests);
		}
		requests.add(dr);
		rootDirs.add(dr.getDipRoot());
		log.debug("Added download request for: {0}", dr);			 //NON-NLS
	}
	
	/**
	 * Only an INITIAL request with an equal target is reused; unlike validated downloads, a
	 * PARTIAL one is not matched.
	 */
	private NonValidatedDownload findNonValidatedRequest(NonValidatedDownload dr) {
		Object key = dr.getArtifact();
		List<NonValidatedDownload> requests = nonValidatedRequests.get(key);
		if (requests == null) {
			return null;
		}
		for (NonValidatedDownload dlr : requests) {
			if (dlr.getState() == State.INITIAL && dlr.getTargetLocation().equals(dr.getTargetLocation())) {
				return dlr;
			}
		}
		return null;
	}

	/**
	 * The cast needs a DownloadRequest; any other IDownloadInProgress implementation throws
	 * ClassCastException here.
	 */
	private static boolean removeRequest(IDownloadInProgress dip, boolean removeInitialsAsWell) {
		DownloadRequest dr = (DownloadRequest) dip;
		return dr.removeRequest(removeInitialsAsWell);
	}
	
	/**
	 * A PARTIAL match is reused as well, so a later request resumes the kept partial file.
	 */
	private ValidatedDownload findValidatedRequest(ValidatedDownload dr) {
		String resumeableId = dr.getResumeableId();
		List<ValidatedDownload> requests = validatedRequests.get(resumeableId);
		if (requests == null) {
			return null;
		}
		for (ValidatedDownload dlr : requests) {
			if ( (dlr.getState() == State.INITIAL || dlr.getState() == State.PARTIAL) 
					&& dlr.getTargetLocation().equals(dr.getTargetLocation())) {
				return dlr;
			}
		}
		return null;
	}
	
	/**
	 * Counts INITIAL and PARTIAL requests under the same key whatever their target; e.g. two open
	 * requests for one resumeable id with different targets give 2, and an unknown key gives 0.
	 */
	private int countOpenRequests(IDownloadInProgress dip) {
		List<? extends DownloadRequest> reqs;
		if (dip instanceof ValidatedDownload) {
			ValidatedDownload rd = (ValidatedDownload) dip;
			reqs = validatedRequests.get(rd.getResumeableId());
		}
		else {
			reqs = nonValidatedRequests.get(dip.getArtifact());
		}
		if (reqs == null)
			return 0;

		int count = 0;
		for (DownloadRequest dr : reqs) {
			if (dr.getState() == State.INITIAL || dr.getState() == State.PARTIAL)
				count++;
		}
		return count;
	}
	
	/**
	 * Synchronized so lookup and registration act as one step; the freshly built request is
	 * dropped when an open match exists.
	 */
	public synchronized NonValidatedDownload getNonValidatedDownload(Object artifact, UniqueTempDir dipRoot, IPath inProgressPath, IPath downloadLocation) {
		TransferSessionManager.INSTANCE.addSessionListener(this);
		assert dipRoot instanceof DipUniqueTempDir;
		
		NonValidatedDownload dr = new NonValidatedDownload(artifact, (DipUniqueTempDir) dipRoot, inProgressPath, downloadLocation);
		NonValidatedDownload open = findNonValidatedRequest(dr);
		if (open != null) {
			log.debug("Download already requested: {0}", open); //NON-NLS					
			return open;
		}		
		// The in-progress location is prepared before the request is registered, so a returned new
		// request has somewhere to write.
		FileUtil.ensureDestinationDirectory(dr.getInProgressLocation().toFile());
		addNonValidatedRequest(dr);		
		return dr;
	}
	
	/**
	 * @param resumeableDownloadId the unique id for this download ID
	 * @return the already open request for the same download and target location, 
	 * or a newly registered request if there is none.
	 */
	public synchronized ValidatedDownload getValidatedDownload(Object artifact, UniqueTempDir dipRoot, DigestValue dv, String resumeableDownloadId, IPath inProgressPath, IPath downloadLocation) {
		assert dipRoot instanceof DipUniqueTempDir;
		assert inProgressPath != null;
		assert dv != null;

		// The request is built first only to carry the lookup key and target for
		// findValidatedRequest.
		ValidatedDownload dr = new ValidatedDownload(artifact, (DipUniqueTempDir) dipRoot, dv, inProgressPath, downloadLocation, resumeableDownloadId);
		TransferSessionManager.INSTANCE.addSessionListener(this);
		
		ValidatedDownload open = findValidatedRequest(dr);
		if (open != null) {
			log.debug("Download already requested: {0}", open); //NON-NLS					
			return open;
		}		
		FileUtil.ensureDestinationDirectory(dr.getInProgressLocation().toFile());
		addValidatedRequest(dr);		
		return dr;
	}

	/**
	 * Rebuilds a request from an earlier one's fields, which returns the earlier request itself
	 * while it is still INITIAL or PARTIAL.
	 */
	public ValidatedDownload getValidatedDownload(ValidatedDownload drPrevious) {
		return getValidatedDownload(drPrevious.getArtifact(), drPrevious.getDipRoot(), 
							drPrevious.getDigestValue(), drPrevious.getResumeableId(), 
							drPrevious.getInProgressLocation(), drPrevious.getTargetLocation());
	}
	
	
	/**
	 * Takes the count before this request is removed, so it includes itself: n == 1 moves the
	 * file, while n == 3 copies it and logs 2 others; n == 0 also copies. On an IOException the
	 * state is unchanged and the request stays registered.
	 */
	public synchronized void completed(DownloadRequest dip, IProgressMonitor monitor) throws CoreException {
		
		int n = countOpenRequests(dip);
		boolean lastRequester = n == 1;
		File file = dip.getInProgressLocation().toFile();
		IPath finalLocation = dip.getTargetLocation();
		try {
			File finalFile = finalLocation.toFile();
			if (lastRequester) {
				FileUtil.mv(file, finalFile, true, new SubProgressMonitor(monitor, 1));
				log.debug("Moving file to target location as this is the last request\n" +  //NON-NLS
					"Moved from {0} to {1}\nrequest={2}", file, finalFile, dip);   //NON-NLS
			}
			else {
				FileUtil.copyFile(file, finalFile, new SubProgressMonitor(monitor, 1));
				log.debug("Copied file to target location as there are {3} other requests\n" +  //NON-NLS
					"Copied from {0} to {1}\nrequest={2}", file, finalFile, dip, n-1);  //NON-NLS
			}
			
			// The state must leave INITIAL/PARTIAL before removeRequest(dip, false), or the
			// removal is refused.
			dip.setState(State.SUCCEEDED);
			removeRequest(dip, false);
		}
		catch (FileNotFoundException e) {
			log.debug(e);
			throw new CoreException(Statuses.ERROR.get(6100, e, 
					Messages.DownloadInProgressManager_Downloaded_File_Not_Found, 
					new Object[] { dip.getInProgressLocation() }));
		}
		catch (IOException e) {
			log.debug(e);
			throw new CoreException(Statuses.ERROR.get(6100, e, 
					Messages.DownloadInProgressManager_Move_To_Final_Destination_Failed, 
					new Object[] { dip.getInProgressLocation(), finalLocation }));
		}


	}

	public IStatus failedRetryWillFail(final ValidatedDownload dip, final File[] outBadFile, final Object problem) {
		return failedMoveBadFileToMorgue(dip, outBadFile, problem);
	}
	
	public IStatus failedWrongDigest(final ValidatedDownload dip, final File[] outBadFile) {
		return failedMoveBadFileToMorgue(dip, outBadFile, "Digest mismatch moving file to morgue"); //NON-NLS
	}

	/**
	 * Moves the in-progress file to <root>/failed/<algorithm lower case>/<digest> and reports its
	 * new place in outBadFile[0]; if the move fails, the file is deleted instead.
	 */
	private synchronized IStatus failedMoveBadFileToMorgue(final ValidatedDownload dip, final File[] outBadFile, final Object problem) {
		// --- move bad file to morgue
		File file = dip.getInProgressLocation().toFile();
		DigestValue dv = dip.getDigestValue();
		File morgue = getMorgueFile(dip.getDipRoot().getUniqueTempDir(), dv);
		try {
			FileUtil.ensureDestinationDirectory(morgue);
			FileUtil.mv(file, morgue, true, null);
			if (outBadFile != null) {
				outBadFile[0] = morgue;
			}
			log.debug("{0}\nMoved from {1} to {2}\nrequest={3}", problem, file, morgue, dip); //NON-NLS
			return Statuses.INFO.get(Messages.DownloadInProgressManager_moved_dip_file_to_morgue, file, morgue);
		}
		catch (IOException e) {
			log.debug(e);
			String msg = NLS.bind(Messages.DownloadInProgressManager_handle_moved_dip_file_to_morgue_failed, file, morgue);
			CicMultiStatus ms = Statuses.ST.createMultiStatus(msg);
			IStatus st = Statuses.ERROR.get(e, Messages.DownloadInProgressManager_moved_dip_file_to_morgue_failed, 
					file.toString(), morgue.toString());
			ms.merge(st);
			
			// If deletion also fails, outBadFile points at the file still in place; if it
			// succeeds, outBadFile is left untouched.
			FileUtil.rm(file); // force deletion since we cannot move it to the failure morgue
			if (file.exists()) {
				st = (Statuses.ERROR.get(Messages.DownloadInProgressManager_removed_dip_file_failed, file.toString()));
				ms.merge(st);
				if (outBadFile != null) {
					outBadFile[0] = file;
				}
			}
			else {
				st = Statuses.INFO.get(Messages.DownloadInProgressManager_removed_dip_file, file.toString());
				ms.merge(st);
			}
			
			return ms;
		}
		finally {
			// Runs on every path, so the request always ends FAILED and unregistered whether the
			// move worked or not.
			dip.setState(State.FAILED);
			removeRequest(dip, false);
		}
	}
	
	/**
	 * The request stays registered, so findValidatedRequest can hand it out again and
	 * getPartialRequests lists it.
	 */
	public synchronized void failedNotDone(ValidatedDownload dip) {
		// keep file around as it will be resumed, just make its state PARTIAL
		// so we can eventually delete it later
		dip.setState(State.PARTIAL);
		log.debug("Download failed (not complete). Keep downloaded part around\nrequest={0}", dip); //NON-NLS
	}

	/**
	 * Unlike failedNotDone, the partial data is deleted and the request unregistered.
	 */
	public synchronized void failedNotFound(ValidatedDownload dip) {
		File file = dip.getInProgressLocation().toFile();
		FileUtil.rm(file);
		dip.setState(State.FAILED);
		removeRequest(dip, false);
		log.debug("Download failed (not found). Removed {0}\nrequest={1}", file, dip); //NON-NLS
	}
	
	/**
	 * Non-validated counterpart of failedNotFound: deletes the in-progress file and unregisters
	 * the request.
	 */
	public synchronized void forget(NonValidatedDownload dip) {
		File file = dip.getInProgressLocation().toFile();
		FileUtil.rm(file);
		dip.setState(State.FAILED);
		removeRequest(dip, false);
		log.debug("Download failed. Removed {0}\nrequest={1}", file, dip); //NON-NLS
	}
	

	/**
	 * Called from DipUniqueTempDir.cleanEmptyDirs after the base cleanup; a surviving "failed"
	 * folder keeps its root in morgueDirs, and the root is untracked either way.
	 */
	private synchronized void deleteEmptyDirs(DipUniqueTempDir rootDir) {
		File morgueDir = getMorgueDir(rootDir.getUniqueTempDir());
		if (morgueDir.isDirectory()) {
			morgueDirs.add(rootDir.getUniqueTempDir());
		}
		rootDirs.remove(rootDir);
	}	
	
	
	/**
	 * Inner class, so removeRequest can reach this manager's validatedRequests map; instances are
	 * built only by getValidatedDownload.
	 */
	public class ValidatedDownload extends DownloadRequest {
		
		private final DigestValue digestValue;
		private final String resumeableId;
		
		ValidatedDownload(Object artifact, DipUniqueTempDir dipRoot, DigestValue digestValue, 
				IPath inProgressLocation, IPath targetLocation, String resumeableId) {
			super(artifact, dipRoot, inProgressLocation, targetLocation);
			this.digestValue = digestValue;
			this.resumeableId = resumeableId;
		}

		
		@Override
		public boolean isValidated() {
			return true;
		}

		DigestValue getDigestValue() {
			return digestValue;
		}

		String getResumeableId() {
			return resumeableId;
		}

		@Override
		boolean removeRequest(boolean removeInitialsAsWell) {
			return removeRequest(getResumeableId(), validatedRequests, removeInitialsAsWell);
		}
		
		
		@Override
		public String toString() {
			
			StringBuilder sb = new StringBuilder();
			sb.append("Validated ").append(digestValue);
			sb.append(" resumeableId='").append(resumeableId).append("' ");
			super.toString(sb);

			return sb.toString();
		}

	}
		
	
	/**
	 * Registered under its artifact; removal uses that same key in nonValidatedRequests.
	 */
	public class NonValidatedDownload extends DownloadRequest {
	
		NonValidatedDownload(Object artifact, DipUniqueTempDir dipRoot, IPath inProgressLocation, IPath targetLocation) {
			super(artifact, dipRoot, inProgressLocation, targetLocation);
		}

		@Override
		public boolean isValidated() {
			return false;
		}

		@Override
		boolean removeRequest(boolean removeInitialsAsWell) {
			return removeRequest(getArtifact(), nonValidatedRequests, removeInitialsAsWell);
		}

		@Override
		public String toString() {
			
			StringBuilder sb = new StringBuilder();
			sb.append("NonValidated ");
			super.toString(sb);

			return sb.toString();
		}

	}

	
	/**
	 * Session-close callback: checks that all roots were cleaned, then replaces all state,
	 * dropping open requests and remembered morgues.
	 */
	public void close(ITransferSession session) {
		checkAllAreClosed();
		initRequestMaps();
	}

	/**
	 * Only reports anything when assertions are enabled.
	 */
	public void checkAllAreClosed() {
		if (!rootDirs.isEmpty())
			assert false: "Failed to close: " + rootDirs; //NON-NLS
	}


	/**
	 * Closes this download
	 */
	public synchronized void release(IDownloadInProgress dip) {
		// Counted before removal: n == 1 deletes the file, n == 3 keeps it for 2 others, and n ==
		// 0 (request already finished and removed) keeps it too.
		int n = countOpenRequests(dip);
		boolean lastRequester = n == 1;
		File file = dip.getInProgressLocation().toFile();
		
		// first change state of request to released and remove from requests map
		// and then try to remove files
		dip.setState(State.RELEASED);
		// true lets an INITIAL or PARTIAL request be removed, since release ends it regardless of
		// state.
		removeRequest(dip, true);
		if (lastRequester) {
			log.debug("Release: Deleting in progress file {0}\nreleased request{1}", file, dip);	 //NON-NLS
			FileUtil.rm(file);
		}
		else {
			log.debug("Release: Not deleting progress file as there are {1} other requests\n" +  //NON-NLS
					"request={0}", dip, n-1); //NON-NLS
		}
	}

	
	/**
	 * Removes a partial request that is not going to be resumed.
	 */
	public void forgetPartialRequest(IDownloadInProgress dip) {
		// Only a PARTIAL request is removed, with true to get past the INITIAL/PARTIAL guard; its
		// file is left on disk.
		if (dip.getState().equals(State.PARTIAL)) {
			removeRequest(dip, true); // we need to remove really
		}
	}

}
