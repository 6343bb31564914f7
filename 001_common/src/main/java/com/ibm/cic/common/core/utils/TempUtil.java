/*
 * Creates temporary directories and files and decides when directories may be removed again. Every
 * directory a CreateDirHelper touches is counted in one shared FolderTracker, and a release
 * deletes a folder only when its count reaches zero and it was made by mkdir here; a folder that
 * already existed is only marked as used. UniqueTempDir and the File objects returned for the Java
 * temp dir pair a helper with its cleanup: create or ensureCreated first, then cleanEmptyDirs or
 * delete. Backup names and unique directory names come from a date stamp, a settable uniqueifier,
 * the current time and the user name.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.internal.utils.RefCount;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Utilities for temp dirs and temp files
 * 
 * The temp dirs will only be deleted, if they were freshly created, and the
 * matching clean method is explicitly called. This allows the user of this functionality to
 * specify the behavior without the utility assuming the behavior.
 * 
 */
public class TempUtil {
    public static final String JAVA_IO_TMPDIR = "java.io.tmpdir"; //$NON-NLS-1$

    private static final FolderTracker folderTracker = new FolderTracker();
    // Set after the tracker: getting the first logger starts logging, which uses the java temp dir
    // here while log is still null.
    private static final Logger log = Logger.getLogger(TempUtil.class);
    
    
    /**
     * Forgets every count and created mark, so folders created before the reset are unknown to
     * releaseFolder, which then returns true without deleting them.
     */
    @Deprecated
    public static void resetFolderTracker() {
    	folderTracker.reset();
    }
    
    /**
     * Counts uses per directory and remembers which directories were made by mkdir through a
     * helper; all methods synchronize on the one shared instance.
     */
    static private class FolderTracker {
    	/**
    	 * Keyed by File, which compares by path, so helpers build paths from a canonical base to
    	 * keep keys consistent.
    	 */
    	private Map<File, RefCount> usingDirs = new LinkedHashMap<File, RefCount>(); 
        private Set<File> createdDirs = new LinkedHashSet<File>();
    	
    	/**
    	 * The first use creates the RefCount, later uses increment it; a folder once marked
    	 * created stays marked even if later uses pass false.
    	 */
    	synchronized void useFolder(File dir, boolean created) {
    		assert dir.isDirectory();
        	RefCount rc = usingDirs.get(dir);
        	if(rc==null){
        		rc = new RefCount(dir);
        		usingDirs.put(dir, rc);
        	}else{
        		rc.incrRefCount();
        	}
        	if(created){
        		createdDirs.add(dir);
            	if(log!=null)log.debug("created {0}", rc); //$NON-NLS-1$
        	}else if(log!=null){
	        	log.debug("using {0}", rc); //$NON-NLS-1$	
        	}
    	}
    	
    	@Deprecated
    	synchronized void reset(){
    		usingDirs = new LinkedHashMap<File, RefCount>();
   			createdDirs = new LinkedHashSet<File>();
    	}

    	/**
    	 * releaseCallCount is how often the calling helper already released: on its first release
    	 * the count is decremented and the folder deleted at zero; on later ones the count is left
    	 * alone and deletion is only retried at zero, so repeated cleanups never count down twice.
    	 */
    	synchronized boolean releaseFolder(final File dir, final int releaseCallCount) throws IOException {
    		// Missing or non-directory paths are only logged; count handling continues.
    		if(!dir.exists()){
               	log.debug("Dir {0} does not exists when released", dir); //$NON-NLS-1$
    		}else if( ! dir.isDirectory()){
               	log.debug("{0} is not a directory when released", dir); //$NON-NLS-1$    			
    		}
    		boolean success = true;
        	RefCount rc = usingDirs.get(dir); 
        	if(rc==null){
               	log.debug("Released folder {0} not known", dir); //$NON-NLS-1$     			
        		return true; 
        	} else if ( releaseCallCount > 0 ) {
        		// nothing for now other than try deleting it
        		success = true;
        		if(rc.isZeroRefCount()){
        			success = deleteFolderForgetRefCount(dir, rc);
        		}
        	}else{
            	rc.decrRefCount();
            	if(rc.isZeroRefCount()){
            		success = deleteFolderForgetRefCount(dir, rc);
            	}else{
                	log.debug("Descreased ref count: {0}", rc);  //$NON-NLS-1$
                	success = true;
            	}
        	}
        	return success;
        }

