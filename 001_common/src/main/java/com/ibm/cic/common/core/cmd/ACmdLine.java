package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;

public abstract class ACmdLine {

	private final ACmdManager cm;

	protected ACmdLine () {
		super();
		// This runs during construction, before any subclass constructor body, so implementations
		// must not rely on subclass instance fields. The manager created here stays with this
		// object for its lifetime.
		cm = createCommandManager();;
		
	}
	
	public String toString() {
		return cm.toString();
	}
	

	public String[] getCommandLine() {
		final String[] cmdLineArgs = cm.getCommandLine();
		// Never returns null. getCommandLineData returns the raw array instead, which is null
		// until a command line is loaded and again after reset.
		return cmdLineArgs == null ? new String[0] : cmdLineArgs;
	}


	/**
	 * The implementor must either:
	 * <ul>
	 * <li>create a new cmdmgr instance (recommended)
	 * <li>or, if caching, you MUST call {@link ACmdManager#reset()} to clear old data:
	 * <pre>
	 * 	protected ACmdManager createCommandManager () {
	 * 		ACmdManager cmdMgr = super.createCommandManager();
	 * 		cmdMgr.reset();
	 * 		return cmdMgr;
	 * 	}
	 * </pre>
	 * @return a command manager set with the rules for this command set
	 */
	protected abstract ACmdManager createCommandManager();

	/**
	 * Process the help command, if present, and build the help text.
	 * @return
	 * 		the help text as an OK status, an error status if the requested
	 * 		command is unknown, or null if no help command was given
	 */
	public IStatus processHelpCommand() {
		CmdCommand helpCmd = cm.getCommand("help");
		if (helpCmd == null)
			return null;
		
		StringBuffer output = new StringBuffer();;
		
		// - check first parameter which indicates the level of help info required
		String param = helpCmd.getParamStrVal(0);
		// The result is a bit mask of help levels. For example "all" yields 3, which lists
		// commands whose level has bit 1 or bit 2 set. Any other non-numeric word yields 0 and is
		// looked up as a command name.
		int levelRequest = cm.levelRequest(param);
		
		// With no parameter the request defaults to level 1. The parameter "0" parses to 0, so it
		// is looked up as a command name rather than a level.
		if (param == null || levelRequest != 0) {
			// param is a level indicator
			if (levelRequest == 0) {
				levelRequest = 1;
			}
			Iterator<CmdCommand> commands = cm.getAllSortedRegisteredCommands().iterator();
			while (commands.hasNext()) {
				CmdCommand cmd = commands.next();
				if ((cmd.getLevel() & levelRequest) > 0) {
					// - print this if its a main command
					if (cmd.isMain()) {
						if (cmd.checkToolConsistency()) {
							// Only the summary and header are printed here. Details come only when
							// help names a single command.
							printCommandInfo(output, cmd, false);
						}
					}
				}
			}
		} else {
			// The lookup ignores case.
			CmdCommand helpWithCmd = cm.getRegisteredCommand(param);
			if (helpWithCmd == null) {
				return Statuses.ERROR.get(8016, Messages.Cmd_Error_Help_Command_Unavailable, param);
			}
			printCommandInfo(output, helpWithCmd, true);
		}
		
		return Statuses.OK.get(output.toString());
	}

	private void printCommandInfo (StringBuffer output, CmdCommand cmd, boolean includeDetails) {
		printCommandInfo(output, "", cmd, includeDetails); //$NON-NLS-1$
	}
	
