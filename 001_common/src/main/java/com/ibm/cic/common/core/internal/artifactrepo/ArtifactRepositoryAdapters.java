/*
 * Maps namespace strings to artifact repository adapters contributed through this plugin's
 * "artifactRepositoryAdapter" extension point, building the map on the first call to either public
 * method. At first the map holds configuration elements; getAdapterDataExtension replaces an entry
 * with the object created from its "class" attribute the first time that namespace is requested,
 * so later calls for it get the same instance. A namespace whose creation failed is stored as null
 * and afterwards answers like an unknown namespace.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactRepositoryAdapter;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.internal.NLS;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class ArtifactRepositoryAdapters {

  private static final String PT_ARTIFACT_REPO_ADAPTER = "artifactRepositoryAdapter"; //$NON-NLS-1$

  private static final String PT_NAMESPACE_ATTR = "namespace"; //$NON-NLS-1$
  private static final String PT_CLASS_ATTR = "class"; //$NON-NLS-1$

  private static void logError(String msg) {
    ComIbmCicCommonCorePlugin.log(msg);
  }

  /**
   * Shared by both public methods: values are IConfigurationElement until first looked up, then
   * the created object or null.
   */
  private static Map/*<String, Element or executable>*/artifactRepositoryAdapters = null;
  public static Collection/*<String>*/getAdapterNamespaces() {
    if (artifactRepositoryAdapters == null) {
      artifactRepositoryAdapters = initializeExtensions(PT_ARTIFACT_REPO_ADAPTER);
    }

    // Returns the map's key set, which still lists namespaces whose adapter could not be created.
    return artifactRepositoryAdapters.keySet();
  }
  
  public static IArtifactRepositoryAdapter getAdapter(String namespace) {
    if (artifactRepositoryAdapters == null) {
      artifactRepositoryAdapters = initializeExtensions(PT_ARTIFACT_REPO_ADAPTER);
    }

    Object extension = getAdapterDataExtension(artifactRepositoryAdapters, namespace);

    // Only objects implementing IArtifactRepositoryAdapter are returned; any other created object
    // is logged on every call and null is returned.
    if (extension instanceof IArtifactRepositoryAdapter) {
      return (IArtifactRepositoryAdapter) extension;
    } else if (extension != null) {
      logError(NLS.bind(Messages.Util_class_for_extension_point_does_not_implement, extension //
          .getClass(), PT_ARTIFACT_REPO_ADAPTER, "IArtifactRepositoryAdapterFactory")); //$NON-NLS-1$
    }
    return null;
  }

  private static Object getAdapterDataExtension(Map extensions, String namespace) {
    Object obj = extensions.get(namespace);
    if (obj == null) {
      return null;
    }
    // A value that is not a configuration element has already been created on an earlier lookup,
    // so it is returned as is.
    if (!(obj instanceof IConfigurationElement)) {
      return obj;
    }

    IConfigurationElement element = (IConfigurationElement) obj;
    Object extension = null;
    try {
      extension = element.createExecutableExtension(PT_CLASS_ATTR);
    } catch (CoreException e) {
      logError(NLS.bind(Messages.Util_failed_to_create_executable_extension, element //
          .getAttribute(PT_CLASS_ATTR), e.getMessage()));
    }
    // The result is stored even when null, so a failed creation is not retried and later lookups
    // return null without logging again.
    extensions.put(namespace, extension);
    return extension;
  }

  private static Map initializeExtensions(String extPointId) {
    IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(
        ComIbmCicCommonCorePlugin.getPluginId(), extPointId);
    // An unregistered extension point gives an empty map, so every lookup returns null.
    if (point == null) {
      return new HashMap(0);
    }
    IExtension[] extensions = point.getExtensions();
    Map result = new HashMap(extensions.length);

    for (IExtension extension : extensions) {
      IConfigurationElement[] elements = extension.getConfigurationElements();
      for (IConfigurationElement element : elements) {
        // Only elements whose name matches the extension point id, ignoring case, are registered.
        if (extPointId.equalsIgnoreCase(element.getName())) {
          String namespace = element.getAttribute(PT_NAMESPACE_ATTR);
          Object prev = result.get(namespace);
          // For a duplicate namespace the conflict is logged and the later element replaces the
          // earlier one.
          if (prev != null) {
            logError(NLS.bind(Messages.Util_more_than_one_extension_for, extPointId, namespace,
                prev, element));
          }
          result.put(namespace, element);
        }
      }
    }
    return result;
  }
}