		/**
		 * deleteFolder must run first: it drops a folder from createdDirs only once it is gone, so
		 * a created folder that survived keeps its zero count and a later release can retry.
		 */
		private boolean deleteFolderForgetRefCount(final File dir, final RefCount rc) throws IOException {
			boolean success = deleteFolder(dir, rc);
			if(! createdDirs.contains(dir)){
				RefCount rcRemoved = usingDirs.remove(dir);
		    	log.debug("Removed ref count: {0} ", rcRemoved); //$NON-NLS-1$
			}
			return success;
		}
    	
		/**
		 * Delete the folder if it was created here
		 * @param dir
		 * @param rc
		 * @return false if the folder was created here but still exists afterwards
		 * @throws IOException
		 */
		private boolean deleteFolder(final File dir, RefCount rc) throws IOException {
			// Success is judged by whether the folder still exists afterwards; folders not created
			// here count as success without being touched.
			boolean createdHere = createdDirs.contains(dir);
			boolean success = true;
			if(createdHere){
				log.debug("Removing {0}", rc); //$NON-NLS-1$
				FileUtil.deleteEmptyDirs(dir);
				if(!dir.exists()){
					createdDirs.remove(dir);
				}else{
					log.debug("Remember as created here: {0} does still exists after attempt to deleteEmptyDirs()", rc); //$NON-NLS-1$
					success = false;
				}
			}else{
				log.debug("Not created here: leaving {0} alone", rc); //$NON-NLS-1$
				success = true;
			}
			return success;
		}	    
    }

    /**
     * A base dir with another relative path, creating the dirs as needed
     */
    private static class CreateDirHelper {
        private final File base;
        private final File dir;
        
        /**
         * Passed to releaseFolder so only the first cleanEmptyDirs gives back this helper's uses.
         */
        private int releaseCalledCount = 0; 
        
        CreateDirHelper(File base) {
            this(base, ""); //$NON-NLS-1$
        }
        /** Create a CreateDirHelper.
         * 
         * @param base which must exists, and relative to which are all directories that have an associate
         * ref count
         * @param path the relative path from base that must be created, if needed
         */
        CreateDirHelper(File base, String path) {
            // Canonical form makes the equals(base) checks match the parents reached from dir.
            this.base = FileUtil.getCanonicalFile(base);
            this.dir = path.isEmpty() ? this.base : new File(this.base, path);
            mkdirs(dir);
        }
        /**
         * Registers one use for the target and each folder up to base. Example: base /tmp exists,
         * target /tmp/a/b: mkdir of /tmp/a/b fails, recursion creates /tmp/a, marks it created and
         * /tmp used, then /tmp/a/b is created and marked, so each of the three gets one use.
         */
        private boolean mkdirs(File d){
        	if(d.exists()){
        		folderTracker.useFolder(d, false);
            	markUsageContainers(d);
        		return true;
        	}
        	boolean created = d.mkdir();
        	if(created){
        		folderTracker.useFolder(d, created);
            	markUsageContainers(d);
        		return true;
        	}
        	File p = d.getParentFile();
        	if(p==null){
        		return false;
        	}
        	mkdirs(p);
        	// The recursive result is ignored, so the parent is checked directly before retrying
        	// d.
        	if(p.exists()){
        		created = d.mkdir();
        		if(created)folderTracker.useFolder(d, created);
        		return created;
        	}else{
        		return false;
        	}
        }

		/**
		 * Adds a use for each parent up to and including base; stops at the file-system root when
		 * d is not under base.
		 */
		private void markUsageContainers(File d) {
			File f = d;
			while(! f.equals(base)){
        		f = f.getParentFile();
        		if(f==null)break;
        		folderTracker.useFolder(f, false);
        	}

		}
        /**
         * Releases the target, then each parent, then base once; &= keeps any failure while still
         * releasing every folder, and the counter rises afterwards so only the first call
         * decrements.
         */
        boolean cleanEmptyDirs() throws IOException {
        	File f = dir;
        	boolean success = true;
        	while(f!=null && ! f.equals(base)){
        		success &= folderTracker.releaseFolder(f, releaseCalledCount);
        		f = f.getParentFile();
        	}
        	success &= folderTracker.releaseFolder(base, releaseCalledCount);
        	releaseCalledCount++;
        	return success;
        }
        @Override
        public String toString() {
            return dir.toString();
        }
    }

    
    /**
     * Nothing is made on disk until create or ensureCreated; cleanEmptyDirs then gives back the
     * uses.
     */
    public static class UniqueTempDir {
        private final File baseDir;
        private final String path;
        
