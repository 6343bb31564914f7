/*
 * Declares the localized message strings of the common core layer as public static String fields
 * of an NLS subclass, grouped by the command, logging, preference or repository code whose name
 * prefixes them. No field is assigned in its declaration. The static block at the end passes the
 * bundle base name and this class object to Statuses.ST.initializeMessages, and that block runs
 * once, when the class is first initialized. Callers read a field such as Messages.CmdUtils_error
 * directly, and that first static access is what triggers initialization. The private constructor
 * keeps the class a holder of static state only.
 */
package com.ibm.cic.common.core.internal;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS follows the Eclipse message-bundle convention, in which each public static String
 * field is named exactly after a key in the properties bundle. Adding a message therefore means
 * declaring a field here and adding the same key to the bundle files; renaming only one side
 * breaks the pairing. Under that convention the fields stay non-final and without initializers,
 * because a static final field cannot be set reflectively once declared.
 */
public class Messages extends NLS {
	/**
	 * Dotted base name of the properties bundle, passed unchanged to the static block. Under the
	 * NLS convention the dots become path segments, so the default file is messages.properties
	 * beside this package, with locale variants such as messages_de.properties tried before it.
	 * Changing this string points every key lookup at a different bundle.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.internal.messages"; //$NON-NLS-1$

	// ----------------------------------------------------------
	// Commands related messages
	// ====

	// Command arguments
	public static String Cmd_param_IdAndVersion;

	// listAvailablePackages command
	public static String   Cmd_listAvailablePackages_Header;
	/**
	 * Command text is split per command into Header, Descr and Examples fields named
	 * Cmd_<command>_<part>. A command that needs fewer parts declares fewer fields. Keys are
	 * matched by exact name, so showPlatforms below uses Desc where most commands use Descr, and
	 * its bundle key has to use the same spelling.
	 */
	public static String   Cmd_listAvailablePackages_Descr;
	public static String   Cmd_listAvailablePackages_Examples;
	
	// listAvailablePackages messages
	public static String Cmd_listAvailablePackages_NoPackagesFound;


	// --------- Headers for commands -------------------------
	public static String Cmd_listAvailable_Header;
	/**
	 * listAvailable and listAvailableFixes are separate commands with separate keys; only
	 * listAvailableFixes adds a Param_Header for an argument.
	 */
	public static String Cmd_listAvailable_Descr;
	public static String Cmd_listAvailable_Examples;
	public static String Cmd_listAvailableFixes_Param_Header;
	public static String Cmd_listAvailableFixes_Header;
	public static String Cmd_listAvailableFixes_Descr;
	public static String   Cmd_listAvailableFixes_Examples;
	
	// ListAvailableFixes command messages
	public static String Cmd_listAvailableFixes_Error_MissingVersion;
	/**
	 * $ is a legal Java identifier character, so this is an ordinary field whose bundle key ends
	 * in the same $uid suffix. It shares the stem of the message declared just before it, so
	 * renaming one of the two without the other splits the pair.
	 */
	public static String Cmd_listAvailableFixes_Error_MissingVersion$uid;

	// connectPassportAdvantage command
	public static String   Cmd_connectPassportAdvantage_Header;
	public static String   Cmd_connectPassportAdvantage_Descr;
	public static String   Cmd_connectPassportAdvantage_Examples;
	

	// Long, Features, Rollback
	public static String Cmd_long_Header;
	/**
	 * Long, features and rollbackVersions each declare only a header, with no description or
	 * examples.
	 */
	public static String Cmd_features_Header;
	public static String Cmd_rollbackVersions_Header;


	// showPlatforms command header and description
	public static String Cmd_showPlatforms_Header;
	public static String Cmd_showPlatforms_Desc;


	/**
	 * showUpdateFromVersion declares a Header and a Descr but no Examples field.
	 */
	public static String Cmd_showUpdateFromVersion_Header;
	public static String Cmd_showUpdateFromVersion_Descr;

	// preferences command
	public static String Cmd_preferences_Param_Id;
	/**
	 * Commands that take an argument add Param_Id and Param_Header to the usual set. nl below
	 * repeats the full pattern, vm keeps only Header and the two Param fields, and noSplash has a
	 * header alone.
	 */
	public static String Cmd_preferences_Header;
	public static String Cmd_preferences_Param_Header;
	public static String Cmd_preferences_Descr;
	public static String Cmd_preferences_Examples;


	
	public static String Cmd_nl_Header;
	public static String Cmd_nl_Param_Id;
	public static String Cmd_nl_Param_Header;
	public static String Cmd_nl_Descr;
	public static String Cmd_nl_Examples;

	public static String  Cmd_vm_Header;
	public static String  Cmd_vm_Param_Id;
	public static String  Cmd_vm_Param_Header;
	

	public static String  Cmd_noSplash_Header;
	
	public static String Cmd_repository_Header;
	/**
	 * The repository command has Param fields and a Descr but no Examples key.
	 */
	public static String Cmd_repository_Param_Id;
	public static String Cmd_repository_Param_Header;
	public static String Cmd_repository_Descr;

	public static String  Cmd_showProgress_Header;
	/**
	 * Both progress options carry a header only.
	 */
	public static String  Cmd_showVerboseProgress_Header;

	
	public static String   Cmd_useServiceRepository_Header;
	/**
	 * useServiceRepository declares the full Header, Descr and Examples triplet.
	 */
	public static String   Cmd_useServiceRepository_Descr;
	public static String   Cmd_useServiceRepository_Examples;



