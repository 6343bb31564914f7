package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

/** F6: native services without the native library. */
public class NativeUtilsTest {

	@Test
	public void loadsWithoutTheNativeLibrary() {
		assumeTrue(System.getProperty("NATIVE_UTILS_FILE_LOCATION") == null);
		// the failed load is logged and the class still initializes
		assertFalse(NativeUtils.hasNatives());
		try {
			NativeUtils.getLockingProcesses("/tmp");
			fail();
		} catch (UnsatisfiedLinkError e) {
			// a native call without the library
		}
	}
}