        private final File uniqueTempDir;
        
        /**
         * Set by create and cleared only after a fully successful cleanEmptyDirs.
         */
        private CreateDirHelper ccd;

        protected UniqueTempDir(File baseDir, String path) {
            this.baseDir = baseDir;
            this.path = path;
            uniqueTempDir = new File(baseDir, path);
            ccd = null;
        }
        
        public File getBaseDir() {
			return baseDir;
		}
        
        public String getPath() {
			return path;
		}
        
        public File getUniqueTempDir() {
            return uniqueTempDir;
        }
        /**
         * Each call builds a new helper and adds another round of uses; ensureCreated avoids that.
         * If the folder is not an existing writable directory, the new uses are released before
         * the status is thrown.
         */
        public void create() throws CoreException{
        	ccd = new CreateDirHelper(baseDir, path);
            IStatus status = FileUtil.checkDirectoryExistsAndWritable(uniqueTempDir);
            if (!status.isOK() ){
            	try {
					ccd.cleanEmptyDirs();
				} catch (IOException e) {
					// log, but didn't work either, rethrow the status
					log.error(e);
				}
            	throw new CoreException(status);
            }          
        }
        public void ensureCreated() throws CoreException{
        	if(ccd!=null)return; // already created
        	create();
        }
        /**
         * If some folder survived, the helper is kept so a later call retries deletion without
         * decrementing again.
         */
        public void cleanEmptyDirs() throws IOException{
        	if(ccd==null)return; // nothing created
        	if(ccd.cleanEmptyDirs()){ // all folders could be deleted
        		ccd = null;
        	}
        }
        public void cleanEmptyDirsLogIOE() {
        	try {
    			cleanEmptyDirs();
    		} catch (IOException e) {
    			ExceptionUtil.log.warning(e);
    		}
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("baseDir="); //$NON-NLS-1$
            sb.append(baseDir.toString());
            sb.append(" path="); //$NON-NLS-1$
            sb.append(path);
            sb.append(" created="); //$NON-NLS-1$
            sb.append(ccd==null);
            return sb.toString();
        }
    }
    
    
    /**
     * Helper base and target are the same folder, so exactly one use is counted on java.io.tmpdir.
     */
    private static class JavaTempDir {
        private final File tmpDir;
        private final CreateDirHelper ccd;

        JavaTempDir() throws CoreException {
            tmpDir =  new File(System.getProperty(JAVA_IO_TMPDIR));
            ccd = new CreateDirHelper(tmpDir);
            IStatus status = FileUtil.checkDirectoryExistsAndWritable(tmpDir);
            if (!status.isOK() ){
            	try {
					ccd.cleanEmptyDirs();
				} catch (IOException e) {
					// log, but didn't work either, rethrow the status
					log.error(e);
				}
            	throw new CoreException(status);
            }
        }
        
