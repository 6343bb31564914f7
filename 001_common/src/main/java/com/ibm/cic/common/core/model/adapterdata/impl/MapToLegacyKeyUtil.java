package com.ibm.cic.common.core.model.adapterdata.impl;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class MapToLegacyKeyUtil {
	private static final String TEMP_LEGACY_ARTIFACT_PROTOCOL = "artifact:"; //$NON-NLS-1$
	
	public static class ColonArtifactKeyInfo {
		private String qualns;
		private String id;
		private String version;
		
		public String getIdentity() {
			return id;
		}
		public void setIdentity(String identity) {
			this.id = identity;
		}
		public String getQualns() {
			return qualns;
		}
		public void setQualns(String qualns) {
			this.qualns = qualns;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		
		@Override
		public String toString() {
			// Produces "artifact:/qualns/id/version". A part that is unset prints as "null".
			String k = new StringBuilder("artifact:/").append(qualns).append('/').append(id).append('/').append(version).toString(); //$NON-NLS-1$
			return k;
		}
	}
	
	/**
	 * Method to parse the current format of artifact keys. This method will be used when artifactkey is represented as legacy String.
	 * 
	 * @param key
	 * @return ColonArtifactKeyInfo, or null if the key is not a colon artifact key.
	 */
	public static ColonArtifactKeyInfo parseForColonArtifactKey(String key){
		ColonArtifactKeyInfo info;
		if (key != null && key.startsWith(TEMP_LEGACY_ARTIFACT_PROTOCOL)) {
			info = new ColonArtifactKeyInfo();
			// Skips the prefix plus one more character. For example, "artifact:/ns/x/1.0" leaves
			// "ns/x/1.0".
			String s = key.substring(TEMP_LEGACY_ARTIFACT_PROTOCOL.length() + 1);
			int start = 0;
			int end = s.indexOf("/"); //$NON-NLS-1$
			String[] a = new String[3];
			int i = 0;
			// Takes up to three slash-terminated parts. The loop stops early at an empty part,
			// because end is then not greater than the start of the string.
			while (i < 3 && end > 0) {
				a[i] = s.substring(start, end);
				start = end + 1;
				end = s.indexOf("/", start); //$NON-NLS-1$
				i++;
			}
			// Text after the last slash fills the next slot, if one is left. For "ns/x/1.0" this
			// gives a = {"ns", "x", "1.0"}.
			if (i < 3 && start < s.length()) {
				a[i] = s.substring(start);
			}
			// Parts not present in the key stay null.
			info.setQualns(a[0]);
			info.setIdentity(a[1]);
			info.setVersion(a[2]);
		} else {
			info = null;
		}
		return info;
	}
	
	/**
	 * Convert Artifact key (POJO) to a string. This
	 * method creates the current format of artifact keys. 
	 * 
	 * @param key
	 * @return the key string
	 */
	public static String createKeyString(ColonArtifactKeyInfo key){
		return key.toString();
	}
	
	/**
	 * Parse a non-colon artifact key into a path. Answers an empty path for
	 * null and null for a colon artifact key.
	 * @param key
	 * @return the path, or null
	 */
	public static IPath parseForNonColonArtifactKey(String key){
		if (key == null) {
			return Path.EMPTY;
		}
		// Any key with the "artifact:" prefix is a colon key and gives null.
		if (!key.startsWith(TEMP_LEGACY_ARTIFACT_PROTOCOL)) {
			return new Path(key);
		}
		return null;
	}
}