	// --------------------------------------------------------
	
	//	CmdRepositoryUtils
	public static String CmdRepositoryUtils_authenticationCanceled;
	/**
	 * failFindPackage and failFindPackage1 are two independent keys, each with its own $uid
	 * companion. The trailing 1 is just part of the name, not an index that any code here
	 * computes.
	 */
	public static String CmdRepositoryUtils_failFindPackage;
	public static String CmdRepositoryUtils_failFindPackage$uid;
	public static String CmdRepositoryUtils_failFindPackage1;
	public static String CmdRepositoryUtils_failFindPackage1$uid;

	// CmdUtils
	public static String CmdUtils_completeSuccess;
	/**
	 * The CmdUtils strings are single keys, with no $uid companions.
	 */
	public static String CmdUtils_error;
	public static String CmdUtils_failedToComplete;
	public static String CmdUtils_warning;
	public static String CmdUtils_information;
	public static String CmdUtils_cancel;
	public static String CmdUtils_ok;	
	
	// ConsoleLog
	public static String ConsoleLog_Error_Formatting_Record;
	
	// FileLog
	public static String FileLog_Log_File;
	/**
	 * Within the FileLog group only Log_File and Did_Not_Find_Element have $uid companions; the
	 * other FileLog entries are single keys.
	 */
	public static String FileLog_Log_File$uid;
	public static String FileLog_Install_Log;
	public static String FileLog_Level;
	public static String FileLog_Message_Id;
	public static String FileLog_Time;
	public static String FileLog_Message;
	public static String FileLog_Started_At;
	public static String FileLog_Failed_To_Find_Resource;
	public static String FileLog_Error_Reading_Resource;
	public static String FileLog_Error_Writing;
	public static String FileLog_Creating;
	public static String FileLog_All_Log_Files;
	public static String FileLog_Date;
	public static String FileLog_Entries;
	public static String FileLog_Errors;
	public static String FileLog_Warnings;
	public static String FileLog_Log_File_Heading;
	public static String FileLog_Error_Reading;
	public static String FileLog_Did_Not_Find_Element;
	public static String FileLog_Did_Not_Find_Element$uid;
	public static String FileLog_Failed_To_Delete;
	
	// ICicPreferenceConstants
	public static String ICicPreferenceConstants_ntlmAuthKindDescr;
	public static String ICicPreferenceConstants_ntlmAuthKindLabel;

	/**
	 * Declaration order carries no meaning for lookup. This pair lists Desc before Label and the
	 * gzip pair below lists Label first, yet both resolve by name alone.
	 */
	public static String ICicPreferenceConstants_Prefs_HTTP_DisablePreemptiveAuthenticationDesc;
	public static String ICicPreferenceConstants_Prefs_HTTP_DisablePreemptiveAuthenticationLabel;
	public static String ICicPreferenceConstants_Prefs_HTTP_EnableGzipAcceptEncodingLabel;
	public static String ICicPreferenceConstants_Prefs_HTTP_EnableGzipAcceptEncodingDesc;

	// ListPackagesUtil
	public static String ListPackagesUtil_taskCollectingAllOfferingsAndUpdatesInRepo;
	public static String ListPackagesUtil_taskCollectingFixesApplicableToInRepo;
	public static String ListPackagesUtil_taskSearchingForFixes;
	public static String ListPackagesUtil_taskSearchingForPackages;

	// LogListener
	public static String LogListener_Unexpected_Exception_During_Logging;
	// LogManager
	public static String LogManager_Error_Setting_Up_Logging;
	public static String LogManager_Fail_Create_External_Log_File;
	public static String LogManager_Initial_Log_File;
	public static String LogManager_Error_Reading_Log_Properties;
	public static String LogManager_No_Log_Properties_File_Found;
	public static String LogManager_Log_Properties_File;
	public static String LogManager_Bad_Level_Name;
	public static String LogManager_Sample_Debug_Properties;
	public static String LogManager_Failed_To_Create_Supplementary_Logger;
	
	// LogUtil
	public static String LogUtil_Failed_To_Create_Log_File_Group_Mode;
	public static String LogUtil_Failed_To_Create_Log_File;
	
	// MasterSetupDiskArtifactRepository
	public static String MasterSetupDiskArtifactRepository_ExceptionAccessingRepository;
	
	// MasterSetupDiskReader
	public static String MasterSetupDiskReader_ExpectedFileNotFound;
	
	// MasterSetupDiskRepository
	public static String MasterSetupDiskRepository_exceptionOpening;
	
	// Util
	public static String Util_Unexpected_Exception_In_ToString;
	
	// Logger
	public static String Logger_Stop_Called_Without_Matching_Start;
	public static String Logger_Elapsed_Time_Seconds_For;
	/**
	 * Unexpected-exception messages come in one variant per severity, Warning, Error and Info,
	 * each followed by its $uid. A new severity would need two new fields and two new keys.
	 */
	public static String Logger_Unexpected_Exception_Warning;
	public static String Logger_Unexpected_Exception_Warning$uid;
	public static String Logger_Unexpected_Exception_Error;
	public static String Logger_Unexpected_Exception_Error$uid;
	public static String Logger_Unexpected_Exception_Info;
	public static String Logger_Unexpected_Exception_Info$uid;
	
