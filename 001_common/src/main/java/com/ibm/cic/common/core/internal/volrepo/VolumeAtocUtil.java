/*
 * Reads a volume (multi-disk) artifact table of contents and maps artifacts to the disks of a
 * single disk set. create builds the instance with a disk set whose count is unknown (-1). It then
 * fills in the count through DiskUtil.getDiskSetsWithCount, using an anonymous IVolumeAccessByDisk
 * whose only working method calls back into artifactsOnDisks. getUsedDisks and artifactsOnDisks
 * look each artifact up in the shared TocHolder and turn disk numbers into cached IDisk instances.
 * They either gather those disks into the sorted OrderedDisks list or hand each artifact/disk pair
 * to a callback, and artifacts with no disk info are set aside.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo.ICategory;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTableOfContents.TocHolder;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTocModel.Artifact;
import com.ibm.cic.common.core.artifactrepo.impl.DiskSet;
import com.ibm.cic.common.core.artifactrepo.impl.DiskUtil;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IArtifactOnDiskCallback;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IDisk;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk.IDiskSet;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents.DiskInfo;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents.SetParameters;
import com.ibm.cic.common.downloads.ContentInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Encapsulates information from an Atoc index file that pertains to disks. Useful for operations
 * that operate disk-by-disk.
 */
public class VolumeAtocUtil {

	/**
	 * The table of contents is read from the directory that contains img, not from img itself.
	 * Progress is split into 4 parts when digests are supported and 3 otherwise, but only the
	 * first part is handed to getToc; spm.done() in the finally block completes the rest, even on
	 * failure.
	 */
	public static TocHolder readVolumeArtifactToc(IArtifactSession session, File img, IProgressMonitor monitor) throws CoreException, IOException {
		SetParameters vtocParams = VolumesArtifactTableOfContents.getVtocParameters(true);
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, (vtocParams.supportDigests() ? 4 : 3) );

