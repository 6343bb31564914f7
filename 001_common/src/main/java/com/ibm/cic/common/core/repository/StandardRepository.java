package com.ibm.cic.common.core.repository;

import java.io.File;

/**
 * This class is deprecated! Do not use in new code.
 * See {@link IRepositoryGroup} and {@link RepositoryUtils}
 */
@Deprecated
public class StandardRepository {
    /**
     * Return the repository represented by location, adding or creating
     * it in the default repository group
     * 
     * @param location
     */
    @Deprecated
    public static IRepository obtainStandalone(File location) {
        return obtainStandalone(RepositoryGroup.getDefault(), location);
    }

    /**
     * Obtain a repository, adding or creating it in the given
     * repository group
     * 
     * @param repositoryGroup
     * @param location
     */
    @Deprecated
    public static IRepository obtainStandalone(IRepositoryGroup repositoryGroup, File location) {
        // The location is passed as an absolute path, so relative files resolve against the
        // current working directory.
        return RepositoryUtils.addOrCreateRepository(repositoryGroup, location.getAbsolutePath());
    }

    /**
     * Add or create a repository in the default repository group
     */
    @Deprecated
    public static IRepository create(File location) {
        return RepositoryUtils.addOrCreateRepository(RepositoryGroup.getDefault(), location.getAbsolutePath());
    }

    @Deprecated
    public static IRepository create(IRepositoryGroup repositoryGroup, File location) {
        return RepositoryUtils.addOrCreateRepository(repositoryGroup, location.getAbsolutePath());
    }

    @Deprecated
    public static IRepository remove(IRepository repo) {
        RepositoryGroup managerData = RepositoryGroup.getDefault();
        // Removal always goes through the default group, whichever group the repository was added
        // to.
        return managerData.removeRepository(repo);
    }

    /**
     * Return the repository at location, adding or creating it in the
     * default repository group
     * 
     * @param location
     */
    @Deprecated
    public static IRepository getExisting(File location) {
        // Despite the name, this creates the repository if none exists at the location.
        return RepositoryUtils.addOrCreateRepository(RepositoryGroup.getDefault(), location.getAbsolutePath());
    }
}