	/**
	 * @param cmd
	 */
	private void printCommandInfo (StringBuffer output, String prefix, CmdCommand cmd, boolean includeDetails) {
		
		appendLine(output, prefix, cmd.getSummary());
		
		if (cmd.isTechPreview()) {
			appendLine(output, prefix, "    " + Messages.Cmd_techPreviewTag); //$NON-NLS-1$
		}
		// - print exact parameter specification
		appendLine(output, prefix, "    " + cmd.getHeader()); //$NON-NLS-1$
		
		// Nested options are printed with includeDetails false, so the recursion goes only one
		// level deep.
		if (!includeDetails) {
			// - we are done
			return;
		}
		
		// - additional specification
		final String headerInfo = cmd.getParameters().getHeaderInfo();
		if (headerInfo.length() > 0) {
			appendLine(output, prefix, "    " + headerInfo); //$NON-NLS-1$
		}
		
		// - print depending subcommands
		SortedSet<CmdCommand> allCommands = cm.getAllSortedRegisteredCommands();
		Iterator<CmdCommand> commandsIt = allCommands.iterator();
		while (commandsIt.hasNext()) {
			CmdCommand option = commandsIt.next();
			// Lists the regular commands that require cmd, each indented four more spaces.
			if (option == cmd || !option.isRegular() || !option.requires(cmd))
				continue;
			if (!option.checkToolConsistency())
				continue;
			final String prefixForOptions = prefix + "    ";
			printCommandInfo(output, prefixForOptions, option, false);
		}
		
		
		if (cmd.getDescription() != null) {
			output.append("\n"); //$NON-NLS-1$
			appendLine(output, prefix,cmd.getDescription());
		}
		
		
		// - print valid parents info
		// - hidden, deprecated and do-not-report parents are skipped; for main commands only main parents are listed
		SortedSet<ICmdLink> requiredCommands = filterAndSortCommands(cmd.isMain()?filterCommandOptions(cmd.getRequiredParents()):cmd.getRequiredParents());
		SortedSet<ICmdLink> optionalCommands = filterAndSortCommands(cmd.isMain()?filterCommandOptions(cmd.getOptionalParents()):cmd.getOptionalParents());
		
		if (!requiredCommands.isEmpty() || !optionalCommands.isEmpty()) {
			output.append("\n"); //$NON-NLS-1$
			appendLine(output, prefix, Messages.Cmd_RequiredCommands);
			// - print required parents first and optional second
			appendParents(output, prefix, requiredCommands);
			appendParents(output, prefix, optionalCommands);
		}

		final SortedSet<ICmdLink> incompatibleCommands = filterAndSortCommands(cmd.getIncompatibleCommands());
		
		if (!incompatibleCommands.isEmpty()) {
			output.append("\n"); //$NON-NLS-1$
			appendLine(output, prefix, Messages.Cmd_IncompatibleCommands);
			appendParents(output, prefix, incompatibleCommands);
		}
		
		// - print valid use cases
		final String exampleData = cmd.getUseExample();
		if (exampleData != null){
			output.append("\n"); //$NON-NLS-1$
			appendLine(output, prefix, Messages.Cmd_CommandUseExamples);
			appendLine(output, prefix, exampleData);
		}
	}

	private SortedSet<ICmdLink> filterAndSortCommands (List<ICmdLink> cmdList) {
		
		// The set is ordered by parent, so links whose parents compare as equal keep only the
		// first one added.
		TreeSet<ICmdLink> sortedCmds = new TreeSet<ICmdLink>(new Comparator<ICmdLink>() {
			public int compare (ICmdLink arg0, ICmdLink arg1) {
				return CmdUtils.compareCommands(arg0.getParent(), arg1.getParent());
			}
		});
		
		Iterator<ICmdLink> cmds = cmdList.iterator();
		while (cmds.hasNext()) {
			ICmdLink cmd = cmds.next();
			
			if (isDeprecatedCommand(cmd) || isHiddenCommand(cmd) || isDoNotReportCommand(cmd)) {
				// skip 
			} else {
				sortedCmds.add(cmd);
			}
		}
		return sortedCmds;
	}


	public SortedSet<CmdCommand> getAllRegisteredCommands(){
		return cm.getAllSortedRegisteredCommands();
	}

	private List<ICmdLink> filterCommandOptions(List<ICmdLink> cmdLinks) {
		List<ICmdLink> cmdParents = new ArrayList<ICmdLink>();
		for (ICmdLink cmdLink : cmdLinks) {
			CmdCommand cmdParent = cmdLink.getParent();
			if (cmdParent.getCommandRank().equals(CmdCommand.CommandRank.MAIN)) {
				cmdParents.add(cmdLink);
			}
		}
		return cmdParents;
	}

	
	/**
	 * Check if the parent of the given link is deprecated
	 * @param link
	 * @return
	 */
	protected boolean isDeprecatedCommand(ICmdLink link) {
        if (link.getParent().getLevel() == 64) {
        	return true;
        }
        return false;
    }
    