	// PreferenceUtil
	public static String PreferenceUtil_unknownPreference;
	/**
	 * The three PreferenceUtil messages, unknownPreference, valueNotEnum and valueNotInteger, each
	 * pair a base key with a $uid companion.
	 */
	public static String PreferenceUtil_unknownPreference$uid;
	public static String PreferenceUtil_valueNotEnum;	
	public static String PreferenceUtil_valueNotEnum$uid;
	public static String PreferenceUtil_valueNotInteger;
	public static String PreferenceUtil_valueNotInteger$uid;

	// Prefs ("name values")
	public static String Prefs_DirectArtifactAccessModeLabel;
	/**
	 * Preference text comes in Label and Desc pairs that share a stem, for example
	 * Prefs_LogLocationLabel with Prefs_LogLocationDesc.
	 */
	public static String Prefs_DirectArtifactAccessModeDesc;
	public static String Prefs_ServiceRepositoryMapLabel;
	public static String Prefs_ServiceRepositoryMapDesc;
	public static String Prefs_OfferingServiceRepositoriesIsUsedLabel;
	public static String Prefs_OfferingServiceRepositoriesIsUsedDesc;
	public static String Prefs_LogLocationLabel;
	public static String Prefs_LogLocationDesc;
	public static String Prefs_DefaultProfileLocationLabel;
	public static String Prefs_DefaultProfileLocationDesc;
	
	// PrompterUtils
	public static String PrompterUtils_failedToFindDiskNoLabelWithoutPrompter;
	public static String PrompterUtils_failedToFindDiskWithoutPrompter;

	// ProxyPrefs ("name values")
	public static String ProxyPrefs_EnabledLabel;
	public static String ProxyPrefs_EnabledDesc;
	public static String ProxyPrefs_HostLabel;
	public static String ProxyPrefs_HostDesc;
	public static String ProxyPrefs_PortLabel;
	public static String ProxyPrefs_PortDesc;
	public static String ProxyPrefs_SocksHostLabel;
	public static String ProxyPrefs_SocksHostDesc;
	public static String ProxyPrefs_SocksPortLabel;
	public static String ProxyPrefs_SocksPortDesc;
	public static String ProxyPrefs_UseSocksLabel;
	/**
	 * ProxyPrefs_UseSocksDescr ends in Descr rather than the Desc used by its neighbours. The
	 * bundle key must carry the same ending for the field to be filled.
	 */
	public static String ProxyPrefs_UseSocksDescr;
	

	// ("name values") 
	public static String Prefs_RepositorySpecialSettingsLabel;
	public static String Prefs_RepositorySpecialSettingsDesc;

	public static String Prefs_RepositoryIsOpenLabel;
	public static String Prefs_RepositoryIsOpenDesc;

	public static String Prefs_RepositoryLocationsLabel;
	public static String Prefs_RepositoryLocationsDesc;

	// Prefs ("name ...")
	public static String PrefsPrefs_UseAuthenticationLabel;
	/**
	 * The PrefsPrefs_ prefix is repeated as it stands in each key of these pairs; lookup compares
	 * the full name.
	 */
	public static String PrefsPrefs_UseAuthenticationDesc;
	
	public static String PrefsPrefs_IdLabel;
	public static String PrefsPrefs_IdDesc;

	public static String PrefsPrefs_PwdLabel;
	public static String PrefsPrefs_PwdDesc;

	public static String PrefsPrefs_HostLabel;
	public static String PrefsPrefs_HostDesc;

	// Prefs ("name values")
	public static String PrefsPrefs_LocationLabel;
	public static String PrefsPrefs_LocationDesc;

	public static String PrefsPrefs_LicensePolicyLocationLabel;
	public static String PrefsPrefs_LicensePolicyLocationDesc;

	public static String PrefsPrefs_LicenseAutoPekLabel;
	public static String PrefsPrefs_LicenseAutoPekDesc;

	//  Network Prefs ("name values", "desc")
	public static String Prefs_WindowSizeLabel;
	/**
	 * The network preferences follow the same Label and Desc pairing, one pair per setting, from
	 * window size through the import switch.
	 */
	public static String Prefs_WindowSizeDesc;
	public static String Prefs_ConnectTimeoutLabel;
	public static String Prefs_ConnectTimeoutDesc;
	public static String Prefs_ReadTimeoutLabel;
	public static String Prefs_ReadTimeoutDesc;
	public static String Prefs_DownloadAutoRetryCountLabel;
	public static String Prefs_DownloadAutoRetryCountDesc;
	public static String Prefs_SSL_NonsecureModeLabel;
	public static String Prefs_SSL_NonsecureModeDesc;
	public static String Prefs_PassportAdvantage_IsEnabledLabel;
	public static String Prefs_PassportAdvantage_IsEnabledDesc;
	public static String Prefs_PassportAdvantage_SiteIdLabel;
	public static String Prefs_PassportAdvantage_SiteIdDesc;
	public static String Prefs_Import_IsEnabledLabel;
	/**
	 * The double underscore in Prefs_Import__IsEnabledDesc is part of the name, so the matching
	 * bundle key contains it too. The Label field above has a single underscore.
	 */
	public static String Prefs_Import__IsEnabledDesc;

