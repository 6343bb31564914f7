package com.ibm.cic.common.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.internal.downloads.DownloadHandlerOrderFromFile;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: the transfer manager picks the handler of a protocol from the
 * <code>downloadHandlers</code> contributions: the first class of the order list that is
 * contributed, else a non-default handler before a default one; the order list can come from a
 * handler order file.
 */
@RunWith(Host.class)
public class TransferManagerTest {

	/** A handler that downloads nothing. */
	public static class First extends DownloadHandler {
		public ProxySupport getProxySupport() {
			return new ProxySupport();
		}

		public IContentInfo download(IDownloadContext ctxt, String urlString, String destination, long expectedSize,
				ITransferMonitor transferMonitor, long[] outBytesRead) throws IOException {
			return ContentInfo.EMPTY_CONTENT_INFO;
		}

		public boolean exists(IDownloadContext ctxt, String urlString) {
			return false;
		}

		public DownloadProperties queryProperties(IDownloadContext ctxt, String urlString) {
			return new DownloadProperties();
		}
	}

	/** Another handler that downloads nothing. */
	public static class Second extends First {
	}

	@Test
	public void picksHandlerFromContributionsAndOrder() throws Exception {
		String first = Host.PLUGIN_ID + '/' + First.class.getName();
		String second = Host.PLUGIN_ID + '/' + Second.class.getName();
		HandlerContributions.contribute(new String[][] { { "cictest", first, "true" }, { "cictest", second, "false" } }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TransferManager tm = TransferManager.INSTANCE;
		try {
			assertTrue(tm.getHandler("cictest") instanceof Second); //$NON-NLS-1$

			File orderFile = File.createTempFile("order", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
			orderFile.delete();
			DownloadHandlerOrderFromFile order = new DownloadHandlerOrderFromFile(orderFile);
			assertEquals(tm.getChooseDownloadHandler().getDefaultOrderList(), order.getDownloadHandlerOrder());
			FileWriter w = new FileWriter(orderFile);
			w.write(first + '\n');
			w.close();
			assertTrue(order.hasChanged());
			tm.setOrderList(order.getDownloadHandlerOrder());
			assertTrue(tm.getHandler("cictest") instanceof First); //$NON-NLS-1$

			// a handler contributed after a lookup found none is heard of through the registry listener
			assertNull(tm.getHandler("cictestlate")); //$NON-NLS-1$
			HandlerContributions.install(new String[][] { { "cictestlate", first, "true" } }); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < 200 && tm.getHandler("cictestlate") == null; i++) //$NON-NLS-1$
				Thread.sleep(50);
			assertTrue(tm.getHandler("cictestlate") instanceof First); //$NON-NLS-1$

			assertNull(tm.getHandler("nohandler")); //$NON-NLS-1$
			try {
				tm.getHandlerNotNull("nohandler"); //$NON-NLS-1$
				fail();
			} catch (CoreException e) {
				assertEquals(103, e.getStatus().getCode());
			}
		} finally {
			tm.setOrderList(tm.getChooseDownloadHandler().getDefaultOrderList());
		}
	}
}
