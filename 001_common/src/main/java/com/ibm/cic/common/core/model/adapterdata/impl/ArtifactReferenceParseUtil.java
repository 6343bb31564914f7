/*
 * Turns artifact-reference text into either a bare identity or a full artifact key, converts keys
 * back to argument maps, and resolves a reference to one artifact. ArtifactRefParser lets its base
 * parser split the text into named values, then takes the id-only form or requires type, id and
 * version and hands the other arguments to the key mapper that ArtifactTypesUtil registers for the
 * type. The two mappers here build keys whose namespace and qualifier come from the type info; one
 * leaves the path empty, the other stores an "ext" value as the path. ArtifactVariableEval parses
 * a variable argument, finds exactly one matching artifact among those its subclass supplies, then
 * lets the subclass check access.
 */
package com.ibm.cic.common.core.model.adapterdata.impl;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.ArtifactTypeInfo;
import com.ibm.cic.common.core.model.adapterdata.ArtifactTypesUtil;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.IArtifactTypeKeyMapper;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.model.validation.ArtifactCheck;
import com.ibm.cic.common.core.model.internal.NLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * 
 * This class encapsulates parsing and determining properties of ArtifactRef
 * extension element definitions
 * 
 */

public abstract class ArtifactReferenceParseUtil {

	/**
	 * With the constructor private, only the nested classes are used.
	 */
	private ArtifactReferenceParseUtil() {
	}

	/**
	 * Parser for
	 * <ArtifactRef type="blah" id="blahblah" version="1.0"
	 * typespecific="something"
	 * />
	 * 
	 * and create an IArtifactKey. Pass in the text in the elem body
	 * 
	 */

	public static class ArtifactRefParser extends AdapterDataParseUtil.StandardNamedArgumentParser {
		/**
		 * Its insertion order type, id, version fixes the order of names in the missing-arguments
		 * message; determineKey also uses it to keep these three out of the type-specific
		 * arguments.
		 */
		static final Set requiredSet;
		static {
			requiredSet = new LinkedHashSet(Arrays.asList(new String[] { "type", "id", //$NON-NLS-1$ //$NON-NLS-2$
					"version" })); //$NON-NLS-1$
		}
		/**
		 * After a successful parse exactly one of these two fields is non-null.
		 */
		private SimpleIdentity resultIdOnly;
		private IArtifactKey resultKey;

		public ArtifactRefParser() {
			// Passes ',' and '=' as the two separator characters of the base parser.
			super(',', '=');
		}

		/**
		 * Parses the text; the result is available through getResultIdOnly()
		 * for the id-only form, otherwise through getResultKey()
		 */
		public void parse(String text) throws AdapterDataParseUtil.AdapterDataParseException {
			// Clearing both results first means a parse that throws leaves neither result of an
			// earlier call.
			setResultIdOnly(null);
			setResultKey(null);
			super.parse(text);

			Map result = getResult();
			// One argument selects the id-only form: "id=foo" sets resultIdOnly, while a single
			// argument with any other name throws. With two or more, all three required names must
			// be present, so "id=x,version=1.0" fails naming type.
			if (result.size() == 1) {
				// simple one-arg version
				if (!result.containsKey("id")) { //$NON-NLS-1$
					throw new AdapterDataParseUtil.AdapterDataParseException(NLS.bind(Messages.ArtifactReferenceParseUtil_missingAttribute,
							"id")); //$NON-NLS-1$
				}
				String idStr = getValue("id"); //$NON-NLS-1$
				// check value for valid id syntax
				checkValidId(idStr);
				setResultIdOnly(new SimpleIdentity(idStr));
			} else {
				// traditional, long version
				checkRequired(requiredSet);
				IArtifactKey key = determineKey();
				setResultKey(key);
			}
		}

		/**
		 * Finds the mapper by the key's namespace and qualifier, so the key must belong to a
		 * registered type; a registry failure propagates to the caller.
		 */
		public String unparse(IArtifactKey key) throws ArtifactTypesUtil.ArtifactTypeRegistryException {
			IArtifactTypeKeyMapper mapper = ArtifactTypesUtil.getArtifactTypeKeyMapper(key.getNamespace(), key.getQualifier());
			Map map = mapper.makeTypeArgsFromKey(key);
			return unparse(map);
		}

		private void setResultKey(IArtifactKey key) {
			this.resultKey = key;
		}

		private void setResultIdOnly(SimpleIdentity simpleIdentity) {
			this.resultIdOnly = simpleIdentity;
		}

		public IIdentity getResultIdOnly() {
			return resultIdOnly;
		}

		public IArtifactKey getResultKey() {
			return resultKey;
		}