	// --------- Repo ("name values")
	public static String Repo_GroupStatus;	
	/**
	 * Repository status and failure texts share the Repo_ prefix; each declaration here is a
	 * separate key.
	 */
	public static String Repo_CantAddExistingRepository;	
	public static String Repo_CantAddExistingRepositorySiteClosed;	
	public static String Repo_CantAddExistingRepositoryBadInnerRepository;	
	public static String Repo_CantAddExistingRepositoryBadInnerRepository$uid;
	
	public static String Repo_RepositoryStatusOK;	
	public static String Repo_RepositoryStatusWarning;	

	public static String Repo_CantCreateRepository;	
	public static String Repo_CantCreateRepositoryAlreadyExists;	
	public static String Repo_CantCreateRepositoryBecause;	
	/**
	 * ERROR_CANT_CREATE_REPOSITORY_OF_TYPE departs from the Repo_ naming, but matching is by exact
	 * name, so it sits in the bundle under this all-caps key.
	 */
	public static String ERROR_CANT_CREATE_REPOSITORY_OF_TYPE;	

	public static String Repo_CantCreateRepositoryCantCreate;	
	public static String Repo_CantCreateRepositoryCantDelete;	
	public static String Repo_CantCreateRepositoryNoEnoughInfo;	
	public static String Repo_CantCreateRepositoryAtRemoteLocation;

	//DeleteRepository
	public static String Repo_CantCreateDeleteRepository;	
	
	//AddRepository
	public static String Repo_CantAccessRepository;

	// ================================================
	public static String Repo_RepositoryLocationIsNotProvided;	
	public static String Repo_RepositoryIsNotWritable;	
	public static String Repo_ContentNotFromRepository;	
	public static String Repo_ContentCantBeResolved;	
	public static String Repo_RepositoryInfoDoesNotMatch;	
	public static String Repo_ContentElementCantBeSaved;	
	public static String Repo_ContentElementCantBeAdded;	
	public static String Repo_ContentElementCantBeDeleted;	
	public static String Repo_Error_Parsing_Repository_Digest_File;	

	// RepositoryHelper & others 
	public static String Repo_OfferingContentElementCantBeFound;
	/**
	 * This message is a four-part family: the base text plus $uid, $explanation and $useraction
	 * keys sharing one stem. The same shape recurs for fix elements, composite references,
	 * platform-slice messages, administrator privileges, selector expansion, fix digests and the
	 * data location. All four keys of a family must be present in the bundle together.
	 */
	public static String Repo_OfferingContentElementCantBeFound$uid;
	public static String Repo_OfferingContentElementCantBeFound$explanation;
	public static String Repo_OfferingContentElementCantBeFound$useraction;
	public static String Repo_FixContentElementCantBeFound;
	public static String Repo_FixContentElementCantBeFound$uid;
	public static String Repo_FixContentElementCantBeFound$explanation;
	public static String Repo_FixContentElementCantBeFound$useraction;
	public static String Repo_OfferingShareableEntitiesCantBeFound;	
	public static String Repo_RepositoryRemoveFailed;	
	public static String Repo_RepositoryClearFailed;	
	public static String Repo_UnsupportedLayoutPolicy;	
	public static String Repo_UnsupportedLayoutPolicyVersion;	
	public static String Repo_RepositoryType;	
	public static String Repo_RepositoryTypeVersion;
	public static String Repo_CantCopyShareableEntitiesFrom;	

	/**
	 * The troubleshooting text is five separate keys, a base and suffixes _1 through _4. Nothing
	 * in this class iterates them, so adding a _5 needs its own field.
	 */
	public static String Repo_CantAddRepositoryTroubleShooting;
	public static String Repo_CantAddRepositoryTroubleShooting_1;
	public static String Repo_CantAddRepositoryTroubleShooting_2;
	public static String Repo_CantAddRepositoryTroubleShooting_3;
	public static String Repo_CantAddRepositoryTroubleShooting_4;

	public static String Repo_CantAccessOrParseRepositoryFile;	
	public static String Repo_CantAccessRepositoryFile;	
	/**
	 * Zero-length, unreadable and unparsable repository files each have their own message key.
	 */
	public static String Repo_CantReadZeroLengthRepositoryFile;
	
	//CompositeArtifactRepositoryAware
	public static String Repo_CompositeCannotAddReferencedRepository;
	public static String Repo_CompositeCannotAddReferencedRepository$uid;
	public static String Repo_CompositeCannotAddReferencedRepository$explanation;
	public static String Repo_CompositeCannotAddReferencedRepository$useraction;
	public static String Repo_CompositeOfferingHasTwoDifferentBases;
	/**
	 * Unlike the four-part family above it, CompositeOfferingHasTwoDifferentBases has only the
	 * base key and its $uid.
	 */
	public static String Repo_CompositeOfferingHasTwoDifferentBases$uid;

	// FlatArtifactRepositoryAwareClientService
	public static String Repo_CantImportP2RepositoryIsMissing;	
	public static String Repo_CantImportP2Repository;	
	public static String Repo_CantImportP2RepositoryReadOnly;	
	public static String Repo_CantDeleteP2Repository;	
	public static String Repo_CantDeleteP2RepositoryReadOnly;	
	public static String Repo_CantExportP2Repository;	
	public static String Repo_CantExportP2RepositoryNoRepository;	
	public static String Repo_CantExportP2RepositoryBadDestination;
	
