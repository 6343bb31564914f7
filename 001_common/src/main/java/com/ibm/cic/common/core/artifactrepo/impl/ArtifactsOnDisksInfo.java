/*
 * Groups artifacts by the disk that holds them. Disks are kept in the order they were first put,
 * and a disk given twice has its artifact lists merged. Callers read the disk order with getDisks
 * and each disk's artifacts with getArtifactsOnDisk.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which artifacts are on which disk.
 */
public class ArtifactsOnDisksInfo {

	/**
	 * The artifacts on one disk.
	 */
	public static class ArtifactsOnDiskInfo {
		private final IVolumeAccessByDisk.IDisk disk;
		private final List<IArtifact> artifacts;

		/**
		 * @param disk
		 * @param expectedCount how many artifacts are expected
		 */
		public ArtifactsOnDiskInfo(IVolumeAccessByDisk.IDisk disk, int expectedCount) {
			this.disk = disk;
			// The expected count only sets the list's starting capacity, and more artifacts may be
			// added. A negative count makes ArrayList throw IllegalArgumentException.
			this.artifacts = new ArrayList<IArtifact>(expectedCount);
		}

		public void addArtifact(IArtifact artifact) {
			artifacts.add(artifact);
		}

		public IVolumeAccessByDisk.IDisk getDisk() {
			return disk;
		}

		public List<IArtifact> getArtifacts() {
			// A read-only view: callers cannot add through it, but it shows artifacts added later
			// with addArtifact.
			return Collections.unmodifiableList(artifacts);
		}
	}

	/**
	 * A LinkedHashMap, so getDisks returns disks in first-put order.
	 */
	private final Map<IVolumeAccessByDisk.IDisk, ArtifactsOnDiskInfo> disks = new LinkedHashMap<IVolumeAccessByDisk.IDisk, ArtifactsOnDiskInfo>();

	public ArtifactsOnDisksInfo() {
	}

	/**
	 * A disk given again gets the artifacts of both.
	 */
	public void putArtifactsOnDisk(IVolumeAccessByDisk.IDisk disk, ArtifactsOnDiskInfo info) {
		// On a repeat, the new info's artifacts are appended to the stored info and the new info
		// object itself is not kept. Duplicate artifacts are not removed.
		ArtifactsOnDiskInfo existing = disks.get(disk);
		if (existing == null) {
			disks.put(disk, info);
		} else {
			for (IArtifact artifact : info.getArtifacts()) {
				existing.addArtifact(artifact);
			}
		}
	}

	/**
	 * @return the disks needed, in the order they were found
	 */
	public List<IVolumeAccessByDisk.IDisk> getDisks() {
		return new ArrayList<IVolumeAccessByDisk.IDisk>(disks.keySet());
	}

	/**
	 * @return the artifacts on the disk, null if none
	 */
	public ArtifactsOnDiskInfo getArtifactsOnDisk(IVolumeAccessByDisk.IDisk disk) {
		// Null for a disk that was never put.
		return disks.get(disk);
	}
}
