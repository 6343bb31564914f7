/*
 * Static helpers that each ask a read repository for one optional capability interface through
 * getAdapter, one method per interface, each named after the interface it returns. Each method
 * returns exactly what getAdapter returns for that interface class, so callers must handle
 * whatever getAdapter gives for a repository lacking that capability.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;

public class RepoAs {
    
    public static IArtifactGet IArtifactGet(IReadArtifactRepo artifactRepository)
    {
        return artifactRepository.getAdapter(IArtifactGet.class);
    }
    
    public static IVolumeAccessByDisk IVolumeAccessByDisk(IReadArtifactRepo artifactRepository)
    {
        return artifactRepository.getAdapter(IVolumeAccessByDisk.class);
    }
    
    public static IArtifactTocRead IArtifactTocRead(IReadArtifactRepo artifactRepository)
    {
        return artifactRepository.getAdapter(IArtifactTocRead.class);
    }

    public static IArtifactTocUpdate IArtifactTocUpdate(IReadArtifactRepo artifactRepository)
    {
        return artifactRepository.getAdapter(IArtifactTocUpdate.class);
    }

    public static IArtifactWrite IArtifactWrite(IReadArtifactRepo artifactRepository)
    {
        return artifactRepository.getAdapter(IArtifactWrite.class);
    }

    public static IMasterSetupDiskExtensions IMasterSetupDiskExtensions(IReadArtifactRepo artifactRepository)
    {
        return artifactRepository.getAdapter(IMasterSetupDiskExtensions.class);
    }

}