	// Offering_NLSupportFile
	public static String Repo_CantDeleteNLFileReadOnly;	
	public static String Repo_CantDeleteNLFile;	

	// RepositoryContentReader
	public static String Repo_Applicable_Platform;
	/**
	 * The singular Repository_Only_Contains_Files_For_Platform and the plural
	 * Only_Contains_Files_For_Platforms are distinct families, each with all four parts.
	 */
	public static String Repo_Applicable_Due_To_Not_A_Slice;
	public static String Repo_Repository_Only_Contains_Files_For_Platform;
	public static String Repo_Repository_Only_Contains_Files_For_Platform$uid;
	public static String Repo_Repository_Only_Contains_Files_For_Platform$explanation;
	public static String Repo_Repository_Only_Contains_Files_For_Platform$useraction;
	public static String Repo_Only_Contains_Files_For_Platforms;
	public static String Repo_Only_Contains_Files_For_Platforms$uid;
	public static String Repo_Only_Contains_Files_For_Platforms$explanation;
	public static String Repo_Only_Contains_Files_For_Platforms$useraction;
	public static String Repo_Malformed_Platform_Property_Value;
	public static String Repo_Malformed_Platform_Property_Value$uid;

	/**
	 * Platform_Display_Name carries no group prefix and is grouped with the platform messages only
	 * by where it is declared.
	 */
	public static String Platform_Display_Name;	
	

	// Monitor
	public static String Monitor_getAllContentElements;
	/**
	 * Monitor strings are named after the lookup they label, one key per kind of element searched
	 * for.
	 */
	public static String Monitor_getShareableEntities;
	public static String Monitor_findOffering;
	public static String Monitor_findUpdate;
	public static String Monitor_findFix;
	public static String Monitor_findShareableEntity;
	public static String Monitor_findInstallableUnit;
	public static String Monitor_findAssembly;
	public static String Monitor_findShareableUnit;
	public static String Monitor_findSuFragment;
	public static String Monitor_getElements;
	public static String Monitor_getFileNames;
	public static String Monitor_processing;

	// Filter
	public static String Filter_packages;
	/**
	 * Filter keys give one label per element kind, from packages through fixes.
	 */
	public static String Filter_ses;	
	public static String Filter_sus;	
	public static String Filter_suFragments;
	public static String Filter_assemblies;
	public static String Filter_fixes;	

	// Offering
	public static String Offering_DoesNotSupportConsoleMode;	
	/**
	 * SingleProfileNotSupportConsoleMode has no Offering_ prefix although it sits under the
	 * Offering heading; only the field name decides which key it reads.
	 */
	public static String SingleProfileNotSupportConsoleMode;	
	
	// ZipFileHandler
	public static String ZipFileHandler_FormatProblem;
	public static String ZipFileHandler_IOProblem;
	
	// OfferingUtil
	public static String OfferingUtil_offeringOrFixLable1;
	/**
	 * Lable1, Lable2 and Lable2a, like InternalVersion and InternalVersionA below, are distinct
	 * keys; the suffixes are only part of the names.
	 */
	public static String OfferingUtil_offeringOrFixLable2;
	public static String OfferingUtil_offeringOrFixLable2a;
	public static String OfferingUtil_offeringOrFixInternalVersion;
	public static String OfferingUtil_offeringOrFixInternalVersionA;
	public static String OfferingUtil_Feature_And;
	public static String OfferingUtil_Feature_NameId;
	public static String OfferingUtil_Offering_Contains_Features_With_Duplicate_Ids;

	// Common command parameters
	public static String CommonCommandParameters_Cmd_prompt_Header;
	/**
	 * Header and Description for the prompt option follow the command naming pattern but carry the
	 * CommonCommandParameters_ prefix.
	 */
	public static String CommonCommandParameters_Cmd_prompt_Description;

	// CommonSettings
	public static String CommonSettings_Error_NoAdministratorPrivileges;
	/**
	 * Administrator privileges use the four-part family, while the neighbouring
	 * OnlyInstallingNonAdminCanRunIM message is a single key.
	 */
	public static String CommonSettings_Error_NoAdministratorPrivileges$uid;
	public static String CommonSettings_Error_NoAdministratorPrivileges$explanation;
	public static String CommonSettings_Error_NoAdministratorPrivileges$useraction;
	public static String CommonSettings_Error_OnlyInstallingNonAdminCanRunIM;

	
	// XMLFormatter
	public static String XMLFormatter_CausedBy;

	// Preferences
	public static String DownloadCachePreference_PreserveArtifacts;
	/**
	 * These preference labels each stand alone, with no Desc partner.
	 */
	public static String DownloadCachePreference_KeepFetchedFiles;
	public static String UpdatesPreference_searchForUpdates;
	public static String DisplayInternalVersion;
	
