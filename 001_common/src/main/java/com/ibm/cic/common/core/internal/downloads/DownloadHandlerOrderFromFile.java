/*
 * Keeps an order of download handler names, read one per line from a file, and rereads the file
 * only when its modification time differs from the one last recorded. Callers can poll hasChanged
 * and then call getDownloadHandlerOrder. When the file is absent, the default order from the
 * transfer manager is returned instead.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.downloads.TransferManager;
import com.ibm.cic.common.logging.ExceptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadHandlerOrderFromFile {
		private File file;
		/**
		 * -1 means no file timestamp is recorded, either because nothing was read yet or because
		 * the file was missing at the last lookup.
		 */
		private long lastModified = -1;
		private ArrayList listOrder;
		
		public DownloadHandlerOrderFromFile (File file) {
			this.file = file;
		}
		
		public boolean hasChanged() {
			boolean ret = false;
			if (lastModified == -1) {
				ret = file.exists();
			} else if (file.exists()) {
				long modified = file.lastModified(); 
				ret = modified != lastModified;
			} else {
				ret = true;
			}
			return ret;
		}
		
		public ArrayList getDownloadHandlerOrder() {
			if (!file.exists()) {
				//use user default	
				listOrder = TransferManager.INSTANCE.getChooseDownloadHandler().getDefaultOrderList();
				lastModified = -1;
			} else {
				//if changed then reread
				if (file.lastModified() != lastModified) {
					try {
						listOrder = readFile(file);
					} catch (IOException e) {
						e.printStackTrace();
						ComIbmCicCommonCorePlugin.log(e.toString());
					}
					// The timestamp is recorded even after a read failure, so the file is not
					// retried until its timestamp changes. If no list was ever loaded, the next
					// call falls to the default branch below.
					lastModified = file.lastModified();
				}
				else if (null==listOrder) {
					listOrder = TransferManager.INSTANCE.getChooseDownloadHandler().getDefaultOrderList();
				}
			}
			return listOrder;
		}
		
		private static ArrayList readFile(File f) throws IOException {
	        BufferedReader br = new BufferedReader(new FileReader(f));
	        try {
		        // Every line becomes one entry in file order, empty lines included; close errors
		        // are logged and swallowed so they cannot replace the result.
		        ArrayList list = new ArrayList(20);
		        String line = null;
		        while ((line = br.readLine()) != null) {
					list.add(line);
				}
				return list;
			} finally {
				try {
					br.close();
				} catch (Throwable t) {
					ExceptionUtil.debugLogToReview(t);
				}
			}
		}

}
