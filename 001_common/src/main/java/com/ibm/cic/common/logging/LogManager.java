package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.SortedProperties;
import com.ibm.cic.common.core.utils.TempUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;

public class LogManager {

	
	/**
	 * listener that is notified when the log directory changes.
	 */
	public interface ILogDirChangeListener {

		/**
		 * The logging directory has changed
		 * @param logDirectory the new log directory.
		 */
		void logDirChanged(File logDirectory);
	}
	
	
    private static final String DEBUG_OPTION_NAME = "debug"; //$NON-NLS-1$

    private static final String DEBUG_OPTION = "/" + DEBUG_OPTION_NAME + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String LOGGING_OPTION = "/logging/"; //$NON-NLS-1$

    private static final String SAMPLE_PROPERTIES = "sample.properties"; //$NON-NLS-1$

    /**
     * Used for writing to the log.
     */
    private static Logger log;

    private static Map loggers;

    private static Properties debugProperties = new SortedProperties();

    private static List listeners = new LinkedList();
    
    private static List logDirChangeListeners = Collections.EMPTY_LIST;

    /** directory where log files and configuration files are */
    private static File logDirectory = null;

    private static FileLog fileLog = null;

    private LogManager() {
        // prevent instantiation
    }

    static synchronized Logger getLogger(String name) {
        // Initialization is lazy and runs inside this synchronized method, so the first logger
        // request sets up listeners, the directory and the shutdown hook exactly once.
        if (loggers == null) {
            // first time through - so track and setup the loggers
            loggers = new HashMap();
            // initialize() calls Logger.getLogger for this class, which re-enters here; loggers is
            // already non-null by then, so recursion stops.
            initialize();
        }
        Logger oldLogger = (Logger) loggers.get(name);
        if (oldLogger != null) {
            return oldLogger;
        }
        // somewhat of a hack but it will provide sample which can be
        // used for future loggers
        debugProperties.setProperty(name, Level.getName(Level.DEBUG));
        Logger newLogger = new Logger(name);
        loggers.put(name, newLogger);
        // The level must be applied after the logger is in the map so later rereads via
        // setLoggerLevels reach it too.
        LogProperties.setLevel(newLogger);
        return newLogger;
    }

    public static synchronized void addListener(ILogListener listener) {
        addListener(listener, -1);
    }

    /**
     * Add logging listener.
     * 
     * @param listener
     * @param defaultLevel
     *          Level
     */
    public static synchronized void addListener(ILogListener listener, int defaultLevel) {
        ListenerWrapper wrapper = new ListenerWrapper(listener, defaultLevel);
        listeners.add(wrapper);
        // Levels from the current properties are applied before the listener receives any entries.
        LogProperties.setLevel(wrapper);
        // A file-based listener added after the directory was chosen is moved into that directory
        // at once.
        setDirectory(listener);
    }

    /**
     * Remove logging listener.
     */
    public static synchronized void removeListener(ILogListener listener) {
        for (ListIterator i = listeners.listIterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            if (wrapper.getListener().equals(listener)) {
                i.remove();
                return;
            }
        }
    }

    /**
	 * Return the list of listeners for msg logs. Updating the list has no effect
	 * on logging. It just lists the listeners.
	 * 
	 * @param clazz
	 * 
	 * @return the list of listeners
	 */
	public static synchronized List getListeners(Class clazz) {
		ArrayList list = new ArrayList();
		for (ListIterator i = listeners.listIterator(); i.hasNext();) {
			ListenerWrapper wrapper = (ListenerWrapper) i.next();
			if (wrapper.getListener().getClass().equals(clazz)) {
				list.add(wrapper.getListener());
			}
		}
		return list;
	}

    public static synchronized void reportError(Exception e) {
        System.err.println(NLS.bind(Messages.LogListener_Unexpected_Exception_During_Logging, e));
        e.printStackTrace();
    }

    public static synchronized void reportError(String message) {
        System.err.println(message);
    }

    public static synchronized File getLogPropertiesFile() {
        return LogProperties.getFile();
    }

    public static synchronized File getDefaultLogFile() {
        // fileLog is null if creating it failed during initialization, in which case this throws.
        return fileLog.getFile();
    }

