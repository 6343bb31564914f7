/*
 * Installs a bundle contributing a parser for adapter id "test", then parses an IU carrying that
 * adapter id. The adapter data must be the contributed parser's Data and must hold both top-level
 * elements. The sizeInfo element must still yield one install size.
 */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.FileLocator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.tests.Host;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: the adapter data of an IU goes to the parser contributed for its adapter id; the
 * common elements stay with the metadata parser.
 */
@RunWith(Host.class)
public class ParserHostTest {

	@Test
	public void adapterDataGoesToContributedParser() throws Exception {
		// toFileURL gives a file path on disk, and the directory holding plugin.xml is installed
		// as the bundle.
		Host.install(new File(FileLocator.toFileURL(ParserHostTest.class.getResource("adapter/plugin.xml")).getPath()).getParentFile()); //$NON-NLS-1$
		String xml = "<?metadata version='0.0.4'?><iu id='i' version='1.0.0' adapterId='test'><adapterData>" //$NON-NLS-1$
				+ "<sizeInfo installSize='7'/><copy from='a'><file/></copy></adapterData></iu>"; //$NON-NLS-1$
		Parser parser = new Parser();
		IInstallableUnit iu = (IInstallableUnit) parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), "i.iu"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		assertTrue(iu.getAdapterData() instanceof ContributedAdapterDataParser.Data);
		// sizeInfo and copy are the two top-level elements; the nested file element only raises
		// the contributed parser's depth.
		assertEquals(2, iu.getAdapterData().getChildCount());
		assertEquals("copy", iu.getAdapterData().getChild(1).getElementName()); //$NON-NLS-1$
		// One install size is found even though the contributed parser never reads attributes.
		assertEquals(1, iu.getAdapterData().getInstallSizes().size());
	}
}
