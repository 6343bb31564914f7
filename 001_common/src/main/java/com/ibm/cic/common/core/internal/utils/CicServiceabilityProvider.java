/*
 * Builds serviceability lookups from a messages class. Each public static non-final String field
 * is either a message or, with a $uid, $explanation or $useraction suffix, extra data attached to
 * the message named by its prefix. The three maps are keyed by identity, so getUid and the other
 * getters find an entry only when passed the very String instance read from the field, not an
 * equal copy. Lookups return null until initializeMessages has run for the class holding the
 * message.
 */
package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class CicServiceabilityProvider implements IServiceabilityProvider {
	private static Logger log = null; //loaded lazily
	private static Logger getLogger() {
		if(log == null)
			log = Logger.getLogger();
		return log;
	}

	private enum Suffix {
		UID("$uid"),
		EXPLANATION("$explanation"),
		USER_ACTION("$useraction");
		
		/**
		 * Suffixes are tried in declaration order and matched at the end of the key, e.g.
		 * "MSG_1$uid" gives UID, and getPrefix then strips it to "MSG_1"; a key with no suffix
		 * gives null.
		 */
		static Suffix get(String key) {
			for (Suffix suffix : values()) {
				if(key.endsWith(suffix.suffix))
					return suffix;
			}
			return null;
		}

		private final String suffix;
		Suffix(String suffix) { this.suffix = suffix; }
		
		String getPrefix(String key) {
			return key.substring(0, key.length() - suffix.length());
		}
	}

	private final Map<String,String> msgToUid = new IdentityHashMap<String,String>();
	private final Map<String,String> msgToExplanation = new IdentityHashMap<String,String>();
	private final Map<String,String> msgToUserAction = new IdentityHashMap<String,String>();

	public String getUid(String msg) {
		return msgToUid.get(msg);
	}

	public String getExplanation(String msg) {
		return msgToExplanation.get(msg);
	}

	public String getUserAction(String msg) {
		return msgToUserAction.get(msg);
	}

	public void initializeMessages(Class messagesClass) {
		/**
		A message "XYZ" must be declared before its keys "XYZ$uid", "XYZ$explanation"
		or "XYZ$useraction"; a suffixed key seen before its message is reported as an error.
		*/ 

		Field[] fieldArray = messagesClass.getDeclaredFields();
		// Maps plain field names to their message values, so a later suffixed field can find its
		// message by prefix.
		Map<String,String> keyToMsg = new HashMap<String,String>(fieldArray.length);
		for (Field field : fieldArray) {
			int mods;
			if(Modifier.isPublic((mods = field.getModifiers())) && Modifier.isStatic(mods) && !Modifier.isFinal(mods)
					&& field.getType() == String.class) {
				String key;
				String value;
				try {
					key = field.getName();
					value = (String) field.get(null); /* static */
				} catch (IllegalAccessException e) {
					throw new AssertionError(e); //can't happen
				}
				final Suffix suffix = Suffix.get(key);
				if(suffix == null)
					keyToMsg.put(key, value);
				else {
					String msg = keyToMsg.get(suffix.getPrefix(key));
					if(msg == null) {
						getLogger().errorNoUid("Message for {0} not yet seen in {1}", key, messagesClass);
					}
					else {
						switch (suffix) {
						case UID: 
							// trim also drops leading blanks, so " ABC " is stored as "ABC".
							msgToUid.put(msg, value.trim()); //trailing blanks are ignored
							break;
						case EXPLANATION:
							msgToExplanation.put(msg, value);
							break;
						case USER_ACTION:
							msgToUserAction.put(msg, value);
							break;
						}
					}
				}
			}
		}
	}
}
