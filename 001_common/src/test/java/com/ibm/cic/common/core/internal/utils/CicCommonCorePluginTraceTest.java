/*
 * Turns on debug options through the platform's DebugOptions service, captures System.out, and
 * checks which trace calls print. Only METHODS_ENTERING is set, so entering traces print with the
 * calling method and argument while exiting traces do not. Date traces get an hh:mm:ss.SSS time
 * prefix, and a trace whose option was never set prints nothing.
 */
package com.ibm.cic.common.core.internal.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.tests.Host;

/** Plug-in tracing switched on by the debug options of the running platform. */
@RunWith(Host.class)
public class CicCommonCorePluginTraceTest {

	@Test
	public void tracesWhatTheDebugOptionsTurnOn() throws Exception {
		BundleContext context = Host.context();
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		options.setDebugEnabled(true);
		options.setOption(CicCommonCoreDebugOptions.DEBUG, "true");
		options.setOption(CicCommonCoreDebugOptions.METHODS_ENTERING, "true");
		options.setOption(CicCommonCoreDebugOptions.DEBUG_PROGRESS_DOWNLOAD, "true");
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		try {
			// The autoflushing PrintStream makes each println reach the buffer at once.
			System.setOut(new PrintStream(console, true));
			CicCommonCorePluginTrace trace = new CicCommonCorePluginTrace(ComIbmCicCommonCorePlugin.getDefault());
			trace.entering("x");
			trace.exiting("y");
			// The {0} placeholder is filled with the argument 1, giving "step 1" after the time
			// prefix.
			new CicCommonCoreDateTrace(ComIbmCicCommonCorePlugin.getDefault(), null, CicCommonCoreDebugOptions.DEBUG_PROGRESS_DOWNLOAD).println("step {0}", 1);
			new CicCommonCoreTrace(null, CicCommonCoreDebugOptions.DEBUG_SUSPEND_RESUME).println("quiet");
		} finally {
			System.setOut(out);
			options.setDebugEnabled(false);
		}
		String text = console.toString();
		// The printed name is the calling test method, which is never passed to entering.
		assertTrue(text, text.contains("ENTERING tracesWhatTheDebugOptionsTurnOn(x)"));
		assertFalse(text.contains("EXITING"));
		assertTrue(text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3}:step 1.*"));
		assertFalse(text.contains("quiet"));
	}
}