	// ContextState
	public static String ContextState_Undefined_Selector;
	public static String ContextState_Undefined_Selector$uid;
	/**
	 * The _W variant of Undefined_Selector is a separate key with its own $uid, declared next to
	 * the base message.
	 */
	public static String ContextState_Undefined_Selector_W;
	public static String ContextState_Undefined_Selector_W$uid;
	public static String ContextState_Installation_Context_Not_Resolved;
	public static String ContextState_In_Root_Installation_Context;
	public static String ContextState_In_Installation_Context;
	public static String ContextState_Required_Component_Not_Found;
	public static String ContextState_Required_Selector_Not_In_Feature_Selection;
	public static String ContextState_Required_Component_Not_In_Feature_Selection;
	public static String ContextState_Chose_Component_From_Cycle;
	public static String ContextState_Strict_Fragment_Does_Not_Apply;
	public static String ContextState_SE_And_Fragment_With_Same_Id;
	public static String ContextState_Illegal_Reference_To_Internal_Selector;
	/**
	 * Within ContextState only Undefined_Selector, its _W variant,
	 * Illegal_Reference_To_Internal_Selector and Fragment_Targets_Assembly have $uid companions.
	 */
	public static String ContextState_Illegal_Reference_To_Internal_Selector$uid;
	public static String ContextState_Fragment_Targets_Assembly;
	public static String ContextState_Fragment_Targets_Assembly$uid;

	// SelectorExpander
	public static String SelectorExpander_Error_Expanding_Installation_Packages;
	public static String SelectorExpander_Error_Expanding_Installation_Packages$uid;
	public static String SelectorExpander_Error_Expanding_Installation_Packages$explanation;
	public static String SelectorExpander_Error_Expanding_Installation_Packages$useraction;
	/**
	 * SelectorExpander has two four-part families, a base-plus-$uid pair for undefined selectors
	 * and a single Processing key.
	 */
	public static String SelectorExpander_Feature_Not_Found_In_Package;
	public static String SelectorExpander_Feature_Not_Found_In_Package$uid;
	public static String SelectorExpander_Feature_Not_Found_In_Package$explanation;
	public static String SelectorExpander_Feature_Not_Found_In_Package$useraction;
	public static String SelectorExpander_Undefined_Selector_In_Feature;
	public static String SelectorExpander_Undefined_Selector_In_Feature$uid;
	public static String SelectorExpander_Processing;

	// SilentRepositoryUtils
	public static String SilentRepositoryUtils_missingCredentialsForPrompt;
	/**
	 * The credential messages are three separate keys that differ by what they suggest, prompt,
	 * keyring, or either, plus two connection-problem keys for one or several service
	 * repositories.
	 */
	public static String SilentRepositoryUtils_missingCredentialsKeyringTipoff;
	public static String SilentRepositoryUtils_missingCredentialsPromptOrKeyringTipoff;
	public static String SilentRepositoryUtils_problemConnectingToServiceRepo;
	public static String SilentRepositoryUtils_problemsConnectingServiceRepos;

	// SimpleSelectorExpander
	public static String SimpleSelectorExpander_Analyzing;
	
	// StatusCodes
	public static String StatusCodes_diskNotAvailableUsePromptOption;
	
	// TocParser
	public static String TocParser_incompatible_version;

	// EnclosingVolumeRepositoryContextChecker
	public static String EnclosingVolumeRepositoryContextChecker_disk1WasNotFound;
	/**
	 * Three of the enclosing-volume messages, disk1WasNotFound, errorLocatingEnclosingDisk and
	 * mustBeOpenedViaDisk1At, have $uid companions; expectedSyntax and
	 * mustBeOpenedViaEnclosingDiskSet are single keys.
	 */
	public static String EnclosingVolumeRepositoryContextChecker_disk1WasNotFound$uid;
	public static String EnclosingVolumeRepositoryContextChecker_errorLocatingEnclosingDisk;
	public static String EnclosingVolumeRepositoryContextChecker_errorLocatingEnclosingDisk$uid;
	public static String EnclosingVolumeRepositoryContextChecker_expectedSyntax;
	public static String EnclosingVolumeRepositoryContextChecker_mustBeOpenedViaDisk1At;
	public static String EnclosingVolumeRepositoryContextChecker_mustBeOpenedViaDisk1At$uid;
	public static String EnclosingVolumeRepositoryContextChecker_mustBeOpenedViaEnclosingDiskSet;

	// Environment
	public static String Environment_language_english;
	/**
	 * One display-name key per language, plus unknown, pseudoTranslation and taggedEnglish
	 * entries. Nothing in this class maps locale codes to these fields.
	 */
	public static String Environment_language_finnish;
	public static String Environment_language_french;
	public static String Environment_language_italian;
	public static String Environment_language_simpliedChinese;
	public static String Environment_language_russian;
	public static String Environment_language_tranditionalChinese;
	public static String Environment_language_german;
	public static String Environment_language_japanese;
	public static String Environment_language_polish;
	public static String Environment_language_spanish;
	public static String Environment_language_czech;
	public static String Environment_language_hungarian;
	public static String Environment_language_indonesian;
	public static String Environment_language_korean;
	public static String Environment_language_lithuanian;
	public static String Environment_language_brazilian_portuguese;
	public static String Environment_language_portuguese;
	public static String Environment_language_catalan;
	public static String Environment_language_danish;
	public static String Environment_language_dutch;
	public static String Environment_language_arabic;
	public static String Environment_language_greek;
	public static String Environment_language_hebrew;
	public static String Environment_language_turkish;
	public static String Environment_language_pseudoTranslation;
	public static String Environment_language_taggedEnglish;
	public static String Environment_language_romanian;
	public static String Environment_language_unknown;
	public static String Environment_language_swedish;
	public static String Environment_language_norwegian;
	public static String Environment_language_croatian;
	public static String Environment_language_slovak;
	public static String Environment_language_slovenian;
	public static String Environment_language_thai;

