/*
 * Stands in for the nativeUtils library that com.ibm.cic.common.core.utils.NativeUtils loads (the file
 * named by NATIVE_UTILS_FILE_LOCATION, else nativeUtils on java.library.path). Only the native methods
 * that a Linux caller reaches are here, written with POSIX calls; the Windows-only ones (registry,
 * isWindows*, winSpecialFolder, rebootOs, win*Proc*) are not, so calling them still throws
 * UnsatisfiedLinkError.
 */
#include <errno.h>
#include <grp.h>
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

/* The name of group gid as a Java string, or null if it has none. */
static jstring groupName(JNIEnv *env, gid_t gid)
{
	struct group grp, *found = NULL;
	char buf[16384];
	if (getgrgid_r(gid, &grp, buf, sizeof buf, &found) != 0 || found == NULL)
		return NULL;
	return (*env)->NewStringUTF(env, found->gr_name);
}

/* true if the effective user is root */
JNIEXPORT jboolean JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_isAdministrator(JNIEnv *env, jclass cls)
{
	return geteuid() == 0 ? JNI_TRUE : JNI_FALSE;
}

/* linkName is made a symbolic link to linkTarget: 0, or the errno of the failure */
JNIEXPORT jint JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_createSymlink(JNIEnv *env, jclass cls,
		jstring linkTarget, jstring linkName)
{
	const char *target = (*env)->GetStringUTFChars(env, linkTarget, NULL);
	const char *name = (*env)->GetStringUTFChars(env, linkName, NULL);
	int rc = symlink(target, name) == 0 ? 0 : errno;
	(*env)->ReleaseStringUTFChars(env, linkTarget, target);
	(*env)->ReleaseStringUTFChars(env, linkName, name);
	return rc;
}

/* the target of a symbolic link; a path that is no link is returned as it is; null on other errors */
JNIEXPORT jstring JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_nativeGetLinkTarget(JNIEnv *env, jclass cls,
		jstring linkName)
{
	char buf[PATH_MAX];
	const char *name = (*env)->GetStringUTFChars(env, linkName, NULL);
	ssize_t len = readlink(name, buf, sizeof buf - 1);
	int notALink = len < 0 && errno == EINVAL;
	(*env)->ReleaseStringUTFChars(env, linkName, name);
	if (notALink)
		return linkName;
	if (len < 0)
		return NULL;
	buf[len] = '\0';
	return (*env)->NewStringUTF(env, buf);
}

/* LINK_TYPE_SYMBOLIC_LINK (1) for a symbolic link, else LINK_TYPE_NO_LINK (0) */
JNIEXPORT jint JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_nativeGetLinkType(JNIEnv *env, jclass cls,
		jstring linkName)
{
	struct stat st;
	const char *name = (*env)->GetStringUTFChars(env, linkName, NULL);
	int isLink = lstat(name, &st) == 0 && S_ISLNK(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, linkName, name);
	return isLink ? 1 : 0;
}

/* the bytes free to the user on the file system of fileName, or -1 on an error */
JNIEXPORT jlong JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_nativeGetFreeSpace(JNIEnv *env, jclass cls,
		jstring fileName)
{
	struct statvfs fs;
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	int rc = statvfs(name, &fs);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	return rc == 0 ? (jlong) fs.f_bavail * (jlong) fs.f_frsize : -1;
}

/* the umask of the process (read by setting it and setting it back) */
JNIEXPORT jint JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_getUmask(JNIEnv *env, jclass cls)
{
	mode_t mask = umask(0);
	umask(mask);
	return mask;
}

/* sets the umask of the process, returns the old one */
JNIEXPORT jint JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_setUmask(JNIEnv *env, jclass cls, jint mask)
{
	return umask((mode_t) mask);
}

/* the name of the effective group of the process, or null */
JNIEXPORT jstring JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_getEffectiveGroup(JNIEnv *env, jclass cls)
{
	return groupName(env, getegid());
}

/* the name of the group of fileName (of a link itself, not of its target), or null */
JNIEXPORT jstring JNICALL Java_com_ibm_cic_common_core_utils_NativeUtils_getFileGroup(JNIEnv *env, jclass cls,
		jstring fileName)
{
	struct stat st;
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	int rc = lstat(name, &st);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	return rc == 0 ? groupName(env, st.st_gid) : NULL;
}
