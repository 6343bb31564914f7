package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.internal.msdrepo.VisibleDiskSetsFilter;
import com.ibm.cic.common.core.repository.IFilterRepository;

/**
 * What the artifact repository of a master setup disk offers beyond disk access.
 */
public interface IMasterSetupDiskExtensions {

	/**
	 * @return a view of the repository showing only the disk sets of the filter
	 */
	public IFilterRepository createFilteredRepositoryView(VisibleDiskSetsFilter filter);

	/**
	 * @return the disk access of all disk sets
	 */
	public IVolumeAccessByDisk getUnfilteredDiskRepo();
}
