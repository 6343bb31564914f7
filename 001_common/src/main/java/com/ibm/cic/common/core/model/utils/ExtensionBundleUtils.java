package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ExtensionBundleUtils {
    public final static String CLASS_ATTR = "class"; //$NON-NLS-1$

    /**
     * Gets an instance of an extension by using the {@link IConfigurationElement#createExecutableExtension(String)}
     * method and checks that it is an instance of the required class.
     * 
     * @param ce
     *            the configuration element holding the extension
     * @param instanceOfClass
     *            the required class or interface
     * @return the loaded extension
     */
    public static Object createExecutableExtension(IConfigurationElement ce, Class instanceOfClass) throws CoreException {
        assert ce != null;
        Object ee = null;
        try {
            ee = ce.createExecutableExtension(CLASS_ATTR);
            if (!instanceOfClass.isInstance(ee)) {
                throw new ClassCastException(NLS.bind(Messages.ExtensionBundleUtils_classCastException, ee,
                        instanceOfClass.getName()));
            }
            return ee;
        } catch (CoreException e) {
            /* do not wrap CoreExceptions */
            throw e;
        } catch (Exception e) {
            String classAttr = ce.getAttribute(CLASS_ATTR);
            String errMsg = NLS.bind(Messages.ExtensionBundleUtils_failedToLoadExtension, classAttr, //
                    ce.getNamespaceIdentifier(), ce.getName());
            throw new CoreException(Statuses.ERROR.get(e, errMsg));
        }
    }

    /**
     * Builds an error status for an extension call that threw, naming the namespace, element name,
     * class attribute and invocation.
     */
    public static IStatus getStatusForUnexpectedExtensionCallException(IConfigurationElement ce, String invocation, //
            Throwable t) {
        assert ce != null;
        assert invocation != null;
        assert t != null;

        String classAttr = ce.getAttribute(CLASS_ATTR);
        return Statuses.ERROR.get(t, Messages.ExtensionBundleUtils_extensionCallFailed, //
                new Object[] { ce.getNamespaceIdentifier(), ce.getName(), classAttr, invocation });
    }

    /**
     * Shared finder instance; subclasses can change the lookup or its error handling.
     */
    public final static ExtensionBundleClassFinder DEFAULT_EXTENSION_FINDER = new ExtensionBundleClassFinder();

    /**
     * The <i>CIC Extension Bundle Finder</i> is a utility class for {@link IConfigurationElement}s inside a specific
     * Eclipse <i>bundle</i> (Eclipse plugin).
     * 
     **/
    public static class ExtensionBundleClassFinder {

        protected ExtensionBundleClassFinder() {
            // no public constructor
        }

        /**
         * Finds a single {@link IConfigurationElement} for an extension in an Eclipse bundle for a given class name.
         * 
         * @param context
         *            the object used for error reporting
         * @param extensionPointNamespace
         *            the namespace of the extension point
         * @param extensionPointName
         *            the name of the extension point
         * @param bundleId
         *            the bundle id
         * @param className
         *            the class name. If <code>null</code>, the first configuration element of the first matching
         *            extension is returned.
         * @return the {@link IConfigurationElement} in case one could be found
         * @throws CoreException
         *             thrown if no extension or configuration element exists in Eclipse which matches the given
         *             parameters.
         */
        public IConfigurationElement findMatchingConfigurationElement(Object context, String extensionPointNamespace,
                String extensionPointName, String bundleId, String className) throws CoreException {

            IExtension[] extensions = findMatchingExtension(context, extensionPointNamespace, extensionPointName,
                    bundleId);

            IConfigurationElement config;
            if (className != null) {
                config = findMatchingClass(context, bundleId, className, extensions);
            } else {
                // With no class name, the first element of the first extension is used;
                // findMatchingExtension only keeps extensions that have at least one element.
                config = extensions[0].getConfigurationElements()[0];
            }
            return config;
        }

        protected IExtension[] findMatchingExtension(Object context, String extensionPointNamespace,
                String extensionPointName, String bundleId) throws CoreException {
            List<IExtension> return_result = new ArrayList<IExtension>();

            // Only extensions contributed by the bundle whose name equals bundleId are kept.
            IExtensionPoint extn_point = Platform.getExtensionRegistry().getExtensionPoint(extensionPointNamespace,
                    extensionPointName);
            for (IExtension extension : extn_point.getExtensions()) {
                if (bundleId.equals(extension.getContributor().getName())) {
                    IConfigurationElement[] configs = extension.getConfigurationElements();
                    if (configs != null && configs.length != 0) {
                        return_result.add(extension);
                    }
                }
            }

            // The default handler throws, so callers never get an empty array unless a subclass
            // overrides it.
            if (return_result.isEmpty()) {
                onNoMatchingExtensionFound(context, extensionPointNamespace, extensionPointName, bundleId);
            }

            return return_result.toArray(new IExtension[return_result.size()]);
        }

        protected void onNoMatchingExtensionFound(Object context, String extensionPointNamespace,
                String extensionPointName, String bundleId) throws CoreException {
            String msg = NLS.bind(Messages.ExtensionBundleUtils_bundleDoesNotProvideExtPoint, //
                    bundleId, extensionPointNamespace, extensionPointName);
            throw new CoreException(Statuses.ERROR.get(msg));
        }

        /**
         * The look up for the configuration item is done by a suffix match during all available configuration elements.
         * Therefore it is a flexible matching, and in case of partial matches the wrong {@link IConfigurationElement}
         * could be found.
         */
        protected IConfigurationElement findMatchingClass(Object context, String bundleId, String className,
                IExtension[] extensions) throws CoreException {
            IConfigurationElement[] firstConfig = null;
            for (IExtension extension : extensions) {
                IConfigurationElement[] configs = extension.getConfigurationElements();
                if (firstConfig == null) {
                    firstConfig = configs;
                }
                if (configs == null || configs.length == 0) {
                    continue;
                }
                for (IConfigurationElement config : configs) {
                    String classAttr = config.getAttribute(CLASS_ATTR);
                    if (classAttr == null) {
                        continue;
                    }
                    // Suffix match: a className of "Foo" also matches "a.b.MyFoo", and the first
                    // match in extension order wins.
                    if (classAttr.endsWith(className)) {
                        return config;
                    }
                }
            }
            return onNoMatchingConfigurationFound(context, extensions, bundleId, className, firstConfig);
        }

        protected IConfigurationElement onNoMatchingConfigurationFound(Object context, IExtension[] extensions,
                String bundleId, String className, IConfigurationElement[] configs) throws CoreException {
            // The default handler ignores configs and only reports the extension point of the
            // first extension.
            String extensionPointId = extensions[0].getExtensionPointUniqueIdentifier();
            IStatus status = Statuses.ERROR.get(Messages.ExtensionBundleUtils_bundleDoesNotProvideExtPointClass, //
                    new Object[] { bundleId, className, extensionPointId });
            throw new CoreException(status);
        }

    }

}