	/**
	 * Check if the parent of the given link is hidden
	 * @param link
	 * @return
	 */
	protected boolean isHiddenCommand(ICmdLink link) {
        // This is an exact match on 4. checkOptionallyRequiredCommands tests the 4 bit instead, so
        // a level with further bits set is skipped there but kept here.
        if (link.getParent().getLevel() == 4) {
			return true;
        }
        return false;
    }
    

	/**
	 * Check if the given link should not be reported
	 * @param link
	 * @return
	 */
	protected boolean isDoNotReportCommand(ICmdLink link) {
        boolean return_value = false;
        // A conditional link whose second parent link is not valid is not reported.
        if (link instanceof CmdLinkCheckIfCmdParam1) {
            CmdLinkCheckIfCmdParam1 lnk = (CmdLinkCheckIfCmdParam1) link;
            return_value = !lnk.getParentLink2().isValidLink();
        }
        
        if (!return_value) {
        	// Links whose parent is the tool-id command are not listed in help.
        	return_value = (link.getParent().id() == "-toolId");
        }
        
        return(return_value);
    }
    
	/**
	 * Returns the (first) parameter as a string
	 */
	public String getParam1StrVal(String a_cmdId) {
		return cm.getParam1StrVal(a_cmdId);
	}
	
	/**
	 * Returns the (first) parameter as an object, it returns
	 * the string if the param was specified as a string or
	 * a more specific object.
	 * @param cmdId
	 * @return
	 * 			the object, or null if the command was not loaded:
	 *            <li> a String object for string
	 *            <li> an Integer for int
	 *            <li> an IDValuePair for ID, VALUE options
	 *            <li> a Boolean
	 */
	public Object getParam1ObjVal(String a_cmdId) {
		return cm.getParam1ObjVal(a_cmdId);
	}
	
	/**
	 * Check if the given command is present on the command line
	 * 
	 * @param a_cmdId
	 * 		the command id. It may be an ID/VALUE pair (e.g cmdId.value)
	 * @return
	 * 		true if present
	 */	
	public boolean containsCommand(String a_cmdId) {
		return cm.containsCommand(a_cmdId);
	}


	/**
	 * Return a command that was loaded on the command line.
	 * This allows to fetch the parameters or to test for
	 * subcommands.
	 * 
	 * @param a_cmdId
	 * 		the command id.
	 * @return
	 * 		the command or null if it was not present
	 */
	public CmdCommand getCommand(String a_cmdId) {
		return cm.getCommand(a_cmdId);
	}

	
	//	Returns the command line arguments that were loaded.
	public String[] getCommandLineData(){	
		return(cm.getCommandLine());
	}
	
	public IStatus canLoadCommandLine (String[] a_cmdArray) {
		// The check uses a separate manager so the state already loaded in cm is untouched. That
		// holds only when createCommandManager returns a new instance; a cached instance that is
		// cm would be reset and reloaded.
		ACmdManager acm = createCommandManager();
		return acm.loadCommandLineData(a_cmdArray);
	}

	public List<String> getRepositories(){
		// The unchecked cast assumes the parameter object is a List of String. An empty list is
		// returned when -repositories was not loaded.
		final List<String> repos = (List<String>) getParam1ObjVal("-repositories");
		return repos != null ? repos : Collections.<String>emptyList();
	}

	public Map<String, String> getPreferences(){
		// The cast assumes a String-to-String map. An empty map is returned when -preferences was
		// not loaded.
		final Map<String, String> prefs = (Map<String, String>) getParam1ObjVal("-preferences");
		return prefs != null ? prefs : Collections.<String, String>emptyMap();
	}

	public List<CmdParamPackage.IdVersionFeatures> getPackages(String cmdId){
		final List<CmdParamPackage.IdVersionFeatures> pkgs = 
			(List<CmdParamPackage.IdVersionFeatures>) getParam1ObjVal(cmdId);
		return pkgs != null ? pkgs : Collections.<CmdParamPackage.IdVersionFeatures>emptyList();
	}
	
	public IStatus loadCommandLineData(String[] args) {
		return cm.loadCommandLineData(args);
	}
	
	/**
	 * Resets the command line, command loader, etc. for reuse on
	 * another command line. WARNING: Do not invoke this unless you
	 * know what you are doing!!
	 */
	@Deprecated
	public void reset(){
		// This clears every registered command and the loaded set, so the next load reprocesses
		// even an identical array.
		cm.reset();
	}
	