    public static synchronized File createSupplementaryLogFile(String subDirectory, String fileExtension) {
        File subDirectoryFile = new File(logDirectory, subDirectory);
        File result = LogUtil.createLogFile(subDirectoryFile, System.currentTimeMillis(), fileExtension);
        if (result == null) {
            Logger.getGlobalLogger().error(Messages.LogManager_Failed_To_Create_Supplementary_Logger, subDirectoryFile.getAbsolutePath());
        }
        return result;
    }
    
    public static void addLogDirChangeListener(ILogDirChangeListener listener) {
    	// The shared empty list is immutable, so the first add swaps in a real list; removal
    	// before any add works because remove on an empty list just returns false.
    	if (logDirChangeListeners == Collections.EMPTY_LIST) {
    		logDirChangeListeners = new LinkedList();
    	}
    	logDirChangeListeners.add(listener);
    }
    
    public static void removeLogDirChangeListener(ILogDirChangeListener listener) {
    	logDirChangeListeners.remove(listener);
    }

    /**
     * Set the directory were log files are stored.
     * This method should be called carefully as it will affect all logging.
     * Users of this method must handle the subtle issue where the log properties file cannot be
     * found in the new directory or in the {@link #LOG_PROPERTIES_PROPERTY} locaiton.
     * @param dirName
     */
    public static synchronized void setDirectory(String dirName) {
        setDirectory(new File(dirName));
    }
    

    /**
     * Set the directory were log files are stored.
     * This method should be called carefully as it will affect all logging.
     * Users of this method must handle the subtle issue where the log properties file cannot be
     * found in the new directory or in the {@link #LOG_PROPERTIES_PROPERTY} locaiton.
     * 
     * @param dir
     */
    public static synchronized void setDirectory(File dir) {
        // The field is set before listeners and properties are updated, since both read
        // logDirectory rather than the argument.
        logDirectory = dir;

        // make sure the directory exists
        dir.mkdirs();

        // let file based listeners store their files in this location
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            setDirectory(wrapper.getListener());
        }
        
        // Properties are reread because log.properties is looked up in the new directory as well.
        rereadProperties();
        