	// Downloader
	public static String Downloader_File_Does_Not_Exist;

	// RepositoryDigest
	public static String RepositoryDigest_FixDigestBad;
	/**
	 * RepositoryDigest has two four-part families, FixDigestBad and
	 * FixDigestMissingApplicableOfferingPropertyIBM; the other digest messages are single keys.
	 */
	public static String RepositoryDigest_FixDigestBad$uid;
	public static String RepositoryDigest_FixDigestBad$explanation;
	public static String RepositoryDigest_FixDigestBad$useraction;
	public static String RepositoryDigest_FixDigestMissingApplicableOfferingProperty;
	public static String RepositoryDigest_FixDigestMissingRecommendedProperty;
	public static String RepositoryDigest_FixDigestIgnoredDueToSystemProperty;
	public static String RepositoryDigest_FixDigestMissingApplicableOfferingPropertyIBM;
	public static String RepositoryDigest_FixDigestMissingApplicableOfferingPropertyIBM$uid;
	public static String RepositoryDigest_FixDigestMissingApplicableOfferingPropertyIBM$explanation;
	public static String RepositoryDigest_FixDigestMissingApplicableOfferingPropertyIBM$useraction;
	public static String RepositoryDigest_Cant_Write_To_File;
	/**
	 * PasswordKey_KeyWasNotSetByTheUser is declared under the RepositoryDigest heading but keeps
	 * its own prefix; headings here are comments and have no effect on lookup.
	 */
	public static String PasswordKey_KeyWasNotSetByTheUser;

	// RepositoryContext
	public static String RepositoryContext_checkRequiredContextFailsBadSyntax;
	public static String RepositoryContext_checkRequiredContextFailsBadSyntax$uid;
	public static String RepositoryContext_requireContextInvalidId;
	public static String RepositoryContext_requireEnclosingRepoMessage;
	public static String RepositoryContext_requireEnclosingRepoMessage$uid;
	public static String RepositoryContext_requireEnclosingRepoMissingPathArg;
	public static String RepositoryContext_requireContextMissingArgument;
	
	// RepositoryUtils
	public static String RepositoryUtils_failedToConnectToRepository;	
	/**
	 * failedToConnectToRepository and its E variant each have a $uid companion, while
	 * GenericMessage has none.
	 */
	public static String RepositoryUtils_failedToConnectToRepository$uid;
	public static String RepositoryUtils_failedToConnectToRepositoryE;
	public static String RepositoryUtils_failedToConnectToRepositoryE$uid;
	public static String RepositoryUtils_failedToConnectToRepositoryGenericMessage;
	public static String RepositoryUtils_accessingDeadRepositoryObject;
	public static String RepositoryUtils_accessingDeadRepositoryObject$uid;

	// InstallKitContextChecker
	public static String InstallKitContextChecker_installationManageralreadyInstalled;
	/**
	 * InstallKitContextChecker_locationIsInstallKitVersion, with the 2 and 3 variants, is three
	 * distinct messages, each with its own $uid key.
	 */
	public static String InstallKitContextChecker_locationIsInstallKitVersion;
	public static String InstallKitContextChecker_locationIsInstallKitVersion$uid;
	public static String InstallKitContextChecker_locationIsInstallKitVersion2;
	public static String InstallKitContextChecker_locationIsInstallKitVersion2$uid;
	public static String InstallKitContextChecker_locationIsInstallKitVersion3;
	public static String InstallKitContextChecker_locationIsInstallKitVersion3$uid;
	public static String InstallKitContextChecker_mismatchRunningInstallerAndInstallKit;
	public static String InstallKitContextChecker_mismatchRunningInstallerAndInstallKit$uid;
	public static String InstallKitContextChecker_missingRepositoryPropertyRequireContext;
	public static String InstallKitContextChecker_missingRepositoryPropertyRequireContext$uid;
	public static String InstallKitContextChecker_requireContextInvalidVersion;
	public static String InstallKitContextChecker_requireContextSyntax;
	public static String InstallKitContextChecker_toUpdateExecuteCommand;
	public static String InstallKitContextChecker_versionInternalVersion;

	// CicCommonSettings
	public static String CicCommonSettings_badInstanceArea;
	/**
	 * invalidDataLocation is a four-part family, whereas badInstanceArea next to it is a single
	 * key.
	 */
	public static String CicCommonSettings_invalidDataLocation;
	public static String CicCommonSettings_invalidDataLocation$uid;
	public static String CicCommonSettings_invalidDataLocation$explanation;
	public static String CicCommonSettings_invalidDataLocation$useraction;


	// ANetworkCmdOp
	public static String ANetworkCmdOp_Repositories_Not_Connected;
	/**
	 * Repositories_Not_Connected pairs with a $uid key, and the task label after it stands alone.
	 */
	public static String ANetworkCmdOp_Repositories_Not_Connected$uid;
	public static String ANetworkCmdOp_taskOpeningRepositories;