	public boolean setParam1StrVal(String a_commandId, String a_val) {
		return cm.setParam1StrVal(a_commandId, a_val);
	}
	
	/**
	 * check if a specific command is present in the argument array
	 * @param a_params
	 * @param a_cmdId
	 * 		the command to look for, it can be an id or id.value
	 *    but the value must directly follow the command id.
	 * @return
	 * 		true if the command was found.
	 */
	public boolean checkArrayForCommand(String[] a_params, String a_cmdId) {
		CmdIterator cmdData = new CmdIterator(a_params);
		while (cmdData.hasMoreArgs()) {
			
			// Only the current argument is consumed on each pass, so parameter values are tested
			// as well. A value spelled like the command id counts as a match.
			CmdCommand cmd = cm.getRegisteredCommand(cmdData.getCurrentArg());
			if (cmd != null) {
				if (cmd.id().equalsIgnoreCase(a_cmdId)) {
					return true;
				}
			}
			cmdData.consumeCurrentArg();
		}
		
		return false;
		
	}
	
	private CmdCommand getRegisteredCommand(String a_commandId) {
		return cm.getRegisteredCommand(a_commandId);
	}
	
	/**
	 * parse a command from an array.
	 * @param a_params
	 *            the arguments; the array is not modified
	 * @param a_cmdId
	 * 		the command to look for, it can be an id or id.value
	 *    but the value must directly follow the command id.
	 * 
	 * @return
	 * 		a copy of the command
	 */
	public CmdCommand parseCommandFromArray(String[] a_params, String a_cmdId) {
		CmdCommand return_value = null;
		CmdIterator cmdData = new CmdIterator(a_params);
		while (cmdData.hasMoreArgs()) {
			
			CmdCommand cmd = getRegisteredCommand(cmdData.getCurrentArg());
			if (cmd != null) {
				if (cmd.id().equalsIgnoreCase(a_cmdId)) {
					// Loading into a reset copy leaves the registered command's state unchanged.
					CmdCommand newCmd = new CmdCommand(cmd);
					newCmd.reset();
					
					// On failure only the matched argument is skipped. On success scanning
					// continues, so a later valid occurrence replaces an earlier one.
					IStatus st = newCmd.loadCommandLineData(cm, cmdData);
					if (st.isOK()) {
						return_value = newCmd;
					} else {
						// continue - it was not the command we are looking for
						cmdData.consumeCurrentArg();
					}
				} else {
					cmdData.consumeCurrentArg();
				}
			} else {
				cmdData.consumeCurrentArg();
			}
		}
		
		return return_value;
	}
	
	/**
	 * Copies the arguments into a new array and removes the forbidden commands
	 */
	public String[] filterOutCommands(final String[] arguments, final String[] forbiddenCommands) {
		ArrayList<String> return_value = new ArrayList<String>(arguments.length);
		CmdIterator cmdData = new CmdIterator(arguments);
		while (cmdData.hasMoreArgs()) {
			CmdCommand cmd = cm.getRegisteredCommand(cmdData.getCurrentArg());
			if (isCommandIn(cmd, forbiddenCommands)) {
				// Loading a throwaway copy consumes the forbidden command together with its
				// parameters. Arguments that are not registered commands are always kept.
				CmdCommand dummyCommand = new CmdCommand(cmd);
				dummyCommand.reset();
				dummyCommand.loadCommandLineData(cm, cmdData);
			} else {
				return_value.add(cmdData.getCurrentArg());
				cmdData.consumeCurrentArg();
			}
		}
		return(return_value.toArray(new String[return_value.size()]));
	}
	
	private static boolean isCommandIn (CmdCommand cmd, String[] commandIds) {
		if (cmd == null)
			return false;
		for (String id : commandIds) {
			if (cmd.id().equalsIgnoreCase(id))
				return true;
		}
		return false;
	}

	private static void appendParents (StringBuffer output, String prefix, Collection<ICmdLink> links) {
		for (ICmdLink link : links) {
			appendLine(output, prefix, link.getParent().getSummary());
		}
	}

	private static void appendLine (StringBuffer output, String prefix, String line) {
		output.append(prefix).append(line).append("\n");
	}
}