        File getTmpDir(){
            return tmpDir;
        }
        void cleanEmptyDirs() throws IOException{
        	ccd.cleanEmptyDirs();
        }
        
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("tmpDir="); //$NON-NLS-1$
            sb.append(tmpDir.toString());
            sb.append(" created="); //$NON-NLS-1$
            sb.append(ccd==null);
            return sb.toString();
        }
    }
    

    
    /**
     * Each call counts one more use of the temp dir; the returned File's delete runs File.delete,
     * then releases that use and returns File.delete's result. Without delete the use stays
     * counted.
     */
    public static File getJavaTempDir() throws CoreException {
        final JavaTempDir jtd = new JavaTempDir();
        return new File(jtd.getTmpDir().toString()){
			@Override
			public boolean delete(){
				boolean deleted = super.delete();
				try {
					jtd.cleanEmptyDirs();
				} catch (IOException e) {
					log.debug(e);
				}
				return deleted;
			}
		};
    }
    

    
    /**
     * Deleting the returned File removes the file and then gives back the temp-dir use taken by
     * JavaTempDir.
     */
    public static File createTempFile(
            String prefix,
            String simpleName) 
            throws IOException, CoreException{
    	
    	final JavaTempDir jtmpDir = new JavaTempDir();
        File file = doCreateTempFile(prefix, simpleName, jtmpDir.getTmpDir());
    	
        return new File(file.toString()){
			@Override
			public boolean delete(){
				boolean rc = super.delete();
				try {
					jtmpDir.cleanEmptyDirs();
				} catch (IOException e) {
					log.debug(e);
				}
				return rc;
			}
		};
    }

	/**
	 * Example: prefix p and simpleName log.txt give prefix plog.txt and suffix .txt, so the name
	 * is plog.txt, random characters, then .txt; with no extension the suffix is null and
	 * File.createTempFile uses .tmp.
	 */
	private static File doCreateTempFile(String prefix, String simpleName,
			File tmpDir) throws IOException {
		Path path = new Path(simpleName);	    
	    String ext = path.getFileExtension();
		File tempFile = File.createTempFile(prefix+simpleName, ext == null ? null : "." + ext, tmpDir); //$NON-NLS-1$
		return tempFile;
	}

    
    
    /**
     * No helper or tracker use is involved; the result is a plain File.
     */
    public static File createTempFile(
            String prefix,
            String simpleName,
            File tmpDir) 
            throws IOException{
        assert(tmpDir != null);
        FileUtil.checkDirectoryExistsAndWritable(tmpDir);
        File tempFile = doCreateTempFile(prefix, simpleName, tmpDir);
        return tempFile;
   }

    
    
    /**
     * Year, then two-digit month, day, an underscore, hour and minute; month gets +1 because
     * Calendar months start at 0.
     */
    private static String getDateTimeForFileName(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        StringBuffer sb = new StringBuffer(15);
        calendar.setTime(date);
        
        sb.append(calendar.get(Calendar.YEAR));
        appendInt2(sb, calendar.get(Calendar.MONTH) + 1);
        appendInt2(sb, calendar.get(Calendar.DAY_OF_MONTH));
        sb.append('_');
        appendInt2(sb, calendar.get(Calendar.HOUR_OF_DAY));
        appendInt2(sb, calendar.get(Calendar.MINUTE));
        return sb.toString();
     }
    
    /**
     * Example: simpleName log, extension .txt, n 0 gives log_<stamp>.txt, n 1 gives
     * log_<stamp>01.txt.
     */
    private static File getDateStampedFile(File dir, String simpleName, String extension, String dateStamp, int n){
        StringBuffer sb = new StringBuffer(simpleName.length() + extension.length() + 20);
        sb.append(simpleName);
        sb.append('_');
        sb.append(dateStamp);
        if (n>0) {
            appendInt2(sb, n);
        }
        sb.append(extension);
        File f = new File(dir, sb.toString());
        return f;    	
    }

    /**
     * For report.xml, simpleName is report and extension .xml; counters 0, 1, 2 and so on are
     * tried with one stamp until a name not on disk is found.
     */
    private static File getOverwriteBackupFile(File f){
        File dir = f.getParentFile();
        Path path = new Path(f.toString());
        String simpleName = path.removeFileExtension().lastSegment();
        String extension = path.getFileExtension();
        if(extension == null){
            extension = ""; //$NON-NLS-1$
        }else{
            extension = "." + extension;  //$NON-NLS-1$
        }
        String dateStamp = getDateTimeForFileName(new Date());
        int i = 0;
        while(true){
        	File file = getDateStampedFile(dir, simpleName, extension, dateStamp, i);
        	if(!file.exists())return file;
        	i++;
        }
    }
    
    /**
     * If the rename throws, f is deleted and the same exception rethrown.
     */
    public static File backupBeforeOverwriting(File f) throws IOException {
    	File saveTo = getOverwriteBackupFile(f);
        try {
            FileUtil.renameTo(f, saveTo, false);
        } catch (IOException e) {
            // delete the original file as a last-ditch effort
            f.delete();
            throw e;
        }
        return saveTo;
	}
    
    
    /**
     * 7 gives 07; 123 is appended unchanged.
     */
    private static StringBuffer appendInt2(StringBuffer sb, int i) {
        if (i < 10) {
            sb.append('0');
        }
        sb.append(i);
        return sb;
    }
    
    private static String uniqueifier = null;
    /**
     * Combined with |; MASK_DONT_UNIQUIFY overrides the rest, and
     * MASK_USE_TIME_IF_UNIQUEIFIER_NULL acts only together with MASK_USE_UNIQUIFIER.
     */
    public final static int MASK_USE_UNIQUIFIER = 0x01; // use the uniqueifier
    public final static int MASK_USE_TIME = 0x02; // use time's
    public final static int MASK_USE_TIME_IF_UNIQUEIFIER_NULL = 0x04; // use time's only if uniqueifier is null
    public final static int MASK_DONT_UNIQUIFY = 0x08; // do not append anything to be unique
    
    
    public static void setUniqueifier(String unique){
    	uniqueifier = unique;
    }
    
    public static String getUniqueifier(){
    	return uniqueifier;
    }
    


    public static UniqueTempDir getUniqueTempDir(File baseDir, String dirName) {
    	return getUniqueTempDir(baseDir, dirName, 
    			MASK_USE_UNIQUIFIER | MASK_USE_TIME_IF_UNIQUEIFIER_NULL );
    }

    /**
     * Only computes the name. Example: dirName work, user.name u1, uniqueifier x, flags
     * MASK_USE_UNIQUIFIER | MASK_USE_TIME give work_u1/x followed by milliseconds;
     * MASK_DONT_UNIQUIFY gives work_u1. A null baseDir means java.io.tmpdir.
     */
    public static UniqueTempDir getUniqueTempDir(File baseDir, String dirName, int bitMask) {
    	
    	File base = baseDir !=null ? baseDir:new File(System.getProperty(JAVA_IO_TMPDIR));
    	boolean dontUniqueify = (bitMask & MASK_DONT_UNIQUIFY) !=0;
    	
    	StringBuffer sb = new StringBuffer(uniqueifier != null ? uniqueifier.length() + 20 : 20);
    	if(!dontUniqueify){
	    	boolean useUniqueifier = (bitMask & MASK_USE_UNIQUIFIER) !=0; 
	    	boolean useTime = (bitMask & MASK_USE_TIME) !=0; 
	    	boolean useIfUniquefierNull = (bitMask & MASK_USE_TIME_IF_UNIQUEIFIER_NULL) != 0;
	    	String time = null;
	    	if(useUniqueifier){
	    		if(uniqueifier==null){
	    			if(useIfUniquefierNull){
	    				time = String.valueOf(System.currentTimeMillis());
	    				sb.append(time);
	    			}
	    		}else{
	    			sb.append(uniqueifier);
	    		}
	    	}
	    	// time is already set when the null-uniqueifier case appended it, so milliseconds are
	    	// never added twice.
	    	if(useTime && time == null){
				time = String.valueOf(System.currentTimeMillis());
	    		sb.append(time);
	    	}
    	}
    	String u = sb.toString();
    	
		String user = System.getProperty("user.name"); //$NON-NLS-1$
		String dirNameUsed = dirName;
		if (user != null && user.length() > 0) {
			dirNameUsed = dirNameUsed + "_" + user; //$NON-NLS-1$
		}
		if (u.length()>0) {
			return new UniqueTempDir(base, dirNameUsed + '/' + u);
		} else {
			return new UniqueTempDir(base, dirNameUsed);
		}
    }

    /**
     * Creates a path, starting with prefixPath plus a-z
     * that is not yet created, and returns the name. The new directory is newly created
     * if its parent exists.
     *  
     * @param dir the directory that must exists
     * @param prefixPath the prefix of the dir to be created
     * @param attempts an optional list to report back on (may be null)
     * @return new directory, or null, if the dir already existed or could not be created
     */
    public static UniqueTempDir getTempDirRelatedToExistingDir(File dir, String prefixPath, List attempts) {
    	// Tries the bare prefix, then prefix_a through prefix_z, at most 27 names.
    	StringBuffer name = new StringBuffer( prefixPath );
    	int simpleLen = name.length();
    	UniqueTempDir utd = mkRelatedTempDir(dir, name.toString(), attempts);
    	if(utd != null){
    		return utd;
    	}
		char c = 'a';
		while (true) {
			if (c == 'z'+1) {
				return null;
			}
			name.setLength(simpleLen);
			name.append('_').append(c);
			utd = mkRelatedTempDir(dir, name.toString(), attempts);
			if(utd != null){
				return utd;
			}
			c++;
		}
	}

	/**
	 * An existing folder is rejected untouched; create releases its own uses on failure. Rejected
	 * or failed paths go into attempts when given.
	 */
	private static UniqueTempDir mkRelatedTempDir(File dir, String name, List attempts) {
		UniqueTempDir utd = new UniqueTempDir(dir, name);
    	try {
	    	if(utd.getUniqueTempDir().exists()){
	    		if(attempts!=null){
	    			attempts.add(utd.getUniqueTempDir());
	    		}
	    		return null;
	    	}
			utd.create();
			return utd;
		} catch (CoreException e) {
    		if(attempts!=null){
    			attempts.add(utd.getUniqueTempDir());
    		}
			return null;
		}
	}

}