		/**
		 * Only called after checkRequired, so type, id and version are all present. The id is
		 * checked before the version, so text bad in both reports the id.
		 */
		private IArtifactKey determineKey() throws AdapterDataParseUtil.AdapterDataParseException {
			Map result = getResult();
			String type = getValue("type"); //$NON-NLS-1$
			String idStr = getValue("id"); //$NON-NLS-1$
			// check value for valid id syntax
			checkValidId(idStr);
			IIdentity id = new SimpleIdentity(idStr);
			String versionStr = getValue("version"); //$NON-NLS-1$
			Version version = null;
			try {
				// The OSGi Version constructor throws IllegalArgumentException on malformed text,
				// which is rewrapped as a parse error.
				version = new Version(versionStr);
			} catch (IllegalArgumentException e) {
				throw new AdapterDataParseUtil.AdapterDataParseException(NLS.bind(Messages.ArtifactReferenceParseUtil_badVersion,
						e.getLocalizedMessage()));
			}
			// Never negative, because checkRequired has guaranteed the three required names.
			Map typeSpecificArgs = new LinkedHashMap(result.size() - 3);
			// For "type=t,id=x,version=1.0,ext=zip" this leaves {ext=zip}.
			for (Iterator iterator = result.keySet().iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (requiredSet.contains(name)) {
					// skip this one
				} else {
					typeSpecificArgs.put(name, getValue(name));
				}
			}

			IArtifactTypeKeyMapper mapper = null;
			try {
				mapper = ArtifactTypesUtil.getArtifactTypeKeyMapperForType(type);
			} catch (ArtifactTypesUtil.ArtifactTypeRegistryException e) {
				// The message lists every registered type so the user can correct the type name.
				String msg = NLS.bind(Messages.ArtifactReferenceParseUtil_typeNotSupported, type, ArtifactTypesUtil
						.getArtifactTypes(), e.getLocalizedMessage());
				throw new AdapterDataParseUtil.AdapterDataParseException(msg);
			}

			try {
				// Mappers reject bad type-specific arguments with IllegalArgumentException;
				// converting it means callers handle only the parse exception.
				return mapper.makeKeyFromTypeArgs(type, id, version, typeSpecificArgs);
			} catch (IllegalArgumentException e) {
				throw new AdapterDataParseUtil.AdapterDataParseException(e.getLocalizedMessage());
			}

		}

		private void checkValidId(String idStr) throws AdapterDataParseUtil.AdapterDataParseException {
			// The message carries the general id tip, not the specific reason returned here.
			String invalidReason = ArtifactCheck.getInvalidIdReason(idStr);
			if (invalidReason != null) {
				// bad, throw exception
				throw new AdapterDataParseUtil.AdapterDataParseException(NLS.bind(Messages.ArtifactReferenceParseUtil_badIdValue,
						ArtifactCheck.VALID_ID_TIP));
			}
		}

		private String getValue(String key) {
			return (String) getResult().get(key);
		}

		/**
		 * Gathers every missing name before throwing, so "type=t,foo=1" reports [id, version] in
		 * one message.
		 */
		private void checkRequired(Set requiredNames) throws AdapterDataParseUtil.AdapterDataParseException {
			Map result = getResult();

			Collection missing = null;
			for (Iterator iterator = requiredNames.iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (!result.containsKey(name)) {
					if (missing == null)
						missing = new ArrayList();
					missing.add(name);
				}
			}
			if (missing != null) {
				throw new AdapterDataParseUtil.AdapterDataParseException(NLS.bind(Messages.ArtifactReferenceParseUtil_missingArguments, missing));
			}

		}

	}

	/**
	 * 
	 * key mapper for types without type-specific arguments
	 * 
	 */
	public static class BaseArtifactsTypeKeyMapper implements IArtifactTypeKeyMapper {
		private final ArtifactTypeInfo ati;

		public BaseArtifactsTypeKeyMapper(ArtifactTypeInfo ati) {
			this.ati = ati;
		}

		public ArtifactTypeInfo getArtifactTypeInfo() {
			return ati;
		}

		/**
		 * The type argument only appears in the error message; the key takes namespace and
		 * qualifier from the type info and always gets an empty path.
		 */
		public IArtifactKey makeKeyFromTypeArgs(String type, IIdentity id, Version version, Map typeSpecificArgs) {
			assert ati != null;
			// Any extra argument is an error, e.g. {ext=zip} for a type without extensions.
			if (typeSpecificArgs.size() != 0) {
				throw new IllegalArgumentException(NLS.bind(Messages.ArtifactReferenceParseUtil_unknownArgumentsForType, type,
						typeSpecificArgs));
			}
			// namespace and qualifier are from type info
			return new ArtifactKey(Path.EMPTY, ati.getKeyNamespace(), ati.getKeyQualifier(), id, version);
		}