		try {
			// removeLastSegments(1) drops the file name, so an img of /a/b/img gives the location
			// /a/b.
			TocHolder atocHolder = VolumesArtifactTableOfContents.getToc(vtocParams, session,
					new Path(img.getAbsolutePath()).removeLastSegments(1), ContentInfo.EMPTY_CONTENT_INFO, spm.next());
			return atocHolder;
		} finally {
			spm.done();
		}
	}



	/**
	 * Holds the DiskSet created in create, whose count starts at -1 and is set later by
	 * initDiskSetCount on the same object.
	 */
	private final IDiskSet diskSet;
	private final TocHolder tocHolder;
	/**
	 * Caches one IDisk per disk number, so repeated lookups for the same number return the same
	 * instance for the life of this object.
	 */
	private final Map/*<Integer - disk num, IDisk>*/ diskNumToDisk;

	/**
	 * Leaves the disk count unset; create must follow construction with initDiskSetCount.
	 */
	private VolumeAtocUtil(IDiskSet diskSetWithoutCount, TocHolder tocHolder) {
		this.tocHolder = tocHolder;
		diskNumToDisk = new HashMap/*<Integer, IDisk>*/(10);

		this.diskSet = diskSetWithoutCount;
	}

	public static VolumeAtocUtil create(IArtifactSession session, String diskSetId, String diskSetLabel, TocHolder tocHolder, IProgressMonitor monitor)
	throws CoreException, IOException	{
		// A count of -1 stands for "not yet known" until initDiskSetCount sets the real value on
		// this same object.
		final @SuppressWarnings("hiding") DiskSet diskSet = new DiskSet(diskSetId, diskSetLabel, -1); // no count
		VolumeAtocUtil datoc = new VolumeAtocUtil(diskSet, tocHolder);
		// Must run after construction, because the accessor it builds calls back into this
		// instance's artifactsOnDisks, which reads tocHolder and the disk cache.
		datoc.initDiskSetCount(diskSet, session, monitor);
		return datoc;
	}



	/**
	 * Order of disks in a currently-needed/used-disks collection. The "first disk" among this should be used first,
	 * if possible, when installing artifacts from the disks.
	 */
	public static class OrderedDisks implements List, RandomAccess {

		/**
		 * Kept in ascending disk-index order with no two entries of the same index, because
		 * addDisk inserts in sorted position and ignores duplicates.
		 */
		private final ArrayList/*<IDisk>*/ orderedDisks = new ArrayList();

		public String toString() {
			return orderedDisks.toString();
		}

		/**
		 * Returns the one-based disk numbers in list order; an empty list gives an empty array.
		 */
		public int[] getDiskNumbers() {
			final int[] diskNumbers = new int[orderedDisks.size()];
			for (int i=0; i< diskNumbers.length; i++) {
				diskNumbers[i] = getDisk(i).getDiskNumber();
			}
			return diskNumbers;
		}
		/**
		 * Formats like "[1, 3]"; an empty array gives "[]" and null gives "null".
		 */
		public static String arraysToString(int[] a) {
			if (a == null)
				return "null";   //$NON-NLS-1$
			StringBuffer sb= new StringBuffer();
			sb.append('[');
			for (int i= 0; i < a.length; i++) {
				int val= a[i];
				sb.append(val);
				if (i < a.length - 1)
					sb.append(", ");  //$NON-NLS-1$
			}

			sb.append(']');
			return sb.toString();
		}

		/**
		 * Walks disk numbers 1 through getDiskCount() and keeps those not already in this list, as
		 * judged by equals. For example, with a 4-disk set and this list holding disks 2 and 4,
		 * the result holds 1 and 3. A count of 0 or -1 yields an empty result.
		 */
		public OrderedDisks getOthers(IDiskSet diskSet) {
			checkNewDiskSet(diskSet);

			final OrderedDisks others = new OrderedDisks();
			for (int i=0; i< diskSet.getDiskCount(); i++) {
				final IDisk disk = new DiskUtil.Disk(diskSet, i+1);
				if (! orderedDisks.contains(disk))
					others.addDisk(disk);
			}
			return others;
		}

		/**
		 * @return Disk Set If non-empty, all disks in this collection are from the same disk set.
		 * If empty, null.
		 */
		private IDiskSet getDiskSet() {
			IDiskSet diskSet = orderedDisks.isEmpty()?
					null
					:((IDisk) orderedDisks.get(0)).getDiskSet();
			return diskSet;
		}
		/**
		 * Reads the desired assertion status of the outer class once, so checkNewDiskSet only
		 * compares disk sets when assertions are enabled.
		 */
		private static final boolean $assertionsOff = !VolumeAtocUtil.class.desiredAssertionStatus();
		/**
		 * Checks nothing while the list is empty; after the first disk, each new disk must belong
		 * to the same disk set as that first disk.
		 */
		private void checkNewDiskSet(IDiskSet diskSet) {
			final IDiskSet currentDiskSet = getDiskSet();
			if (currentDiskSet != null)
				if (!$assertionsOff) assert diskSet.equals(currentDiskSet);
		}

		/**
		 * Add the disk.
		 * @param diskSet
		 * @param diskIndex zero-based disk index
		 */
		public void addDisk(IDiskSet diskSet, int diskIndex) {
			// The zero-based index is converted to a one-based disk number, so index 0 becomes
			// disk 1.
			checkNewDiskSet(diskSet);
			addDisk(new DiskUtil.Disk(diskSet, diskIndex+1));
		}


		/**
		 * Performs one step of insertion sort on the zero-based index. For example, with disks 1
		 * and 3 held and disk 2 added (index 1): against disk 1 (index 0), cmp is 1 and the walk
		 * continues. Against disk 3 (index 2), cmp is -1, so the disk is inserted before it,
		 * giving 1, 2, 3.
		 */
		public void addDisk(IDisk disk) {
			checkNewDiskSet(disk.getDiskSet());
			final int diskIndex = disk.getDiskNumber() - 1;

			for (ListIterator iter = orderedDisks.listIterator(); iter.hasNext(); ) {
				final IDisk usedDisk = (IDisk) iter.next();
				final int usedDiskIndex = usedDisk.getDiskIndex();
				final int cmp = diskIndex - usedDiskIndex;
				// An entry with the same index is already present, so the new disk is dropped,
				// keeping one entry per index.
				if (cmp == 0) {
					return;
				} else if (cmp < 0) {
					// new disk comes before usedDisk
					// move back and add before usedDisk
					iter.previous();
					iter.add(disk);
					return;
				}
			}
			// didn't find any that should come after it, make it last in list
			orderedDisks.add(disk);
		}
		public IDisk getDisk(int orderedIndex) {
			return (IDisk) orderedDisks.get(orderedIndex);
		}

		/**
		 * Takes a zero-based index, removes the first matching entry and does nothing if no disk
		 * has that index.
		 */
		public void removeDisk(int diskIndex) {
			for (ListIterator iter = orderedDisks.listIterator(); iter.hasNext(); ) {

				final IDisk usedDisk = (IDisk) iter.next();
				final int usedDiskIndex = usedDisk.getDiskNumber() - 1;
				final int cmp = diskIndex - usedDiskIndex;
				if (cmp == 0) {
					iter.remove();
					return;
				}
			}
		}

		// List methods
		public int size() {
			return orderedDisks.size();
		}

		public boolean isEmpty() {
			return orderedDisks.isEmpty();
		}

		public boolean contains(Object o) {
			return orderedDisks.contains(o);
		}


		public Iterator iterator() {
			return orderedDisks.iterator();
		}

		public Object[] toArray() {
			return orderedDisks.toArray();
		}

		public Object[] toArray(Object[] a) {
			return orderedDisks.toArray(a);
		}


		public boolean containsAll(Collection c) {
			return orderedDisks.containsAll(c);
		}

		/**
		 * The standard List mutators throw UnsupportedOperationException, so additions must go
		 * through addDisk to keep the sorted, duplicate-free order.
		 */
		public boolean add(Object o) { throw new UnsupportedOperationException(); }
		public boolean remove(Object o) { throw new UnsupportedOperationException(); }

		public boolean addAll(Collection coll) { throw new UnsupportedOperationException(); }
		public boolean removeAll(Collection coll) { throw new UnsupportedOperationException(); }
		public boolean retainAll(Collection coll) { throw new UnsupportedOperationException(); }

		public void clear() { throw new UnsupportedOperationException(); }

		public boolean addAll(int index, Collection c) { throw new UnsupportedOperationException(); }

		public Object get(int index) {
			return orderedDisks.get(index);
		}

		public Object set(int index, Object element) { throw new UnsupportedOperationException(); }

		public void add(int index, Object element) { throw new UnsupportedOperationException(); }

		public Object remove(int index) { throw new UnsupportedOperationException(); }

		public int indexOf(Object o) {
			return orderedDisks.indexOf(o);
		}

		public int lastIndexOf(Object o) {
			return orderedDisks.lastIndexOf(o);
		}


		public ListIterator listIterator() {
			return orderedDisks.listIterator();
		}


		public ListIterator listIterator(int index) {
			return orderedDisks.listIterator(index);
		}


		public List subList(int fromIndex, int toIndex) {
			return orderedDisks.subList(fromIndex, toIndex);
		}


	}

	/**
	 * Every operation on the accessor except visitArtifactsOnDisk throws, so getDiskSetsWithCount
	 * can only reach this instance through artifact visiting.
	 */
	private void initDiskSetCount(final DiskSet argDiskSet, IArtifactSession argSession, IProgressMonitor argMonitor) throws CoreException, IOException {
		IDiskSet[] diskSets = DiskUtil.getDiskSetsWithCount(new IVolumeAccessByDisk(){
				public boolean canGetLocatorsFromDisk1(IProgressMonitor monitor) {
					throw new UnsupportedOperationException();
				}
				public boolean disksAvailable(IArtifactSession session, IDiskSetDisks diskSetDisks, IProgressMonitor monitor) {
					throw new UnsupportedOperationException();
				}
	
				public boolean canFindAvailableDisks() {
					throw new UnsupportedOperationException();
				}

				public IDiskSet[] getPackageDiskSets(IArtifactSession session, IOfferingOrFix pkg, IProgressMonitor monitor) {
					throw new UnsupportedOperationException();
				}
				public void visitArtifactsOnDisk(IArtifactSession session, IDiskSet[] aDiskSets, Collection artifacts, IArtifactOnDiskCallback aodCallback, IProgressMonitor monitor) throws CoreException, IOException {
						// The aDiskSets argument is ignored; lookups use this instance's tocHolder
						// and disk cache, and artifacts not on any disk are not collected.
						VolumeAtocUtil.this.artifactsOnDisks(session, artifacts, aodCallback, null, monitor);
				}
			
				public IDiskSet[] getDiskSets(IArtifactSession session, IProgressMonitor monitor) {
					throw new UnsupportedOperationException();
				}
                public void useArtifactLocatorsInOrder(IArtifactSession session, IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {
                    throw new UnsupportedOperationException();
                }
                public IRepository getRepository() {
                	throw new UnsupportedOperationException();
                }
			}, argSession, argMonitor);
		// Takes the first returned disk set; an empty result array would raise
		// ArrayIndexOutOfBoundsException here.
		IDiskSet diskSetWithCount = diskSets[0];
		// Writes the count into the DiskSet already stored in diskSet, so getDiskSet and
		// OrderedDisks.getOthers see the real count from now on.
		argDiskSet.setDiskCount(diskSetWithCount.getDiskCount());
	}
	public IDiskSet getDiskSet() {
		return diskSet;
	}
	/**
	 *
	 * @param artifacts
	 * @param outArtifactsNotOnDisks null if not interested in such artifacts
	 * @param monitor
	 * @return disks used in the given artifacts order = order used
	 * @throws CoreException
	 * @throws IOException
	 */
	public OrderedDisks getUsedDisks(IArtifactSession session, Collection artifacts, Collection outArtifactsNotOnDisks, IProgressMonitor monitor)
	throws CoreException, IOException	{
		// Progress is one unit per artifact; each lookup gets a zero-tick SubProgressMonitor, so
		// only worked(1) advances the bar.
		monitor.beginTask("", artifacts.size()); //$NON-NLS-1$
		monitor.subTask(Messages.task_determine_needed_disks);
		try {
			final OrderedDisks usedDisks = new OrderedDisks();

			for (Iterator iter = artifacts.iterator(); iter.hasNext();) {
				final IArtifact artifact = (IArtifact) iter.next();

				final DiskInfo diskInfo = VolumesArtifactTableOfContents.getDiskInfo(session, tocHolder, artifact, new SubProgressMonitor(monitor, 0));

				monitor.worked(1);
				// Cancellation is checked after each artifact and ends the loop with a
				// CoreException carrying CANCEL_STATUS, with monitor.done() still run in finally.
				if (monitor.isCanceled())
					throw new CoreException(Status.CANCEL_STATUS);

				// An artifact with no disk info is added to the output collection immediately, so
				// entries added before a cancel or error stay there.
				if (diskInfo == null) {
					if (outArtifactsNotOnDisks != null)
						outArtifactsNotOnDisks.add(artifact);
					continue;
				}
				final int diskNum = diskInfo.getDiskNum();
				// Because OrderedDisks sorts by index, the result is ordered by disk index, not by
				// the order in which the artifacts were given.
				usedDisks.addDisk(getDisk(Integer.valueOf(diskNum)));
			}
			return usedDisks;
		} finally {
			monitor.done();
		}
	}
	public void artifactsOnDisks(
			IArtifactSession session,
			Collection artifacts, // Collection<IArtifact>, null means all
			IArtifactOnDiskCallback aodCallback,
			Collection outArtifactsNotOnDisks, // Collection<IArtifact>
			IProgressMonitor monitor)
	throws CoreException, IOException
	{
		// With null artifacts, the whole table of contents is walked, and outArtifactsNotOnDisks
		// is left untouched.
		if (artifacts == null) {
			allArtifactsOnDisks(session, aodCallback, monitor);
			return;
		}

		monitor.beginTask("", artifacts.size()); //$NON-NLS-1$
		monitor.subTask(Messages.task_determine_needed_disks);
		try {
			// Artifacts missing from every disk are buffered here and copied out only after the
			// loop finishes, so a cancel or exception leaves the caller's collection unchanged.
			final ArrayList/*<IArtifact>*/ notOnDisk = new ArrayList/*<IArtifact>*/(artifacts.size());

			for (Iterator iter = artifacts.iterator(); iter.hasNext();) {
				final IArtifact artifact = (IArtifact) iter.next();

				final DiskInfo diskInfo = VolumesArtifactTableOfContents.getDiskInfo(session, tocHolder, artifact, new SubProgressMonitor(monitor, 0));

				monitor.worked(1);
				if (monitor.isCanceled())
					throw new CoreException(Status.CANCEL_STATUS);

				if (diskInfo == null) {
					notOnDisk.add(artifact);
					continue;
				}

				// The int disk number is autoboxed to the Integer key used by the disk cache.
				final IDisk disk = getDisk(diskInfo.getDiskNum());
				aodCallback.onDisk(artifact, disk);
			}

			if (outArtifactsNotOnDisks != null && notOnDisk.size() > 0) {
				outArtifactsNotOnDisks.addAll(notOnDisk);
			}
		} finally {
			monitor.done();
		}

	}

	/**
	 * Creates the disk on first use and caches it. For example, two artifacts both on disk 2
	 * receive the same IDisk instance.
	 */
	private IDisk getDisk(Integer diskNum) {
		IDisk disk = (IDisk) diskNumToDisk.get(diskNum);
		if (disk == null) {
			disk = new DiskUtil.Disk(diskSet, diskNum.intValue());
			diskNumToDisk.put(diskNum, disk);
		}
		return disk;
	}
	/**
	 * Splits progress evenly over the top-level categories and walks each one recursively.
	 * pm.done() is reached only when no exception is thrown.
	 */
	private void allArtifactsOnDisks(IArtifactSession session, IArtifactOnDiskCallback aodCallback, IProgressMonitor monitor)
	throws CoreException {

		Collection categories = tocHolder.getContainedCategories();
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, categories.size());

		for (Iterator i = categories.iterator(); i.hasNext();) {
			final ICategory category = (ICategory) i.next();
			allArtifactsOnDisks(session, aodCallback, category, pm.next());
		}
		pm.done();
	}

	/**
	 * Progress is split 1:10 between fetching this category's contents and processing them, and
	 * each child gets one equal slice of the larger part. Cancellation is checked once per level,
	 * after the contents are fetched.
	 */
	private void allArtifactsOnDisks(IArtifactSession session, IArtifactOnDiskCallback aodCallback, ICategory category, IProgressMonitor monitor)
	throws CoreException {

		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, new int[] { 1, 10 } );
		List contents = tocHolder.getContents(session, category, pm.next());
		if (monitor.isCanceled())
			throw new CoreException(Status.CANCEL_STATUS);

		SplitProgressMonitor pm2 = new SplitProgressMonitor(pm.next(), contents.size());
		for (Iterator i = contents.iterator(); i.hasNext();) {
			final Object content = i.next();
			if (content instanceof ICategory) {
				final ICategory cat = (ICategory) content;
				// Subcategories recurse with their own progress slice, so the walk covers the
				// whole category tree.
				allArtifactsOnDisks(session, aodCallback, cat, pm2.next());
			} else if (content instanceof Artifact) {
				final Artifact artifact = (Artifact) content;
				// This overload reads disk info straight from the table-of-contents Artifact, with
				// no session or monitor.
				DiskInfo diskInfo = VolumesArtifactTableOfContents.getDiskInfo(artifact);
				// The lookup takes no monitor, so its slice is marked done at once to keep
				// progress moving.
				pm2.next().done();
				if (diskInfo == null) {
					// Unlike the explicit-collection path, artifacts with no disk info are skipped
					// without being reported anywhere.
					continue;
				}
				final IDisk disk = getDisk(diskInfo.getDiskNum());
				aodCallback.onDisk(artifact, disk);
			} else
				assert false : "Unexpected type: "+ content; //$NON-NLS-1$
		}

		pm.done();
	}
	/**
	 * Delegates to the shared table of contents; the methods above treat a null result as an
	 * artifact that is not on any disk.
	 */
	public DiskInfo getDiskInfo(IArtifactSession session, IArtifact iartifact, IProgressMonitor monitor) throws CoreException, IOException {
		DiskInfo diskInfo = VolumesArtifactTableOfContents.getDiskInfo(session, tocHolder, iartifact, monitor);
		return diskInfo;
	}
}