        Iterator dirListenerIterator = logDirChangeListeners.iterator();
        while (dirListenerIterator.hasNext()) {
        	ILogDirChangeListener dirListener = (ILogDirChangeListener) dirListenerIterator.next();
        	dirListener.logDirChanged(dir);
        }
    }
    

    /**
     * may be null
     * @return current log directory or null if not set.
     */
	public static File getDirectory() {
		return logDirectory;
	}

    private static void rereadProperties() {
        try {
            LogProperties.readProperties(logDirectory);
        } catch (IOException e) {
            // On a read failure the old listener and logger levels are kept, but props has already
            // been reset to defaults.
            log.error(Messages.LogManager_Error_Reading_Log_Properties, LogProperties.getFile(), e);
            return;
        }
        LogProperties.setListenerLevels(listeners);
        // loggers is null if this runs before the first getLogger call, which makes this line
        // throw.
        LogProperties.setLoggerLevels(loggers.values());
    }

    public static synchronized int setDefaultLevel(String name, int level) {
        return LogProperties.setDefaultLevel(name, level);
    }

    public static synchronized Integer getListenerDefaultLevel(String name) {
        for (ListIterator i = listeners.listIterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            if (wrapper.getListener().getClass().getName().equals(name)) {
                return Integer.valueOf(wrapper.getDefaultLevel());
            }
        }
        return null;
    }

    public static synchronized void resetDirectory() {
        logDirectory = null;

        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            ILogListener listener = wrapper.getListener();
            if (listener instanceof FileLog) {
                ((FileLog) listener).resetDirectory();
            }
        }
    }

    public static File createExternalLogFile(String prefix, String suffix) {
        File result = LogUtil.createLogFile(logDirectory, prefix, System.currentTimeMillis(), suffix);
        if (result == null) {
            Logger.getGlobalLogger().error(Messages.LogManager_Fail_Create_External_Log_File);
        }
        return result;
    }

    /**
     * Log to all the apppropiate log listeners.
     */
    static synchronized void logAll(LogEntry entry) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            if (wrapper.isLoggable(entry)) {
                wrapper.getListener().logEntry(entry);
            }
        }
    }

    static synchronized void setLevel(int level, Logger logger, ILogListener listener) {
        for (ListIterator i = listeners.listIterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            if (wrapper.getListener().equals(listener)) {
                wrapper.setLevel(level, logger);
            }
        }
    }

    static synchronized void setLevelAll(int level, Logger logger) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            wrapper.setLevel(level, logger);
        }
    }

    static String getDebugOption(String name, Plugin plugin) {
        // With no plugin the option starts with "/debug/", so it still contains the segment that
        // getLoggingOption looks for.
        String pluginId = plugin != null ? plugin.getBundle().getSymbolicName() : ""; //$NON-NLS-1$
        return pluginId + DEBUG_OPTION + name;
    }

    static int getLevelFromDebug(String name, Plugin plugin) {
        return getLevelFromDebug(getDebugOption(name, plugin));
    }

    static synchronized int getLevelFromDebug(String debugOption) {
        String loggingOption = getLoggingOption(debugOption);
        // to help with options generation add to debug Properties
        debugProperties.setProperty(debugOption, Boolean.TRUE.toString());
        if (loggingOption != null)
            debugProperties.setProperty(loggingOption, Level.getName(Level.DEBUG));
        // A true debug option wins over any level given by the matching logging option.
        if (Boolean.valueOf(Platform.getDebugOption(debugOption)).booleanValue()) {
            // if debug is on then ignore level settig and turn all logging on
            return Level.DEBUG;
        }
        if (loggingOption != null)
            return Level.getLevel(Platform.getDebugOption(loggingOption));
        // -1 means no level was configured, the same sentinel used by setLevel and ListenerWrapper
        // to mean "use the default".
        return -1;
    }

    private static String getLoggingOption(String debugOption) {
        int i = debugOption.indexOf(DEBUG_OPTION);
        // For "p/debug/opt" this gives "p/logging/opt"; without a "/debug/" segment there is no
        // logging option and null is returned.
        return (i < 0) ? null : debugOption.substring(0, i) + LOGGING_OPTION + debugOption.substring(i + DEBUG_OPTION.length());
    }

    /**
     * Setup the initial logging environment.
     * Some methods may be called before initialization.
     * 
     * We do not insist on having log properties at this point.
     */
    private static void initialize() {

        // can't log until the log listeners are set up
        try {
            ConsoleLog consoleLog = new ConsoleLog();
            // Console and file listeners are set up independently so a failure in one still leaves
            // the other; errors go to stderr because logging is not ready.
            addListener(consoleLog, Level.NOTE);
        } catch (Throwable t) {
            System.err.println(NLS.bind(Messages.LogManager_Error_Setting_Up_Logging, t));
        }

        try {
            fileLog = new FileLog();
            addListener(fileLog, Level.INFO);
        } catch (Throwable t) {
            System.err.println(NLS.bind(Messages.LogManager_Error_Setting_Up_Logging, t));
        }

        log = Logger.getLogger(LogManager.class);

        // A directory set before initialization is kept; otherwise a per-user temp directory is
        // used so different users do not share files.
        if (logDirectory == null) {
            // prevent file collisions -- common dir across users
            setDirectory(getTempLogDir());
        }

        log.info(Messages.LogManager_Initial_Log_File, fileLog);

        try {
            // hook into platform logging
            if (Platform.isRunning()) {
                Platform.addLogListener(new PlatformLogListener());
            }
        } catch (Throwable t) {
            System.err.println(NLS.bind(Messages.LogManager_Error_Setting_Up_Logging, t));
        }

        // close all files at shutdown time
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                try {
                    closeAll();
                } catch (Throwable t) {
                    ExceptionUtil.ignore(t);
                }
            }
        }));
    }

    private static void setDirectory(ILogListener listener) {
        if (logDirectory == null) {
            // nothing to set
            return;
        }
        if (listener instanceof FileLog) {
            // this is a hack but for now avoids make the ILogListener interface more complex
            ((FileLog) listener).setDirectory(logDirectory);
        }
    }

    /**
     * Close all logging - all loggers are rendered useless.
     * Handle with care!
     */
    public static synchronized void closeAll() {
        // Returning early avoids writing the sample file twice when closeAll runs both explicitly
        // and from the shutdown hook.
        if (listeners.isEmpty()) {
            return;
        }
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ListenerWrapper wrapper = (ListenerWrapper) i.next();
            wrapper.getListener().close();
        }
        // After clearing, no entries are delivered anywhere until a listener is added again.
        listeners.clear();
        // The sample is written last so it contains every debug option and logger name collected
        // during the run.
        saveDebugProperties();
    }

    private static void saveDebugProperties() {
        if (logDirectory == null)
            return;
        File file = new File(logDirectory, SAMPLE_PROPERTIES);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            debugProperties.store(out, NLS.bind(Messages.LogManager_Sample_Debug_Properties, LogProperties.LOG_PROPERTIES_FILE));
        } catch (IOException e) {
            reportError(e);
        } finally {
            FileUtil.close(out);
        }
    }

    private static File getTempLogDir() {
        try {
            // determine a unique user name - put in globally visible tmp
            String user = System.getProperty("user.name", null);//$NON-NLS-1$
            String prefix = "ciclogs"; //$NON-NLS-1$
            // An empty or missing user name leaves the bare prefix "ciclogs".
            if (user != null && user.length() > 0) {
                prefix = prefix + "_" + user; //$NON-NLS-1$
            }
            File tempDir = TempUtil.getJavaTempDir();
            return new File(tempDir, prefix);
        } catch (CoreException e) {
            // If the temp directory lookup fails, logs go straight into java.io.tmpdir without a
            // per-user subdirectory.
            return new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
        }
    }

    /**
     * Internal class for tracking listeners.
     */
    private static class ListenerWrapper {

        private static final int DEFAULT_LEVEL = Level.INFO;

        /**
         * Map from logger name to level.
         */
        private final Map loggerLevel = new HashMap();

        /**
         * This value is set from properties until it is overridden.
         */
        private int defaultLevel;

        /**
         * Minimum level of the loggerLevel map and the default values.
         */
        private int minLevel = DEFAULT_LEVEL;

        /** The name of listener. */
        private final String name;

        /** The wrapped listener. */
        private final ILogListener listener;

        public ListenerWrapper(ILogListener listener, int defaultLevel) {
            this.listener = listener;
            name = listener.getClass().getName();
            // -1 selects the class default of INFO.
            setDefaultLevel(defaultLevel == -1 ? DEFAULT_LEVEL : defaultLevel);
        }

        public int getDefaultLevel() {
            return defaultLevel;
        }

        public String toString() {
            return name + ' ' + Level.getName(defaultLevel);
        }

        public ILogListener getListener() {
            return listener;
        }

        public String getName() {
            return name;
        }

        public void setDefaultLevel(int defaultLevel) {
            this.defaultLevel = defaultLevel;
            // minLevel is the lowest of the default and all per-logger levels, so isLoggable can
            // reject most entries without a map lookup.
            minLevel = computeMinLevel();
        }

        public void setLevel(int level, Logger logger) {
            // -1 removes the per-logger override so the wrapper's default applies again.
            if (level == -1) {
                loggerLevel.remove(logger.getName());
            } else {
                loggerLevel.put(logger.getName(), Integer.valueOf(level));
            }

            // update min level
            minLevel = computeMinLevel();
        }

        public boolean isLoggable(LogEntry entry) {
            // check global min first
            if (entry.getLevel() < minLevel) {
                return false;
            }
            Integer intLevel = (Integer) loggerLevel.get(entry.getLoggerName());
            // A per-logger level overrides the default in either direction.
            int level = (intLevel == null) ? defaultLevel : intLevel.intValue();
            if (entry.getLevel() >= level) {
                return true;
            }

            return false;
        }

        private int computeMinLevel() {
            int result = defaultLevel;
            for (Iterator i = loggerLevel.values().iterator(); i.hasNext();) {
                Integer level = (Integer) i.next();
                if (level.intValue() < result) {
                    result = level.intValue();
                }
            }
            return result;
        }
    }

    /**
     * Log listener for platform messages.
     */
    private static class PlatformLogListener implements org.eclipse.core.runtime.ILogListener {
        public void logging(IStatus status, String plugin) {
            log.status(status);
        }
    }

    /**
     * Handle loading the log.properties file and adjusting the logger levels
     */
    private static class LogProperties {

        /** System property to set location of Log properties file. */
        private static final String LOG_PROPERTIES_PROPERTY = "com.ibm.cic.common.logging.config"; //$NON-NLS-1$
        /** File name for Logger properties. */
        private static final String LOG_PROPERTIES_FILE = "log.properties"; //$NON-NLS-1$

        /** Name properties in property file. */
        private static Map props = new TreeMap();

        private static Map defaultProps = new TreeMap();

        private static LoggerAttrs attrs = new LoggerAttrs();

        /** where the properties was read */
        private static File propFile = null;

        /** a valid logger can not be created here beause logging is still getting initialized. */
        private static Logger myLog = null;

        /**
         * Get the log properties file location for use by other Logging classes.
         * May be null if no log properties file was found.
         */
        public static File getFile() {
            return propFile;
        }

        /**
         * Check if potential property is a debug option. Looks for /debug/ as in a
         * plugin or a debug option for the root plugin.
         */
        private static boolean isDebugProperty(String name) {
            // For "plugin/debug/x" the index lands on the slash; "plugin/debugger" is rejected
            // because the character after "debug" is not a slash.
            int i = name.indexOf("/" + DEBUG_OPTION_NAME);  //$NON-NLS-1$
            if (i == -1)
                return false;
            i = i + 1 + DEBUG_OPTION_NAME.length();
            if (i == name.length())
                return true;
            if (name.charAt(i) == '/')
                return true;
            return false;
        }

        /**
         * Load the logging properties from a file. Store in map.
         * All existing values are forgotten.
         * 
         * @throws IOException
         */
        public static void readProperties(File logDir) throws IOException {

            if (myLog == null) {
                myLog = Logger.getLogger(LogProperties.class);
            }

            // where to read file is known
            propFile = getLogPropertiesFile(logDir);

            // clear out old props --> revert to default
            props.clear();
            // copy from defaults
            props.putAll(defaultProps);
            attrs.clear();

            if (propFile != null) {
                // forget those props - reload from file
                Properties properties = new Properties();
                InputStream is = new FileInputStream(propFile);
                try {
                    properties.load(is);
                } finally {
                    is.close();
                }
                // look for Level properties
                for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    // get value and clean up new line characters.
                    String value = properties.getProperty(name).trim();

                    if (isDebugProperty(name)) {
                        // Debug properties are also kept as attributes; only a value of "true"
                        // enables them.
                        attrs.add(name, value);
                        Boolean b = Boolean.valueOf(value);
                        if (b.equals(Boolean.TRUE)) {
                            props.put(name, b);
                        }
                    } else {
                        // A name containing a slash is taken as a logger attribute; anything else
                        // must be a level name.
                        if (!attrs.add(name, value)) {
                            // not a logger attribute, so a level
                            String levelName = value;
                            int level = Level.getLevel(levelName);
                            if (level == -1) {
                                myLog.warning(Messages.LogManager_Bad_Level_Name, propFile, levelName);
                            } else {
                                props.put(name, Integer.valueOf(level));
                            }
                        }
                    }
                }
                myLog.info(Messages.LogManager_Log_Properties_File, propFile);
            } else {
                myLog.info(Messages.LogManager_No_Log_Properties_File_Found, logDir);
            }
        }

        public static int setDefaultLevel(String name, int level) {
            Object result;
            if (level == -1) {
                result = defaultProps.remove(name);
            } else {
                result = defaultProps.put(name, Integer.valueOf(level));
            }
            // Rereading applies the changed default to all listeners and loggers at once.
            rereadProperties();
            // Returns the previous default, or -1 if there was none.
            return (result == null) ? -1 : ((Integer) result).intValue();
        }

        public static void setListenerLevels(List listeners) {
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ListenerWrapper wrapper = (ListenerWrapper) i.next();
                setLevel(wrapper);
            }
        }

        /**
         * Set all the logger levels according to the loggers.
         */
        public static void setLoggerLevels(Collection loggers) {
            for (Iterator i = loggers.iterator(); i.hasNext();) {
                Logger logger = (Logger) i.next();
                // Per-listener overrides for this logger are cleared first so levels removed from
                // the file do not linger.
                LogManager.setLevelAll(-1, logger);
                logger.clearAttrs();
                setLevel(logger);
            }
        }

        /**
         * Set wrapper level using values in map.
         */
        public static void setLevel(ListenerWrapper wrapper) {
            for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = (String) entry.getKey();

                if (isDebugProperty(name)) {
                	// When listeners refer to plugin tracing, the full name is used.
                    if (name.equals(wrapper.getName())) {
                        wrapper.setDefaultLevel(Level.DEBUG);
                    }
                } else if (matches(name, wrapper)) {
                    // Only non-debug entries reach here, and those always hold Integer levels.
                    int level = ((Integer) entry.getValue()).intValue();
                    wrapper.setDefaultLevel(level);
                }
            }
        }

        public static void setLevel(Logger logger) {
            for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = (String) entry.getKey();
                if (isDebugProperty(name)) {
                	// Fully qualified logger names are used for debug tracing.
                    if (name.equals(logger.getName())) {
                        logger.setMinLevel(Level.DEBUG);
                    }
                } else if (matches(name, logger)) {
                    int level = ((Integer) entry.getValue()).intValue();
                    logger.setMinLevel(level);
                }
            }

            // Attribute names use the same prefix and suffix matching as levels, so one entry can
            // apply to several loggers.
            for (Iterator i = attrs.getLoggerNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                if (matches(name, logger)) {
                    for (Iterator j = attrs.getAttrs(name).entrySet().iterator(); j.hasNext();) {
                        Map.Entry attr = (Map.Entry) j.next();
                        logger.setAttr((String) attr.getKey(), (String) attr.getValue());
                    }
                }
            }

        }

        private static boolean matches(String name, ListenerWrapper wrapper) {
            String listenerName = wrapper.getName();
            if (listenerName.equals(name) || LogUtil.getSimpleName(listenerName).equals(name)) {
                return true;
            }
            return false;
        }

        /**
         * The name matched these criteria
         * 
         * <pre>
         *   name == &lt;logger.name&gt;
         *   name == &lt;simple logger.name&gt;
         *   name == &lt;package of logger.name&gt;
         * </pre>
         * 
         */
        private static boolean matches(String name, Logger logger) {
            String loggerName = logger.getName();
            // Matches the exact name, any ancestor package prefix, or a dotted suffix; a property
            // "logging" matches "a.b.logging" and also "a.logging.C" by prefix only if it is a
            // leading segment.
            if (loggerName.equals(name) || loggerName.startsWith(name + '.') || loggerName.endsWith('.' + name)) {
                return true;
            }
            return false;
        }

        /**
         * Get the location of the log properties file. Property take precedence over
         * file. May return non existent file.
         */
        private static File getLogPropertiesFile(File logDir) {
            String def = System.getProperty(LOG_PROPERTIES_PROPERTY);
            // The system property takes precedence over the log directory, which takes precedence
            // over the user home.
            if (def != null) {
                return new File(def);
            }

            // check where logs are stored
            if (logDir != null) {
                File logFile = new File(logDir, LOG_PROPERTIES_FILE);
                if (logFile.exists()) {
                    return logFile;
                }
            }

            // look in home
            File logFile = new File(System.getProperty("user.home"), LOG_PROPERTIES_FILE); //$NON-NLS-1$
            if (logFile.exists()) {
                return logFile;
            }

            return null;
        }
    }

    private static class LoggerAttrs {

        private final Map map = new TreeMap();

        public LoggerAttrs() {
            // empty
        }

        public String toString() {
            return map.toString();
        }

        public boolean add(String propName, String propValue) {
            // A name with no slash or starting with a slash is not a logger attribute, so the
            // caller treats its value as a level name.
            int i = propName.indexOf('/');
            if (i <= 0)
                return false;
            String attrName = propName.substring(i + 1);
            // For "pkg/debug/attr" the "debug/" segment is stripped and folded into the logger
            // name, giving logger "pkg/debug" and attribute "attr"; a bare "pkg/debug" is rejected
            // here.
            if (attrName.startsWith(DEBUG_OPTION_NAME)) {
                if (attrName.length() == DEBUG_OPTION_NAME.length())
                    return false;
                if (attrName.charAt(DEBUG_OPTION_NAME.length()) == '/') {
                    int debugLen = DEBUG_OPTION_NAME.length() + 1;
                    i += debugLen;
                    attrName = attrName.substring(debugLen);
                }
            }
            // Here i is the end of the logger part, already moved past "/debug" when that segment
            // was folded in above.
            String loggerName = propName.substring(0, i);
            Map attrs = (Map) map.get(loggerName);
            if (attrs == null) {
                attrs = new TreeMap();
                map.put(loggerName, attrs);
            }
            attrs.put(attrName, propValue);
            return true;
        }

        public Set getLoggerNames() {
            return map.keySet();
        }

        public Map getAttrs(String loggerName) {
            Map attrs = (Map) map.get(loggerName);
            return attrs != null ? attrs : Collections.EMPTY_MAP;
        }

        public void clear() {
            map.clear();
        }
    }

}