		/**
		 * Inverse of makeKeyFromTypeArgs for this mapper: the path is dropped, and the version is
		 * written with Version.toString, so "1.0" comes back as "1.0.0".
		 */
		public Map makeTypeArgsFromKey(IArtifactKey key) {
			Map refArgs = new LinkedHashMap(3);
			refArgs.put("type", ati.getType()); //$NON-NLS-1$
			refArgs.put("id", key.getId().getId()); //$NON-NLS-1$
			refArgs.put("version", key.getVersion().toString()); //$NON-NLS-1$
			
			return Collections.unmodifiableMap(refArgs);
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("artifact mapper for type="); //$NON-NLS-1$
			sb.append(ati.getType());
			sb.append(" key.namespace=").append(ati.getKeyNamespace()); //$NON-NLS-1$
			sb.append(" key.qualifier=").append(ati.getKeyQualifier()); //$NON-NLS-1$
			return sb.toString();
		}

	}

	/**
	 * 
	 * key mapper for types with an optional "ext" argument, stored as the key path
	 * 
	 */
	public static class ArtifactsTypeWithExtKeyMapper extends BaseArtifactsTypeKeyMapper {
		/**
		 * Becomes the key path when a reference gives no type-specific argument.
		 */
		private final String defaultExtension;

		public ArtifactsTypeWithExtKeyMapper(ArtifactTypeInfo ati, String defaultExtension) {
			super(ati);
			this.defaultExtension = defaultExtension;
		}

		private static final String EXT = "ext"; //$NON-NLS-1$

		/**
		 * Accepts zero arguments or exactly "ext". {} gives the default extension as path,
		 * {ext=zip} gives path "zip", and {foo=1} or {ext=zip,foo=1} throw, the missing-ext check
		 * running before the count check.
		 */
		public IArtifactKey makeKeyFromTypeArgs(String type, IIdentity id, Version version, Map typeSpecificArgs) {
			ArtifactTypeInfo ati = getArtifactTypeInfo();
			assert ati != null;
			String ext = null;
			if (typeSpecificArgs.size() == 0) {
				// no arguments, use the default
				ext = defaultExtension;
			} else {
				if (!typeSpecificArgs.containsKey(EXT)) {
					throw new IllegalArgumentException(NLS.bind(Messages.ArtifactReferenceParseUtil_expectingTypeSpecificParameterInsteadOf,
							EXT, typeSpecificArgs));
				}
				if (typeSpecificArgs.size() > 1) {
					throw new IllegalArgumentException(NLS.bind(Messages.ArtifactReferenceParseUtil_expectingTypeSpecificParameterOnlyInsteadOf,
							EXT, typeSpecificArgs));
				}
				ext = (String) typeSpecificArgs.get(EXT);
			}
			return new ArtifactKey(new Path(ext), ati.getKeyNamespace(), ati.getKeyQualifier(), id, version);
		}

		public Map makeTypeArgsFromKey(IArtifactKey key) {
			Map refArgs = new LinkedHashMap(3);
			ArtifactTypeInfo ati = getArtifactTypeInfo();
			refArgs.put("type", ati.getType()); //$NON-NLS-1$
			refArgs.put("id", key.getId().getId()); //$NON-NLS-1$
			refArgs.put("version", key.getVersion().toString()); //$NON-NLS-1$
			// The path is always written as "ext", even when it equals the default extension.
			refArgs.put(EXT, key.getPath().toString());

			return Collections.unmodifiableMap(refArgs);
		}

	}

	public static class ArtifactVariableEvalException extends Exception {
		public ArtifactVariableEvalException(String msg) {
			super(msg);
		}
	}

	/**
	 * Handle variable evaluation using ArtifactRefParser.
	 * 
	 * If the short-hand form of ID only is used, exactly one artifact with that
	 * ID must exist; otherwise exactly one artifact must match the full key.
	 * The matched artifact is then checked by the subclass through
	 * verifyCanAccess.
	 * 
	 */
	public static abstract class ArtifactVariableEval {
		public static final String ARTIFACT_VAR = "artifact"; //$NON-NLS-1$
		private String variableArg;

