/*
 * Finds, for a list of artifacts, the disk each one is on by running the volume access's visit
 * with a callback. Add the artifacts and any disk-set filters first. Then call
 * determineArtifactsOnDisk. getUsedDisks and isOnDiskSet only report what that call recorded.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Works out on which disks of a repository's disk sets some artifacts are.
 */
public class ArtifactsOnDisks {

	private final IVolumeAccessByDisk access;
	private final List<IArtifact> artifacts = new ArrayList<IArtifact>();
	/**
	 * Kept in insertion order without duplicates; while it is empty, every disk set counts.
	 */
	private final Set<IVolumeAccessByDisk.IDiskSet> checkOnly = new LinkedHashSet<IVolumeAccessByDisk.IDiskSet>();
	/**
	 * One disk per artifact: the first one reported is kept.
	 */
	private final Map<IArtifact, IVolumeAccessByDisk.IDisk> artifactToDisk = new HashMap<IArtifact, IVolumeAccessByDisk.IDisk>();
	private final Set<IVolumeAccessByDisk.IDisk> usedDisks = new LinkedHashSet<IVolumeAccessByDisk.IDisk>();

	public ArtifactsOnDisks(IVolumeAccessByDisk access) {
		this.access = access;
	}

	public void addArtifacts(Collection artifactsToAdd) {
		for (Object o : artifactsToAdd) {
			artifacts.add((IArtifact) o);
		}
	}

	/**
	 * Only the disk sets given here are looked at; with none given, all are.
	 */
	public void addCheckOnlyFilter(IVolumeAccessByDisk.IDiskSet diskSet) {
		checkOnly.add(diskSet);
	}

	public void determineArtifactsOnDisk(IArtifactSession session, IProgressMonitor monitor) throws CoreException,
			IOException {
		// An empty filter is passed as null so the visit is not limited to any disk sets.
		IVolumeAccessByDisk.IDiskSet[] diskSets = checkOnly.isEmpty() ? null
				: checkOnly.toArray(new IVolumeAccessByDisk.IDiskSet[checkOnly.size()]);
		access.visitArtifactsOnDisk(session, diskSets, artifacts, new IVolumeAccessByDisk.IArtifactOnDiskCallback() {
			public void onDisk(IArtifact artifact, IVolumeAccessByDisk.IDisk disk) {
				// Checked again here, so a disk outside the filter is ignored even if the visit
				// reports it.
				if (!checkOnly.isEmpty() && !checkOnly.contains(disk.getDiskSet())) {
					return;
				}
				// Later reports for an artifact already placed are dropped, so usedDisks holds
				// only disks that were actually chosen.
				if (!artifactToDisk.containsKey(artifact)) {
					artifactToDisk.put(artifact, disk);
					usedDisks.add(disk);
				}
			}

			public void notOnAnyDisk(IArtifact artifact) {
				// not on the disks looked at
			}
		}, monitor);
	}

	/**
	 * @return the disks holding the artifacts ({@link IVolumeAccessByDisk.IDisk}), in the order
	 *         found
	 */
	public List getUsedDisks() {
		// Returns a copy in the order the disks were first chosen.
		return new ArrayList<IVolumeAccessByDisk.IDisk>(usedDisks);
	}

	/**
	 * @return true if the artifact is on a disk of the disk set
	 */
	public boolean isOnDiskSet(IVolumeAccessByDisk.IDiskSet diskSet, IArtifact artifact) {
		// False for an artifact that was not found, or before determineArtifactsOnDisk has run.
		IVolumeAccessByDisk.IDisk disk = artifactToDisk.get(artifact);
		return disk != null && disk.getDiskSet().equals(diskSet);
	}
}
