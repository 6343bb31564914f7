package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.model.adapterdata.IArtifactTypes;

/**
 * An adapter contributed on the extension point <code>artifactRepositoryAdapter</code> for one
 * namespace: it formats the artifact keys of that namespace for users and maps its artifact types
 * to keys.
 */
public interface IArtifactRepositoryAdapter extends IArtifactFormatterAdapter, IArtifactTypes {
}
