/*
 * Builds and evaluates selection expressions, each of which tests an EvaluationContext and reports
 * the outcome as an IStatus. Static factories pick one nested variant: a plain id or a predefined
 * selector with a value, both resolved through the context; an operator that delegates to
 * SelectionOperator; a target resolved by a fragment context; or an expression supplied by a
 * bundle. The bundle variant looks up the named bundle, starts it and instantiates a class
 * registered on this plugin's modelSelectorExpression extension point. It caches that instance
 * until the bundle's version changes. A loading failure is kept in a BadExpr whose fixed status is
 * returned, and the next evaluation tries the lookup again.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.PredefinedSelectors;
import com.ibm.cic.common.core.model.utils.ExtensionBundleUtils;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public abstract class SelectionExpression implements ISelectionExpression {
    /**
     * Shared by every variant; WithBundle writes its non-OK results, debug traces and tolerated
     * missing-configuration warnings here.
     */
    private static final Logger log = Logger.getLogger(SelectionExpression.class, ComIbmCicCommonCorePlugin.getDefault());

    static ISelectedById createSelectedById(String id) {
        return new WithIdOnly(id);
    }

    public static ISelectedByPredefinedId createSelectedByPredefinedId(String id,
                                                                       String value) {
        return new WithPredefinedId(id, value);
    }

    public static ISelectedByBundle createSelectedByBundle(String id, String className) {
        return new WithBundle(id, className);
    }

    public static ISelectedByTarget createSelectedByTarget(String id) {
        return new WithTarget(id);
    }

    static ISelectedByOperator createSelectedByOperator(SelectionOperator operator) {

        return new WithOperator(operator);
    }

    /**
     * Routes each id to the constructor that accepts it: an id that PredefinedSelectors lists or
     * treats as a variable becomes a WithPredefinedId that keeps propertyValue, and any other id
     * becomes a WithIdOnly that drops propertyValue.
     */
    static ISelectionExpression create(String id, String propertyValue) {
        ISelectionExpression selectExpr;
        if (PredefinedSelectors.isVariable(id) || PredefinedSelectors.contains(id)) {
            selectExpr = createSelectedByPredefinedId(id, propertyValue);
        } else {
            selectExpr = createSelectedById(id);
        }

        return selectExpr;
    }

    private static class WithOperator extends SelectionExpression implements ISelectedByOperator {
        private final SelectionOperator operator;

        WithOperator(SelectionOperator operator) {
            // Assert.isLegal throws IllegalArgumentException, with the operator's image in the
            // message, so an operator that fails validate() never becomes an expression.
            Assert.isLegal(operator.validate(), NLS.bind(Messages.SelectionExpression_InvalidOperator, operator.getOpImage()));
            this.operator = operator;
        }

        public ISelectionOperator getOperator() {
            return this.operator;
        }

        public IStatus evaluate(EvaluationContext context) {
            Assert.isNotNull(context);
            // The operator does all of the evaluation; this wrapper adds only the null check on
            // the context.
            return this.operator.execute(context);
        }

        public String toString() {
            return this.operator.toString();
        }
    }

    private static class WithIdOnly extends SelectionExpression implements ISelectedById {
        private final String id;

        WithIdOnly(String id) {
            Assert.isNotNull(id);
            // Predefined selectors need a value, so they must be built as WithPredefinedId;
            // create() sends them there, and a direct call with such an id fails here.
            if (PredefinedSelectors.contains(id)) {
                throw new IllegalArgumentException(NLS.bind(Messages.SelectionExpression_SelectedByStmtShouldHaveValue, "selectedBy", id)); //$NON-NLS-1$
            }
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        public IStatus evaluate(EvaluationContext context) {
            Assert.isNotNull(context);
            // A plain id is passed to the context with a null value, and the context decides what
            // the id means.
            IStatus result = context.evaluate(this.id, null);
            return SelectionOperator.fixNull(result);
        }

        public String toString() {
            return id;
        }
    }

    private static class WithPredefinedId extends SelectionExpression implements ISelectedByPredefinedId {
        private final String id;
        private final String value;

        WithPredefinedId(String id, String value) {
            Assert.isNotNull(id);
            // Mirror of the WithIdOnly check: an id that is neither listed as predefined nor a
            // variable is rejected, because a value would be meaningless for it.
            if (!PredefinedSelectors.contains(id) && !PredefinedSelectors.isVariable(id)) {
                throw new IllegalArgumentException(NLS.bind(Messages.SelectionExpression_SelectedByStmtShouldNotHaveValue, "selectedBy", id)); //$NON-NLS-1$
            }

            this.id = id;
            this.value = value;
        }

        public String getId() {
            return this.id;
        }

        public String getValue() {
            return this.value;
        }

        public IStatus evaluate(EvaluationContext context) {
            Assert.isNotNull(context);
            IStatus result;
            // Variables always go through the context. Other predefined ids go through it only
            // when the context says it can evaluate them, and otherwise they are matched directly
            // against PredefinedSelectors.
            if (PredefinedSelectors.isVariable(this.id) || context.canEvaluatePredefineds()) {
                result = context.evaluate(this.id, this.value);
                result = SelectionOperator.fixNull(result);
            } else {
                // context cannot evaluate predefineds: match against the predefined selectors directly
                result = PredefinedSelectors.matches(this.id, this.value) ? Status.OK_STATUS : Status.CANCEL_STATUS;
            }

            // This is an identity comparison, so only the shared CANCEL_STATUS instance, such as
            // the one the direct-match branch sets, is turned into an ERROR naming the failed
            // test; id X with value Y gives the message "X = Y".
            if (result == Status.CANCEL_STATUS) {
                String msg = this.id + " = " + this.value; //$NON-NLS-1$
                result = Statuses.ERROR.get(msg);
            }
            return result;
        }

        public String toString() {
            // A null or empty value prints just the id; otherwise, for example, id X and value Y
            // print "X==Y".
            if (this.value != null && this.value.length() > 0)
                return this.id + "==" + this.value; //$NON-NLS-1$
            return this.id;
        }
    }

    public static class WithBundle extends SelectionExpression implements ISelectedByBundle {
        /**
         * Distinct multiples of 256 used as status codes, so a logged status shows which loading
         * or lookup step failed.
         */
        private static final int STATUS_CODE_LOAD_FAILURE = 256;
        private static final int STATUS_CODE_LOAD_EXCEPTION = 512;
        private static final int STATUS_CODE_CLASS_LOAD_FAILURE = 768;
        private static final int STATUS_CODE_CLASS_CAST_EXCEPTION = 1024;
        private static final int STATUS_CODE_CLASS_LOAD_EXCEPTION = 1280;
        private static final int STATUS_CODE_BUNDLE_NOT_AN_EXTN = 1536;
        private static final int STATUS_CODE_EXTN_POINT_EXCEPTION = 1792;
        private static final int STATUS_CODE_EXCEPTION = 2048;
        private static final int STATUS_CODE_BUNDLE_STOPPING = 2304;
        private static final int STATUS_CODE_BUNDLE_CLASS_NOT_AN_EXTN = 2560;

        /**
         * These two bundle ids are never looked up; loading them yields OK_STATUS, which is stored
         * in a BadExpr, so evaluating them always returns OK.
         */
        private static final String CHECK_AGENT_UPDATE = "com.ibm.check.agent.update"; //$NON-NLS-1$
        private static final String CHECK_AGENT13_UPDATE = "com.ibm.cic.check.agent13.update"; //$NON-NLS-1$

        private final String bundleId;
        private final String className;

        /**
         * Version of the bundle whose expression is cached in userExpr. It is null before the
         * first successful load and after any failure, which forces the next evaluation to look
         * the class up again.
         */
        private Version bundleVersion;
        private ISelectionExpression userExpr;

        WithBundle(String bundleId, String className) {
            Assert.isNotNull(bundleId);
            this.bundleId = bundleId;
            this.className = className;
            this.userExpr = null;
            this.bundleVersion = null;
        }

        public String getBundleId() {
            return this.bundleId;
        }

        public String getClassName() {
            return this.className;
        }

        public IStatus evaluate(EvaluationContext context) {
            Assert.isNotNull(context);
            // When the context ignores bundles, the bundle is neither loaded nor started, and an
            // INFO status with code 0 and no message is returned.
            if (context.mustIgnoreBundles()) {
                // create default : not a package bundle
                return new Status(IStatus.INFO, ComIbmCicCommonCorePlugin.getPluginId(), 0, null, null);
            }

            // Runs on every evaluation and always assigns userExpr on the first call, either to
            // the loaded expression or to a BadExpr, so the line below has something to evaluate.
            loadBundleAndFetchOrRefreshExpr(context);
            IStatus status;
            try {
                status = this.userExpr.evaluate(context);
                Assert.isNotNull(status);
            } catch (Throwable e) {
                String errMsg = NLS.bind(Messages.SelectionExpression_ExceptionCaughtWhileEvaluatingExpressionInBundle, this.bundleId);
                status = Statuses.ERROR.get(STATUS_CODE_EXCEPTION, e, errMsg);
            }
            if (!status.isOK()) {
                String msg = status.getMessage();
                // Only non-OK statuses with a non-blank message that lack applicability flag 8, as
                // checked by Util, are logged; the status is returned either way.
                if (!(msg == null || msg.trim().length() == 0) && !Util.hasApplicabilityFlag(status, 8)) {
                    log.status(status);
                }
            }
            // warnings from this bundle are raised to errors
            if ("com.ibm.check.ibm.jre.visiblefeature".equals(this.bundleId) && 2 == status.getSeverity()) { //$NON-NLS-1$
                status = new Status(IStatus.ERROR, status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
            }
            log.debug("Evaluate {0} = {1}", this, (status.isOK() ? "OK" : status));//$NON-NLS-1$ //$NON-NLS-2$
            return status;
        }

        private void loadBundleAndFetchOrRefreshExpr(EvaluationContext context) {
            IStatus status;
            try {
                // handle these bundles special
                if (CHECK_AGENT13_UPDATE.equals(this.bundleId) || CHECK_AGENT_UPDATE.equals(this.bundleId)) {
                    status = Status.OK_STATUS;
                } else {

                    Bundle bundle = Platform.getBundle(this.bundleId);
                    if (bundle == null) {
                        status = Statuses.ERROR.get(STATUS_CODE_LOAD_FAILURE, Messages.SelectionExpression_FailedToLoadBundle, new Object[] { this.bundleId });
                    } else if ((bundle.getState() & Bundle.STOPPING) == 0) {
                        bundle.start();
                        Version newBundleVersion = bundle.getVersion();
                        // The cached version starts as null, so the first load always creates the
                        // expression. With version 1.0.0 cached, a later call that sees 1.0.0
                        // reuses it, while one that sees 1.1.0 creates a new instance.
                        if (!newBundleVersion.equals(this.bundleVersion)) {
                            this.userExpr = getUserDefinedExpr(context, this.bundleId, this.className);
                            this.bundleVersion = newBundleVersion;
                        }
                        // Success returns here, skipping the BadExpr assignment at the end of the
                        // method.
                        return;
                    } else {
                        status = Statuses.ERROR.get(STATUS_CODE_BUNDLE_STOPPING, Messages.SelectionExpression_FailedToLoadBundleStopping, new Object[] { this.bundleId });
                    }
                }
            } catch (CoreException e) {
                // Lookup failures thrown by getUserDefinedExpr as CoreException warnings, and
                // failures in bundle.start(), are wrapped in an ERROR multi-status with code
                // STATUS_CODE_LOAD_EXCEPTION that names the bundle.
                status = Statuses.ERROR.getMultiStatus(WithBundle.STATUS_CODE_LOAD_EXCEPTION, new IStatus[] { e.getStatus() }, Messages.SelectionExpression_FailedToLoadBundleCoreException,
                                                       new Object[] { this.bundleId });
            } catch (Throwable e) {
                status = Statuses.ERROR.getMultiStatus(WithBundle.STATUS_CODE_LOAD_EXCEPTION, null, e, Messages.SelectionExpression_FailedToLoadBundleException, new Object[] { this.bundleId });
            }

            // Reached for the two agent-update ids and for every failure; evaluate returns the
            // stored status, and clearing the version makes the next call try the load again.
            this.userExpr = new BadExpr(status);
            this.bundleVersion = null;
        }

        public String toString() {
            // For example, "bundle:B_1.0.0 C" once version 1.0.0 of bundle B is loaded with class
            // C; the version part is left out while none is cached.
            StringBuffer sb = new StringBuffer(32);
            sb.append("bundle:").append(this.bundleId); //$NON-NLS-1$
            if (this.bundleVersion != null) {
                sb.append('_').append(this.bundleVersion);
            }
            if (this.className != null) {
                sb.append(' ').append(this.className);
            }
            return sb.toString();
        }

        private static final String NAMESPACE = ComIbmCicCommonCorePlugin.getPluginId();
        private static final String EXPR_EXTN_PT = "modelSelectorExpression"; //$NON-NLS-1$
        /**
         * The plugin id followed by ".modelSelectorExpression", used only in error messages.
         */
        private static final String EXPR_EXTN_PT_FQN = NAMESPACE + '.' + EXPR_EXTN_PT;
        private static final String CLASS_ATTR = "class"; //$NON-NLS-1$

        private static ISelectionExpression getUserDefinedExpr(EvaluationContext context, String bundleId, String className) throws CoreException {
            IConfigurationElement config = findMatchingConfiguration(context, bundleId, className);

            // The class attribute is read before instantiation so that every failure message below
            // can name the class.
            String classAttr = config.getAttribute(CLASS_ATTR);
            try {
                ISelectionExpression expr = (ISelectionExpression) config.createExecutableExtension(CLASS_ATTR);
                return expr;
            } catch (CoreException e) {
                // A CoreException that already carries a status is passed on unchanged; otherwise
                // it is rewrapped as a WARNING with STATUS_CODE_CLASS_LOAD_FAILURE.
                if (e.getStatus() != null) {
                    throw e;
                }
                String errMsg = NLS.bind(Messages.SelectionExpression_FailedToLoadClassDueTo, classAttr, e.getLocalizedMessage());
                throw new CoreException(Statuses.WARNING.get(WithBundle.STATUS_CODE_CLASS_LOAD_FAILURE, e, errMsg));
            } catch (ClassCastException cce) {
                // The cast above fails when the registered class does not implement
                // ISelectionExpression; the warning names both the class and the interface.
                String errMsg = NLS.bind(Messages.SelectionExpression_ClassShouldImplement, classAttr, ISelectionExpression.class.getName());
                throw new CoreException(Statuses.WARNING.get(WithBundle.STATUS_CODE_CLASS_CAST_EXCEPTION, cce, errMsg));
            } catch (Exception e) {
                // Allow for thrown RuntimeExceptions
                String errMsg = NLS.bind(Messages.SelectionExpression_FailedToLoadClassDueTo, classAttr, e.getLocalizedMessage());
                throw new CoreException(Statuses.WARNING.get(WithBundle.STATUS_CODE_CLASS_LOAD_FAILURE, e, errMsg));
            }
        }

        private static IConfigurationElement findMatchingConfiguration(EvaluationContext context, String bundleId, String className) throws CoreException {
            // The matching rules come from ExtensionBundleUtils; the hooks overridden in
            // CLASS_FINDER decide how failures and missing matches are reported.
            return CLASS_FINDER.findMatchingConfigurationElement(context, NAMESPACE, EXPR_EXTN_PT, bundleId, className);
        }

        /**
         * Overrides the finder's hooks so that runtime exceptions become CoreException warnings
         * with specific codes, and a missing extension or configuration is reported through this
         * plugin's messages.
         */
        private static final ExtensionBundleUtils.ExtensionBundleClassFinder CLASS_FINDER = new ExtensionBundleUtils.ExtensionBundleClassFinder() {
            protected IExtension[] findMatchingExtension(Object context, String extensionPointNamespace, String extensionPointName, String bundleId) throws CoreException {
                try {
                    return super.findMatchingExtension(context, extensionPointNamespace, extensionPointName, bundleId);
                } catch (CoreException e) {
                    throw e;
                } catch (Exception e) {
                    // Allow for thrown RuntimeExceptions
                    String errMsg = NLS.bind(Messages.SelectionExpression_ExceptionCaughtWhileProcessingExtensionsForExtnPoint, EXPR_EXTN_PT_FQN, e.getLocalizedMessage());
                    throw new CoreException(Statuses.WARNING.get(STATUS_CODE_EXTN_POINT_EXCEPTION, e, errMsg));
                }
            }

            protected IConfigurationElement findMatchingClass(Object context, String bundleId, String className, IExtension[] extensions) throws CoreException {
                try {
                    return super.findMatchingClass(context, bundleId, className, extensions);
                } catch (CoreException e) {
                    throw e;
                } catch (Exception e) {
                    // Allow for thrown RuntimeExceptions
                    throw new CoreException(Statuses.WARNING.get(WithBundle.STATUS_CODE_CLASS_LOAD_EXCEPTION, e, Messages.SelectionExpression_ExceptionCaughtWhileProcessingExtension, extensions,
                                                                 e.getLocalizedMessage()));
                }
            }

            protected void onNoMatchingExtensionFound(Object context, String extensionPointNamespace, String extensionPointName, String bundleId) throws CoreException {
                throw new CoreException(Statuses.WARNING.get(WithBundle.STATUS_CODE_BUNDLE_NOT_AN_EXTN, Messages.SelectionExpression_BundleDoesNotProvideForExtnPoint, bundleId, EXPR_EXTN_PT_FQN));
            }

            protected IConfigurationElement onNoMatchingConfigurationFound(Object context, IExtension[] extensions, String bundleId, String className, IConfigurationElement[] configs) throws CoreException {
                IStatus status = Statuses.WARNING.get(WithBundle.STATUS_CODE_BUNDLE_CLASS_NOT_AN_EXTN, Messages.SelectionExpression_BundleDoesNotProvideForClass, bundleId, className,
                                                      EXPR_EXTN_PT_FQN);

                // When the bundle has extensions but none of them declares the requested class,
                // offerings that tolerate agents older than 1.2.0 fall back to the first
                // configuration and only log the warning; other offerings fail with it.
                if (offeringToleratesPre_1_2((EvaluationContext) context)) {
                    /*
                     * If the offering tolerates agents older than 1.2.0, the first configuration
                     * is used and the warning is logged.
                     */
                    log.status(status);
                    return configs[0];
                } else {
                    throw new CoreException(status);
                }
            }
        };

        /**
         * Returns true when no offering can be obtained from the context, and otherwise reports
         * whether the offering's minimum agent tolerance is below 1.2.0.
         */
        private static boolean offeringToleratesPre_1_2(EvaluationContext context) {
            if (!(context instanceof IAdaptable)) {
                // no context that knows about offering - so must be pre 1.2
                return true;
            }
            IAdaptable adaptable = (IAdaptable) context;
            IOfferingOrFix oof = adaptable.getAdapter(IOfferingOrFix.class);
            if (oof == null) {
                // no offering - so must be pre 1.2
                return true;
            }

            // For example, an offering whose minimum tolerance is 1.1.0 is treated as tolerating
            // older agents, while one whose minimum is 1.2.0 is not.
            return OfferingUtil.isMinimumAgentToleranceLessThan(oof, new Version(1, 2, 0));
        }
    }

    private static class WithTarget extends SelectionExpression implements ISelectedByTarget {
        private final String targetId;

        public WithTarget(String targetId) {
            this.targetId = targetId;
        }

        public String toString() {
            return targetId;
        }

        public String getTargetId() {
            return targetId;
        }

        public IStatus evaluate(EvaluationContext context) {
            // the context is expected to be a SuFragmentEvaluationContext
            SuFragmentEvaluationContext suFragmentEvaluationContext = (SuFragmentEvaluationContext) context;
            return suFragmentEvaluationContext.evaluateInTarget(targetId);
        }
    }

    /**
     * Implements only ISelectionExpression and ignores the context, returning the status recorded
     * when loading failed, or OK_STATUS for the agent-update ids.
     */
    private static class BadExpr implements ISelectionExpression {
        private final IStatus status;

        BadExpr(IStatus status) {
            this.status = status;
        }

        public IStatus evaluate(EvaluationContext context) {
            return this.status;
        }
    }
}
