/*
 * Singleton that holds the application's non-framework arguments, read once from the Equinox
 * configuration, together with an editable copy of them. The add and replace methods change the
 * copy and then write the whole list back through setAppArgs. The restore method resets both the
 * copy and the configuration to the original array. Lookups match plain strings without regard to
 * case, and match commands through CmdCommand.findCommand.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.cmd.CmdCommand;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * ApplicationArguments
 * 
 * 
 *         This class provides services for accessing and modifying the
 *         arguments that were originally passed into the application. The
 *         modified arguments are stored in a local list.
 */
public class ApplicationArguments {

	private static ApplicationArguments _instance = null;
	private final String[] originalArguments;
	private ArrayList<String> arguments;
	private final EquinoxConfiguration equinoxConfig;

	public static ApplicationArguments getInstance() {
		if (_instance == null) {
			_instance = new ApplicationArguments();
		}
		return _instance;
	}

	/**
	 * The constructor needs the plugin's bundle context in order to get the EnvironmentInfo
	 * service, which it casts to EquinoxConfiguration.
	 */
	private ApplicationArguments() {
		BundleContext context = ComIbmCicCommonCorePlugin.getBundleContext();
        ServiceReference<EnvironmentInfo> configRef = context
                .getServiceReference(EnvironmentInfo.class);
        this.equinoxConfig = (EquinoxConfiguration) context.getService(configRef);
        
		this.originalArguments = this.equinoxConfig.getNonFrameworkArgs();
		this.initialize();
	}

	@Deprecated
	public static ApplicationArguments reloadInstance() {
		_instance = new ApplicationArguments();
		return _instance;
	}

	@Override
	public String toString() {
		return arguments.toString();
	}

	public void add(String ... args){
		for (String arg : args){
			arguments.add(arg);
		}
		save();
	}
	
	private void save() {
		String[] args = arguments.toArray(new String[arguments.size()]);
		equinoxConfig.setAppArgs(args);
	}

	public void restore() {
		this.initialize();
		this.equinoxConfig.setAppArgs(this.originalArguments);
	}

	private void initialize() {
		// A null original array gives an empty list. Otherwise the arguments are copied into a new
		// list so that edits leave originalArguments unchanged.
		arguments = (originalArguments == null) ? new ArrayList<String>(0)
				: new ArrayList<String>(Arrays.asList(originalArguments));
	}

	public String getNextArg(CmdCommand cmd) {
		// The method returns the argument that follows the first match. For example, with [-a,
		// cmd, val] the command is found at index 1, and 1 < 2, so it returns "val". If there is
		// no match, or the match is the last element, it returns null.
		int index = indexOf(cmd);
		if (index >= 0 && index < (arguments.size() - 1)) {
			return arguments.get(index + 1);
		} else {
			return null;
		}
	}

	public boolean replace(CmdCommand oldCmd, CmdCommand newCmd) {
		// Only the first matching argument is overwritten, and it is set to the new command's id.
		int index = indexOf(oldCmd);
		if (index < 0) {
			return false;
		} else {
			arguments.set(index, newCmd.id());
			save();
			return true;
		}
	}

	public boolean isEmpty() {
		return arguments.isEmpty();
	}

	public boolean contains(String value) {
		return indexOf(value) >= 0;
	}
	
	public boolean contains(CmdCommand cmd) {
		return indexOf(cmd) >= 0;
	}
	
	/**
	 * The method returns the index of the first element that equals arg without regard to case, or
	 * -1 if none does.
	 */
	private int indexOf(String arg) {
		for (int i = 0; i < this.arguments.size(); ++i) {
			if (arg.equalsIgnoreCase(this.arguments.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private int indexOf(CmdCommand cmd) {
		// The loop covers every element, so a command given as the final argument is found too.
		// A match may therefore have no following argument.
		for (int i = 0; i < this.arguments.size(); ++i) {
			if (cmd.findCommand(this.arguments.get(i)) != null) {
				return i;
			}
		}
		return -1;
	}
}
