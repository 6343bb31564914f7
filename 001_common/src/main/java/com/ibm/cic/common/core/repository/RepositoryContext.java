/*
 * Checks whether a repository's RequireContext property is satisfied by running three context
 * checkers in a fixed order, and returns the first error unless that checker's context, or
 * "<any>", is forced to succeed through a repository info property. Outcomes are stored on the
 * repository info under prefixed names: a checked-context entry holding a RequiredContextInfo and
 * status pair, a force-succeed flag kept as the string "true", and a has-context flag kept as a
 * Boolean. AbstractRepositoryContext gives checkers the parsing of the RequireContext value into
 * an id and a text, and of that text into named arguments. Syntax errors surface as
 * IllegalArgumentException, which checkRequiredContext turns into an error status.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.NamedArgumentParserUtil;
import com.ibm.cic.common.core.utils.ParserUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RepositoryContext implements IRepositoryContextChecker {

	public static final String REPOSITORY_PROPERTY_REQUIRE_CONTEXT = "RequireContext"; //$NON-NLS-1$

	public static final String CONTEXT_ANY_ID = "<any>"; //$NON-NLS-1$

	/**
	 * Their insertion order fixes both the order of checks and the order of ids from
	 * getContextIds.
	 */
	private final List checkers = new ArrayList();

	/**
	 * The constructor is public, so other instances can exist, but
	 * setSerializeRepositoryInfoCustomMap always reads context ids from this shared one.
	 */
	private static final RepositoryContext INSTANCE = new RepositoryContext();

	public RepositoryContext() {
		checkers.add(new InstallKitContextChecker());
		checkers.add(new EnclosingContextChecker());
		checkers.add(new EnclosingVolumeRepositoryContextChecker());
	}

	public String[] getContextIds() {
		ArrayList ids = new ArrayList(checkers.size());
		for (Iterator iter = checkers.iterator(); iter.hasNext();) {
			IRepositoryContext repoContext = (IRepositoryContext) iter.next();
			ids.add(repoContext.getRepositoryContextId());
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	public static final RepositoryContext getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the first checker whose id equals id, or null when none matches.
	 */
	public IRepositoryContext findContext(String id) {
		for (Iterator iter = checkers.iterator(); iter.hasNext();) {
			IRepositoryContext repoContext = (IRepositoryContext) iter.next();
			if (repoContext.getRepositoryContextId().equals(id))
				return repoContext;
		}
		return null;
	}

	public static final String REPO_INFO_REPOSITORY_CONTEXT_PREFIX = "RepositoryContext."; //$NON-NLS-1$
	public static final String REPO_INFO_CHECKED_REQUIRED_CONTEXT_PREFIX = "CheckedRequiredContext."; //$NON-NLS-1$
	public static final String REPO_INFO_FORCE_SUCCEED_REQUIRED_CONTEXT_PREFIX = "RepositoryContextForcedToSucceed."; //$NON-NLS-1$

	/**
	 * A set user option skips all checks. Every checker runs its check even when forced, but an
	 * error from a checker that is not forced stops the loop, and later checkers do not run;
	 * non-error statuses never stop it. An IllegalArgumentException from any checker aborts the
	 * rest, is recorded under "<any>" with no context info, and is returned unless "<any>" is
	 * forced.
	 */
	@Override
	public IStatus checkRequiredContext(IRepositoryInfo repoInfo, Map repoProperties) {
		if (UserOptions.CIC_REPO_DISABLE_REQUIRECONTEXT.isSet())
			return Status.OK_STATUS;

		try {
			for (Iterator iter = checkers.iterator(); iter.hasNext();) {
				IRepositoryContext repoContext = (IRepositoryContext) iter.next();
				IStatus status = repoContext.checkRequiredContext(repoInfo, repoProperties);
				if (!isForcedToSucceed(repoInfo, repoContext.getRepositoryContextId())) {
					if (status.matches(IStatus.ERROR))
						return status;
				}
			}
		} catch (IllegalArgumentException e) {
			// Error code 6020 reports a RequireContext value with bad syntax, together with the
			// repository location.
			IStatus status = Statuses.ERROR.get(6020, e,
					Messages.RepositoryContext_checkRequiredContextFailsBadSyntax,
					new Object[] { repoInfo.getLocationStr() });
			setCheckedContext(repoInfo, CONTEXT_ANY_ID, null, status);
			if (!isForcedToSucceed(repoInfo, CONTEXT_ANY_ID))
				return status;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Stored as the string "true" because isTrue casts the property to String before
	 * Boolean.parseBoolean; a Boolean object here would fail that cast.
	 */
	public static void setForceSucceed(IRepositoryInfo repoInfo, String id) {
		repoInfo.setProperty(REPO_INFO_FORCE_SUCCEED_REQUIRED_CONTEXT_PREFIX + id, Boolean.TRUE
				.toString());
	}

	/**
	 * For each known context, and for "<any>", both the force-succeed key and the checked-context
	 * key are mapped to null; keys written by setRequiredContext are not added.
	 */
	public void setSerializeRepositoryInfoCustomMap(Map customMap) {
		// map the forced-to-succeed and checked-context properties of every context to null
		String[] contextIds = RepositoryContext.getInstance().getContextIds();
		for (String contextId : contextIds) {
			customMap.put(REPO_INFO_FORCE_SUCCEED_REQUIRED_CONTEXT_PREFIX + contextId, null);
			customMap.put(REPO_INFO_CHECKED_REQUIRED_CONTEXT_PREFIX + contextId, null);
		}
		customMap.put(REPO_INFO_FORCE_SUCCEED_REQUIRED_CONTEXT_PREFIX + CONTEXT_ANY_ID, null);
		customMap.put(REPO_INFO_CHECKED_REQUIRED_CONTEXT_PREFIX + CONTEXT_ANY_ID, null);
	}

	/**
	 * For context "X" this reads "RepositoryContextForcedToSucceed.X" and then
	 * "RepositoryContextForcedToSucceed.<any>", so forcing "<any>" suppresses the errors of every
	 * checker.
	 */
	protected boolean isForcedToSucceed(IRepositoryInfo repoInfo, String contextId) {
		String propName = REPO_INFO_FORCE_SUCCEED_REQUIRED_CONTEXT_PREFIX + contextId;
		if (isTrue(repoInfo, propName))
			return true;
		propName = REPO_INFO_FORCE_SUCCEED_REQUIRED_CONTEXT_PREFIX + CONTEXT_ANY_ID;
		return isTrue(repoInfo, propName);
	}

	/**
	 * Boolean.parseBoolean gives false for null and for anything except "true" in any case.
	 */
	private boolean isTrue(IRepositoryInfo repoInfo, String propName) {
		String s = (String) repoInfo.getProperty(propName);
		return Boolean.parseBoolean(s);
	}

	/**
	 * Stored as a Boolean object, which is the only kind that hasThisContext accepts.
	 */
	public static void setRequiredContext(IRepositoryInfo repoInfo, String id) {
		repoInfo.setProperty(REPO_INFO_REPOSITORY_CONTEXT_PREFIX + id, Boolean.TRUE);
	}

	/**
	 * Holds a context id and the raw text that followed the colon in RequireContext; named
	 * arguments stay an empty map until parsed, and a null map set later is replaced by the empty
	 * one.
	 */
	public static class RequiredContextInfo {
		private final String contextId;
		private final String contextValue;
		private Map namedArguments;

		public RequiredContextInfo(String contextId, String contextValue) {
			assert contextId != null && contextValue != null;
			this.contextId = contextId;
			this.contextValue = contextValue;
			namedArguments = Collections.EMPTY_MAP;
		}

		public String getContextId() {
			return contextId;
		}

		public String getContextValue() {
			return contextValue;
		}

		public Map getNamedArguments() {
			return namedArguments;
		}

		public void setNamedArguments(Map namedArguments) {
			this.namedArguments = namedArguments != null ? namedArguments : Collections.EMPTY_MAP;
		}

		@Override
		public String toString() {
			return contextValue;
		}
	}

	/**
	 * The checked-context property is a two-element array, with the info at index 0 and the status
	 * at index 1; both getters return null if the context was never checked, and after a syntax
	 * error the "<any>" entry holds null info.
	 */
	public static RequiredContextInfo getCheckedRequiredContext(IRepositoryInfo repoInfo, String id) {
		Object[] arr = (Object[]) repoInfo.getProperty(REPO_INFO_CHECKED_REQUIRED_CONTEXT_PREFIX
				+ id);
		if (arr == null)
			return null;
		return (RequiredContextInfo) arr[0];
	}

	public static IStatus getCheckedContextStatus(IRepositoryInfo repoInfo, String id) {
		Object[] arr = (Object[]) repoInfo.getProperty(REPO_INFO_CHECKED_REQUIRED_CONTEXT_PREFIX
				+ id);
		if (arr == null)
			return null;
		return (IStatus) arr[1];
	}

	protected static void setCheckedContext(IRepositoryInfo repoInfo, String id,
			RequiredContextInfo requiredContextInfo, IStatus status) {
		repoInfo.setProperty(REPO_INFO_CHECKED_REQUIRED_CONTEXT_PREFIX + id, new Object[] {
				requiredContextInfo, status });
	}

	/**
	 * requiredContextInfo is instance state that only hasThisRequireContext sets, and only on a
	 * match. parseNamedArguments and getNamedArguments dereference it, so hasThisRequireContext
	 * must have returned true before they are called.
	 */
	protected abstract static class AbstractRepositoryContext implements IRepositoryContext {
		protected RequiredContextInfo requiredContextInfo;
		protected String contextId;

		protected AbstractRepositoryContext(String contextId) {
			this.contextId = contextId;
		}

		@Override
		public String getRepositoryContextId() {
			return contextId;
		}

		protected IStatus result(IRepositoryInfo repoInfo, IStatus status) {
			setCheckedContext(repoInfo, contextId, requiredContextInfo, status);
			return status;
		}

		/**
		 * Example: "  myctx : a=b " trims to "myctx : a=b", the colon is found at index 6, the id
		 * becomes "myctx", and the value becomes "a=b" once leading blanks are skipped. With no
		 * colon, the whole string is the id and the value is "".
		 */
		protected boolean hasThisRequireContext(Map repoProperties) throws IllegalArgumentException {
			String requireContextValue = (String) repoProperties
					.get(REPOSITORY_PROPERTY_REQUIRE_CONTEXT);
			if (requireContextValue == null)
				return false;
			String s = requireContextValue.trim();
			int i = s.indexOf(':');
			String id = null;
			if (i == -1) {
				id = s;
				s = ""; //$NON-NLS-1$
			} else {
				// The index comes from the trimmed string, so the trimmed string is the one cut.
				id = s.substring(0, i).trim();
				s = s.substring(i + 1);
			}
			// The id is validated before it is compared, so a malformed id throws from whichever
			// checker reads the property first, even when that id belongs to no checker.
			IStatus status = ParserUtil.validateId(id);
			if (status.matches(IStatus.ERROR)) {
				String msg = NLS.bind(Messages.RepositoryContext_requireContextInvalidId,
						REPOSITORY_PROPERTY_REQUIRE_CONTEXT, id, status.getMessage());
				throw new IllegalArgumentException(msg);
			}
			if (!id.equals(this.contextId))
				return false;
			s = skipWhiteSpace(s, 0);
			requiredContextInfo = new RequiredContextInfo(this.contextId, s);
			return true;
		}

		/**
		 * Only a Boolean whose value is true counts; a missing property, or the string "true",
		 * gives false.
		 */
		protected boolean hasThisContext(IRepositoryInfo repoInfo) {
			String propName = REPO_INFO_REPOSITORY_CONTEXT_PREFIX + this.contextId;
			Object obj = repoInfo.getProperty(propName);
			boolean hasThisContext = false;
			if (obj instanceof Boolean) {
				Boolean b = (Boolean) obj;
				hasThisContext = b.booleanValue();
			}
			return hasThisContext;
		}

		/**
		 * Only space, tab and newline are skipped; a string made wholly of these becomes "".
		 */
		private String skipWhiteSpace(String s, int start) {
			for (int i = start; i < s.length(); i++) {
				int ch = s.charAt(i);
				if (ch == ' ' || ch == '\t' || ch == '\n')
					continue;
				return s.substring(i);
			}
			return ""; //$NON-NLS-1$
		}

		/**
		 * The parser's ParseException is rethrown as IllegalArgumentException so that the catch in
		 * checkRequiredContext turns it into an error status.
		 */
		protected void parseNamedArguments() throws IllegalArgumentException {
			RepositoryContextNamedArgumentParser parser = new RepositoryContextNamedArgumentParser();
			try {
				parser.parse(requiredContextInfo.getContextValue());
			} catch (NamedArgumentParserUtil.ParseException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			requiredContextInfo.setNamedArguments(parser.getResult());
		}

		protected Map getNamedArguments() {
			return requiredContextInfo.getNamedArguments();
		}

		/**
		 * A null or empty value counts as missing and throws, while getOptionalArgument returns
		 * null in that case. Keys were lowercased while parsing, so argument names must be passed
		 * in lowercase.
		 */
		protected String getArgument(Map args, String argument, String expectedFormat) {
			String value = (String) args.get(argument);
			if (value != null && value.length() != 0)
				return value;
			throw new IllegalArgumentException(Messages.bind(
					Messages.RepositoryContext_requireContextMissingArgument, new Object[] {
							REPOSITORY_PROPERTY_REQUIRE_CONTEXT, argument, expectedFormat }));
		}

		protected String getOptionalArgument(Map args, String argument) {
			String value = (String) args.get(argument);
			if (value != null && value.length() != 0)
				return value;
			return null;
		}

		/**
		 * Produces "id:value" using RequiredContextInfo.toString, or "id:null" while no
		 * RequireContext value has matched.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(contextId);
			sb.append(':');
			sb.append(requiredContextInfo);
			return sb.toString();
		}
	}

	/**
	 * Collects arguments into a LinkedHashMap keyed by the English-lowercased name, so the result
	 * keeps parse order and "Path" and "PATH" are the same key. The map exists only after
	 * onParsedArgsCount has run, which the other callbacks and getResult rely on.
	 */
	private static class RepositoryContextNamedArgumentParser extends NamedArgumentParserUtil.NamedArgumentParser {
		private LinkedHashMap parsed;

		public RepositoryContextNamedArgumentParser() {
		}

		@Override
		public void parse(String arguments) throws NamedArgumentParserUtil.ParseException {
			super.parse(arguments);
		}

		public Map getResult() {
			return Collections.unmodifiableMap(parsed);
		}

		@Override
		protected void onParsedArgsCount(int argsCount) {
			parsed = new LinkedHashMap(argsCount);
		}

		/**
		 * A repeated name=value pair raises a ParseException, but a bare name in onParsedNameOnly
		 * stores "" and overwrites any earlier entry without that check.
		 */
		@Override
		protected void onParsedNameValue(String name, String value) throws NamedArgumentParserUtil.ParseException {
			if (parsed.containsKey(name.toLowerCase(Locale.ENGLISH))) {
				throw new NamedArgumentParserUtil.ParseException(NLS.bind(
						com.ibm.cic.common.core.model.internal.Messages.AdapterDataParseUtil_argumentUsedMoreThanOnce,
						name));
			}
			parsed.put(name.toLowerCase(Locale.ENGLISH), value);
		}

		@Override
		protected void onParsedNameOnly(String name) {
			parsed.put(name.toLowerCase(Locale.ENGLISH), ""); //$NON-NLS-1$
		}

		/**
		 * Empty arguments add nothing to the result.
		 */
		@Override
		protected void onEmptyArg() {
		}
	}

}