	/**
	 * AuthenticationIsRequired has no group prefix.
	 */
	public static String AuthenticationIsRequired;

	/**
	 * Command-line error texts share the Cmd_Error_ prefix. No_Allowed_Commands and
	 * No_Allowed_Commands_One further down are two separate keys.
	 */
	public static String Cmd_Error_Incorrect_Parameter_Nr;
	public static String Cmd_Error_Incorrect_Parameter_Format;
	public static String Cmd_Error_Incorrect_Parameter_KeyNoValue;
	public static String Cmd_Error_Incorrect_Parameter_BadDirectory;
	public static String Cmd_Error_Incorrect_Parameter_BadPackage;
	public static String Cmd_Error_Incompatible_Command;
	public static String Cmd_Error_Unrecognized_Command_Line_argument;
	public static String Cmd_Error_Unmatching_parameter_value;
	public static String Cmd_Error_Command_Incorrect_Use;
	public static String Cmd_Error_Help_Command_Unavailable;

	public static String Cmd_Error_No_Required_Parents;
	public static String Cmd_Error_No_Allowed_Executables;
	public static String Cmd_Error_No_Allowed_Commands;
	public static String Cmd_Error_No_Allowed_Commands_One;

	/**
	 * Warnings and help fragments for command-line parsing, each a single key.
	 */
	public static String Cmd_Warning_use_help;
	public static String Cmd_Warning_Problem_In_Command_Line;
	public static String Cmd_CommandArgAllowedValues;
	public static String Cmd_CommandUseExamples;
	public static String Cmd_IncompatibleCommands;
	public static String Cmd_RequiredCommands;

	public static String Cmd_password_Header;
	/**
	 * The password, keyring and the two eclipse variants each declare Header, Param_Id,
	 * Param_Header and Examples, with no Descr key.
	 */
	public static String Cmd_password_Param_Id;
	public static String Cmd_password_Param_Header;
	public static String Cmd_password_Examples;

	public static String Cmd_keyring_Header;
	public static String Cmd_keyring_Param_Id;
	public static String Cmd_keyring_Param_Header;
	public static String Cmd_keyring_Examples;
	/**
	 * Agent_keyRingPathRelative sits among the keyring command fields but carries an Agent_ prefix
	 * of its own.
	 */
	public static String Agent_keyRingPathRelative;
	
	public static String Cmd_eclipse_password_Header;
	public static String Cmd_eclipse_password_Param_Id;
	public static String Cmd_eclipse_password_Param_Header;
	public static String Cmd_eclipse_password_Examples;

	public static String Cmd_eclipse_keyring_Header;
	public static String Cmd_eclipse_keyring_Param_Id;
	public static String Cmd_eclipse_keyring_Param_Header;
	public static String Cmd_eclipse_keyring_Examples;
	
	public static String Cmd_techPreviewTag;

	public static String CmdRepositoryUtils_PassportAdvantageName;

	/**
	 * Progress labels for opening repositories and searching packages come in plain and OrFix
	 * variants, each a separate key.
	 */
	public static String CmdRepositoryUtils_progressOpeningRepo;
	public static String CmdRepositoryUtils_progressOpeningServiceRepos;
	public static String CmdRepositoryUtils_progressSearchingLatestPackage;
	public static String CmdRepositoryUtils_progressSearchingLatestPackageOrFix;
	public static String CmdRepositoryUtils_progressSearchingPackage;
	public static String CmdRepositoryUtils_progressSearchingPackageOrFix;

	/**
	 * Two separate keys for data-location prompts, one with a GroupMode_ prefix and one with
	 * Enter_.
	 */
	public static String GroupMode_enterAReadableAndWritableApplicationDataLocation;
	public static String Enter_ApplicationDataLocation_Not_Writable;

	
	/**
	 * The platform-filter mismatch message pairs with a $uid key.
	 */
	public static String PlatformFilter_doesNotMatch;
	public static String PlatformFilter_doesNotMatch$uid;
	
	// ViewLogFilter
	public static String ViewLogFilter_Error;
	/**
	 * One label per severity that the log view filter distinguishes.
	 */
	public static String ViewLogFilter_Warning;
	public static String ViewLogFilter_Note;
	public static String ViewLogFilter_Information;
	// Error Dialog
	public static String ErrorDlg_MessageID;
	/**
	 * The error dialog has three field labels, MessageID, Explanation and UserAction, each a plain
	 * key.
	 */
	public static String ErrorDlg_Explanation;
	public static String ErrorDlg_UserAction;

    
    /**
     * The zero-length-file warning carries a $uid companion like the error families above.
     */
    public static String PreExistingZeroLengthFile_Overwritten_WARNING;
    public static String PreExistingZeroLengthFile_Overwritten_WARNING$uid;

    /**
     * Last field before the static block. Java runs static field initializers and static blocks in
     * textual order, so a new field belongs above the block and without an initializer: an
     * initializer placed after the block would run later and overwrite whatever the block
     * assigned.
     */
    public static String UidService_Error_Parsing_Uid_File;

	
	static {
		// initialize resource bundles
		Statuses.ST.initializeMessages(BUNDLE_NAME,   Messages.class);
	}

	/**
	 * The constructor is private and empty because the class holds only static fields; nothing in
	 * it needs an instance.
	 */
	private Messages() {
		
	}
}
