package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.ServiceRepositoryUtils;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Repository utility methods specific to CommandLine mode. 
 */
public class ConsoleRepositoryUtils {

	/**
	 * Loads the service repositories for the offerings.
	 * Each repository that fails to open is recorded in the returned status and the failure is rethrown.
	 * 
	 * @param openCallback Repository opening operations are delegated to this callback.
	 * @param destinationGroup The repository group receiving the service repositories.
	 * @param offerings The offerings to be loaded.
	 * @param monitor Monitor to track the loading process.
	 * @return Status for any failures encountered.
	 * This status is a {@link CicMultiStatus} for convenient iteration through problems.
	 */
	public static CicMultiStatus openServiceRepositories(final ServiceRepositoryUtils.IOpenServiceRepo openCallback, IRepositoryGroup destinationGroup, //
			IOffering[] offerings, //
			IProgressMonitor monitor) {
		// The wrapper callback below adds each failure to this status, so the failures collected
		// during loading can be read from the returned status.
		final CicMultiStatus ms = Statuses.ST.createMultiStatus(Messages.SilentRepositoryUtils_problemsConnectingServiceRepos);
		ServiceRepositoryUtils.loadServiceRepositories(new ServiceRepositoryUtils.DefaultOpenServiceRepo() {
			@Override
			public IRepository openServiceRepository(IRepositoryGroup destinationGroup, IOffering offering,
					IRepositoryInfo repInfo) throws CoreException {
				// Only CoreException is recorded. Each one gets its own child status naming the
				// repository location and the offering, and is then rethrown so the loader still
				// sees the failure.
				try {
					return openCallback.openServiceRepository(destinationGroup, offering, repInfo);
				} catch (CoreException e) {
				// The child status is built before the rethrow; otherwise the failure would never
				// reach the returned status.
				CicMultiStatus ms2 = Statuses.ST.createMultiStatus(Messages.SilentRepositoryUtils_problemConnectingToServiceRepo, //
		 				new Object[]{repInfo.getLocationStr(), formatOffering(offering)});
				ms2.add(e.getStatus());
				ms.add(ms2);
				throw e;
				}
			}
		}, null, null, destinationGroup, offerings, monitor);
		return ms;
	}
		
	
	/**
	 * The text takes the form "id_version : name : displayable version".
	 */
	protected static String formatOffering(IOffering offering) {
		return NLS.bind("{0}_{1} : {2} : {3}", //$NON-NLS-1$
				offering.getIdentity().getId(), offering.getVersion(), offering.getName(), OfferingUtil.getDisplayableVersion(offering));
	}	
}
