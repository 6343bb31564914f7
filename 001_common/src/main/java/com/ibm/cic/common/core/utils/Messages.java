/*
 * Holds localized message texts as public static String fields of an NLS subclass. The static
 * initializer runs once, when the class is first initialized, and passes the bundle base name and
 * this class to Statuses.ST.initializeMessages before any field can be read. In the NLS scheme
 * this class extends, each public static String field is filled from the bundle entry whose key
 * equals the field name. Many names come in pairs: one plain and one with the same name ending in
 * $uid.
 */
package com.ibm.cic.common.core.utils;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * Given in NLS's dotted base-name form. The $NON-NLS-1$ marker tells Eclipse's string
	 * externalization tooling to leave this literal untranslated.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.utils.messages";//$NON-NLS-1$

	static {
		// Any static reference to a field below triggers this block first, so every field is
		// assigned before any caller can read it. The fields must stay non-final so they can be
		// assigned at that point.
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Field names act as lookup keys. Renaming a field without renaming its bundle key, or the
	 * other way round, leaves the field without its intended text. Because the fields are public
	 * and non-final, any code can overwrite one at run time, and every later reader sees the new
	 * text.
	 */
	public static String XMLParser_no_sax_parser;

	public static String XMLParser_unexpected_character_data;

	public static String XMLParser_unexpected_element;

	public static String XMLParser_unexpected_element2;

	public static String XMLParser_unexpected_attribute;

	public static String XMLParser_missing_required_attribute;
	
	public static String XMLParser_illegal_value_for_attribute;

	public static String XMLParser_error_at_line;

	public static String XMLParser_error_at_line_column;

	public static String XMLParser_error_at_name_line;

	public static String XMLParser_error_at_name_line_column;

	public static String XMLParser_element_not_allowed;

	public static String XMLParser_Invalid_Boolean;

	public static String XMLParser_Invalid_Version;
	
	public static String FileUtil_destination_directory_does_not_exist;
	
	public static String FileUtil_destination_directory_cant_write;
	
	public static String FileUtil_renameTo_failed;

	public static String FileUtil_retryFailed;
	
	public static String FileUtil_failed_to_delete;

	/**
	 * $ is an ordinary Java identifier character, so this is a separate key from
	 * FileUtil_failed_to_delete and must appear in the bundle spelled with the $.
	 */
	public static String FileUtil_failed_to_delete$uid;
	
	public static String FileUtil_failed_to_delete_directory;
		
	public static String FileUtil_failedPersistentlyAfterCountRetries;
	
	public static String FileUtil_failedRetryingForCountSeconds;
	
	public static String FileUtil_ZipError;
	
	public static String FileUtil_File_Not_Found;
	
	public static String FileUtil_File_Is_A_Directory;

	public static String FileUtil_Directory_Not_Found;
	
	public static String FileUtil_noProgressCopyingAfterTimeout;
	
	public static String FileUtil_Not_A_Directory;

	public static String FileUtil_Path_Not_Absolute;
	
	public static String FileUtil_succeededAfterCountRetries;
	
	public static String FileUtil_Failed_To_Create_Directory;
	
	public static String Util_Invalid_Zip_File_Format;
	
	public static String Util_Invalid_Zip_File_Format$uid;
	
	public static String Util_Error_Unzipping;
	
	public static String FileName_IllegalCharacterWin32;

	public static String FileName_IllegalCharacterLinux;
	
	public static String FileName_InvalidUncPath;
	
	public static String FileName_InvalidLocalPath;

	public static String FileName_IllegalNameWin32;

	public static String FileName_WhitespacesEntered;

	public static String FileName_DotDotInvalid;
	
	public static String FileName_ZeroPathLength;
	
	public static String FileName_MaxPathLength;
	
	public static String FileName_RelativePath;

	public static String SharedFileLock_could_not_acquire_lock;

	public static String SharedFileLock_could_not_acquire_lock$uid;

	public static String CreateSymLink_NotSupportedOnWindows;

	public static String CreateSymLink_NotSupportedOnWindows$uid;
	
	public static String Reboot_NotSupportedOnThisOS;
	
	public static String GetUmask_NotSupportedOnWindows;
	
	public static String GetUmask_NotSupportedOnWindows$uid;
	
	public static String SetUmask_NotSupportedOnWindows;
	
	public static String SetUmask_NotSupportedOnWindows$uid;
	
	public static String GroupMode_SettingUmask;
	
	public static String GroupMode_SettingUmask$uid;

	public static String UpdateUmaskBadValue;
	
	public static String UpdateUmaskBadValue$uid;
	
	public static String UpdateUmask;
	
	public static String UpdateUmask$uid;
	
	public static String BackupDirectory_failed_to_create_new_backup_dir;
	
	public static String BackupDirectory_task_backing_up;
	
	public static String BackupDirectory_failed_directory_backup;
	
	public static String BackupDirectory_internal_error_for_file;
	
	public static String BackupDirectory_failed_file_backup;
	
	public static String BackupDirectory_backed_up_directory;
	
	public static String BackupDirectory_backed_up_file;

	public static String Chmod_NotSupportedOnWindows;

	public static String Chmod_NotFound;

	public static String Chmod_Msg;

	public static String Chmod_IllegalArguments;

	public static String Chmod_RequiresAbsolutePaths;

	public static String Chmod_Error;

	public static String Chmod_Execute_Msg;

	public static String Chmod_File_Doesnt_Exist;

	public static String Chmod_Native_Call;
	
	public static String NIO_Chmod_Unknown_Permission;
	
	public static String NIO_Chmod_Mod_And_Operation_Cant_Exist;
	
	public static String NIO_Chmod_Invalid_Parameter;

	public static String NIO_Chmod_No_Support_Operation;

	public static String DeviceSystemUtil_insufficientDiskSpaceOn;
	
	public static String DeviceSystemUtil_insufficientDiskSpaceOn$uid;
	
	public static String DeviceSystemUtil_lowDiskSpaceBeyondRequestedError;
	
	public static String DeviceSystemUtil_lowDiskSpaceBeyondRequestedError$uid;
	
	public static String DeviceSystemUtil_lowDiskSpaceBeyondRequestedWarning;
	
	public static String DeviceSystemUtil_lowDiskSpaceBeyondRequestedWarning$uid;
	
	public static String DeviceSystemUtil_lowDiskSpaceBeyondRequestedInfo;
	
	public static String DeviceSystemUtil_lowDiskSpaceBeyondRequestedInfo$uid;
	
	public static String DeviceSystemUtil_lowDiskSpaceOnError;
	
	public static String DeviceSystemUtil_lowDiskSpaceOnError$uid;
	
	public static String DeviceSystemUtil_lowDiskSpaceOnInfo;
	
	public static String DeviceSystemUtil_lowDiskSpaceOnInfo$uid;

	public static String DeviceSystemUtil_lowDiskSpaceOnWarning;

	public static String DeviceSystemUtil_lowDiskSpaceOnWarning$uid;

	public static String UnsupportedOperationException_defaultMessage;
	
	public static String Operation_Canceled_By_User;
	
	public static String Override_Disk_Space;
	
	public static String Override_Disk_Space$uid;
	
	public static String Invalid_Override_Disk_Space;
	
	public static String Invalid_Override_Disk_Space$uid;
	
	public static String ParserUtil_emptyNotValid;
	
	public static String ParserUtil_invalidCharAtPos;
	
	public static String PlatformUtils_outputStreamCloseException;
	
	public static String exec_error;
	
	public static String JettyDataKeeper_UnableToRestorePasswordAfterRestart;

	public static String JettyDataKeeper_UnableToSavePasswordForRestart;

	public static String UserOptions_Non_Default_System_Properties;
	
	public static String UserOptions_Non_Default_System_Properties$uid;
	
	/**
	 * The extra spaces before the name have no effect; the key is just the field name.
	 */
	public static String  MultipleWarnings;
	
	public static String  MultipleErrors;
	
	public static String  MultipleInformations;
	
	public static String  EclipseUtil_shutdownProblem;
	
	public static String  EclipseUtil_bundleNotFound;

	public static String extattr_attributes_not_found;

	public static String extattr_usage_error;

	public static String extattr_usage;

	public static String extattr_command_not_found;

	public static String IStatusCodes_digests_validated;

	public static String IStatusCodes_expected_vs_downloaded_validated;

	public static String IStatusCodes_locator_vs_downloaded_validated;
	
}