		public IArtifact getReferencedArtifact(String varArg) throws ArtifactVariableEvalException {
			// Stored before the null check so getVariableMsg can quote the argument in every error
			// raised during this call.
			this.variableArg = varArg;
			if (varArg == null) {
				throw new ArtifactVariableEvalException(NLS.bind(Messages.ArtifactReferenceParseUtil_missingArgumentsGiveExamples,
						getVariableMsg(), getExampleSimpleIdSyntax(), getExampleFullSyntax()));
			}
			// turn into a key
			ArtifactRefParser parser = new ArtifactRefParser();
			try {
				parser.parse(varArg);
			} catch (AdapterDataParseUtil.AdapterDataParseException e) {
				String msg = null;
				// The exception's flag decides whether examples of both syntaxes are added to the
				// message.
				if (e.isUserNeedsBasicHelp()) {
					msg = NLS.bind(Messages.ArtifactReferenceParseUtil_badExpressionGiveExamples, getVariableMsg(),
							e.getLocalizedMessage(), getExampleSimpleIdSyntax(), getExampleFullSyntax());
				} else {
					msg = NLS.bind(Messages.ArtifactReferenceParseUtil_badExpression, getVariableMsg(),
							e.getLocalizedMessage());
				}
				throw new ArtifactVariableEvalException(msg);

			}
			IIdentity idOnly = parser.getResultIdOnly();
			IArtifact artifact = null;
			// The id-only form matches on id alone across every type and version; the full form
			// needs every key field to match.
			if (idOnly != null) {
				artifact = findMatchingArtifactById(idOnly);
			} else {
				artifact = findMatchingArtifactByKey(parser.getResultKey());
			}
			// Holds because getSingleMatch throws unless there is exactly one match.
			assert artifact != null;
			verifyCanAccess(artifact);
			return artifact;
		}

		private String getExampleSimpleIdSyntax() {
			return AdapterDataParseUtil.getSubstitutionExpression(ARTIFACT_VAR, NLS.bind(Messages.ArtifactReferenceParseUtil_sampleIdOnlySyntax, "id")); //$NON-NLS-1$
		}

		private String getExampleFullSyntax() {
			Collection validTypes = ArtifactTypesUtil.getArtifactTypes();
			return AdapterDataParseUtil.getSubstitutionExpression(ARTIFACT_VAR, NLS.bind(Messages.ArtifactReferenceParseUtil_sampleFullSyntax, "type", validTypes, "id", "version", "ext")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		/**
		 * Empty list gives the no-match error, more than one the ambiguity error with the
		 * subclass's explanation of the matches; only a one-element list returns.
		 */
		protected IArtifact getSingleMatch(List matches) throws ArtifactVariableEvalException {
			if (matches.size() == 0) {
				throw new ArtifactVariableEvalException(NLS.bind(Messages.ArtifactReferenceParseUtil_expressionColonSingleMatchExplanation, getVariableMsg(),
						getNoMatchExplanation()));
			} else if (matches.size() > 1) {
				throw new ArtifactVariableEvalException(NLS.bind(Messages.ArtifactReferenceParseUtil_expressionAmbiguousMultipleMatchesExpanation,
						getVariableMsg(), getMultipleMatchesExplanation(matches)));
			}
			return (IArtifact) matches.get(0);
		}

		protected String getVariableMsg() {
			return AdapterDataParseUtil.getSubstitutionExpression(ARTIFACT_VAR, variableArg);
		}

		/**
		 * Subclass performs verification on artifact.
		 * 
		 * @throws ArtifactVariableEvalException
		 */
		protected abstract void verifyCanAccess(IArtifact artifact) throws ArtifactVariableEvalException;

		protected abstract String getNoMatchExplanation();

		protected abstract String getMultipleMatchesExplanation(List matches);

		protected IArtifact findMatchingArtifactById(IIdentity wantedId) throws ArtifactVariableEvalException {
			ArrayList matches = new ArrayList();
			Collection artifacts = getArtifacts();
			for (Iterator iterator = artifacts.iterator(); iterator.hasNext();) {
				IArtifact artifact = (IArtifact) iterator.next();
				// Namespace, qualifier, version and path are ignored, so the same id under two
				// types or two versions is ambiguous.
				if (wantedId.equals(artifact.getKey().getId())) {
					matches.add(artifact);
				}
			}
			return getSingleMatch(matches);
		}

		/**
		 * Return collection of all IArtifact instances in the system
		 */
		protected abstract Collection getArtifacts();

		private IArtifact findMatchingArtifactByKey(IArtifactKey wanted) throws ArtifactVariableEvalException {
			ArrayList matches = new ArrayList();
			Collection artifacts = getArtifacts();
			for (Iterator iterator = artifacts.iterator(); iterator.hasNext();) {
				IArtifact artifact = (IArtifact) iterator.next();
				// For an ArtifactKey, equals also requires the artifact's key to be an ArtifactKey
				// with equal id, version, namespace, qualifier and path.
				if (wanted.equals(artifact.getKey())) {
					matches.add(artifact);
				}
			}
			return getSingleMatch(matches);
		}
		
	}

}
