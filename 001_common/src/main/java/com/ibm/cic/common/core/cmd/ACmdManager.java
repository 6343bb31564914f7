/*
 * Keeps a registry of commands keyed by every id each one declares, loads an argument array into
 * them, and records the commands that took part in a second map keyed by primary id.
 * loadCommandLineData resets every registered command, then walks the arguments with a
 * CmdIterator, matching each current argument against the registry without regard to case and
 * letting the matched command read its own arguments. It then runs the dependency hook and the
 * consistency checks, and wraps any failure with the tool label and the whole command line.
 * Subclasses supply the rules through setCommandRules, which runs from this constructor, and a
 * tool table through getToolsArray.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Check;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.Util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An abstract command manager.
 * It loads command line arguments into the registered CmdCommand objects.
 */
public abstract class ACmdManager implements ICicCmdCnst {
	
	//	The original parameter string is as follows:
	private String[] m_originalCommandArguments = null;	
	/**
	 * One command can sit under several keys, one per id from getCommandIds, so values() may hold
	 * the same command more than once.
	 */
	private final Map<String, CmdCommand> m_allRegisteredCommands = new LinkedHashMap<String, CmdCommand>();
	/**
	 * Keyed by cmd.id(), not by the alias typed on the command line, and read with an exact,
	 * case-sensitive get.
	 */
	private final Map<String, CmdCommand> m_loadedCommands = new LinkedHashMap<String, CmdCommand>();
	/**
	 * Result of the last load; it is handed back unchanged when the same array object is loaded
	 * again.
	 */
	private IStatus loadCommandLineData_Status = Status.OK_STATUS;

	public ACmdManager () {
		setCommandRules();
	}
	
	@Override
	public String toString () {
		// "null" before any load and after reset, since reset clears the stored arguments.
		if (m_originalCommandArguments == null)
			return "null";
		return Util.toString(m_originalCommandArguments, new Util.Formatter(" "));
	}
	
	protected abstract void setCommandRules ();
	
	/**
	 * Returns an array of {toolId, toolLabel } arrays
	 * used for some error printouts
	 * @return
	 */
	protected abstract String[][] getToolsArray ();
	
	/**
	 * Process the command dependencies.
	 * 
	 * @return
	 */
	protected IStatus processCommandDependencies() {
		return Status.OK_STATUS;
	}

	/**
	 * returns all command registered for this command mgr (i.e.not
	 * the ones loaded for a CmdLine.
	 * 
	 * @return a sorted set of all CmdCommand
	 */
	SortedSet<CmdCommand> getAllSortedRegisteredCommands() {
		// A new set on each call, ordered by CmdUtils.compareCommands; the TreeSet keeps only one
		// of any elements the comparator rates equal.
		TreeSet<CmdCommand> return_value = new TreeSet<CmdCommand>(new Comparator<CmdCommand>() {
			public int compare (CmdCommand arg0, CmdCommand arg1) {
				return CmdUtils.compareCommands(arg0, arg1);
			}
		});
		
		return_value.addAll(m_allRegisteredCommands.values());
		return return_value;
	}

	/**
	 * Returns a command previously loaded using {@link #loadCommandLineData}
	 * @param a_commandId
	 * @return
	 */
	public CmdCommand getCommand(String a_commandId) {
		// Only primary ids find a command here, and only once it has been loaded.
		return m_loadedCommands.get(a_commandId);
	}
	public boolean containsCommand(String a_commandId) {
		if (getCommand(a_commandId) != null) {
			return true;
		}
		return false;
	}

	protected CmdCommand getRegisteredCommand(String a_commandId) {
		// Linear, case-insensitive scan in registration order, so "-HELP" finds the command
		// registered as "-help"; the first matching key wins.
		for (Map.Entry<String, CmdCommand> entry : m_allRegisteredCommands.entrySet()) {
			final String cmdId = entry.getKey();
			if (cmdId.equalsIgnoreCase(a_commandId)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Keywords map to level bits ("all" gives 3, which covers levels 1 and 2); any other text is
	 * parsed as a number. A non-numeric word such as "-install" throws NumberFormatException and
	 * yields 0, which callers read as not a level request; the string "0" also yields 0.
	 */
	int levelRequest(String a_param) {
		if (a_param != null) {
			try {
				if (a_param.equalsIgnoreCase("all"))
					return 3;
				if (a_param.equalsIgnoreCase("hidden"))
					return 4;
				if (a_param.equalsIgnoreCase("undocumented"))
					return 8;
				if (a_param.equalsIgnoreCase("internal"))
					return 16;
				if (a_param.equalsIgnoreCase("dummy"))
					return 32;
				if (a_param.equalsIgnoreCase("deprecated"))
					return 64;
				
				return Integer.parseInt(a_param);
			} catch (NumberFormatException e) {
				// ignore since i just want to know if this is a level request
			}
		}

		return 0;
	}
	

	/**
	 * Register a command. Do not use directly.
	 */
	public void registerCommand(CmdCommand cmd) {
		// The command is stored under each of its ids; a reused id has already replaced the
		// earlier mapping when Check.fail is called.
		for (String id : cmd.getCommandIds()) {
			CmdCommand prev = m_allRegisteredCommands.put(id, cmd);
			if (prev != null) {
				Check.fail("Same id ({0}) used for two commands: {1}, {2}", id, prev.id(), cmd.id());
			}
		}
	}


	//	Return the tool label associated with a given name:
	private String findToolLable(String a_toolId) {
		// Row 0 holds tool ids and row 1 their labels, paired by index. A null or unknown id
		// matches nothing and gives "", which callers test with length() before printing.
		String[][] toolsArray = getToolsArray();
		for (int i = 0; i < toolsArray[0].length; i++) {
			if( toolsArray[0][i].equals(a_toolId)) return(toolsArray[1][i]);
		}
		return("");
	}

	//	Check the consistency of the loaded commands. The first inconsistent
	//	command is reported in the error message:
	private IStatus checkCommandConsistency() {
		// Commands are checked in the order they were first loaded; the first one with a problem
		// decides the returned error.
		Iterator<CmdCommand> commandsIt = m_loadedCommands.values().iterator();
		while (commandsIt.hasNext()) {
			CmdCommand cmd = commandsIt.next();
			StringBuffer message = null;
			
			// The three checks share one buffer, so missing tool, required and optional parents of
			// a command are reported in a single message; incompatible commands are checked only
			// if that message stayed null.
			message = checkToolId(message, cmd);
			message = checkRequiredCommands(message, cmd);
			message = checkOptionallyRequiredCommands(message, cmd);
			
			if (message != null) {
				return Statuses.ERROR.get(8015, message.toString());
			}
			
			IStatus st = checkForbiddenCommands(cmd);
			if (!st.isOK())
				return st;
		}

		return Status.OK_STATUS;
	}

	/**
	 * @param cmd 
	 * @return
	 */
	private IStatus checkForbiddenCommands (CmdCommand cmd) {
		// Any valid link to an incompatible command fails at once, naming both commands by their
		// string values.
		List<ICmdLink> parents = cmd.getIncompatibleCommands();
		Iterator<ICmdLink> linksIt = parents.iterator();
		while (linksIt.hasNext()) {
			ICmdLink link = linksIt.next();
			if (link.isValidLink()) {
				String cmdString = cmd.getStrVal();
				String conflictingCmdString = link.getParent().getStrVal();
				return Statuses.ERROR.get(8017, 
						Messages.Cmd_Error_Incompatible_Command, cmdString, conflictingCmdString);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * @param cmd
	 * @param message
	 * @return
	 */
	private StringBuffer checkOptionallyRequiredCommands (StringBuffer message, CmdCommand cmd) {
		// No optional parents means no constraint; otherwise one valid link is enough.
		List<ICmdLink> parents = cmd.getOptionalParents();
		if (parents.isEmpty()) {
			return message;
		}
		{
			// are we valid?
			Iterator<ICmdLink> linksIt = parents.iterator();
			while (linksIt.hasNext()) {
				ICmdLink link = linksIt.next();
				if (link.isValidLink()) {
					// we are fine
					return message;
				}
			}
		}
		
		boolean reported_header = false;
		Iterator<ICmdLink> linksIt = parents.iterator();
		while (linksIt.hasNext()) {
			ICmdLink link = linksIt.next();
			// Bit 4 marks hidden parents, which are left out of the listing; when every optional
			// parent is hidden, nothing is appended and the message is returned as it came in.
			if ((link.getParent().getLevel() & 4) != 0) {
				// we skip hidden
				continue;
			}
			if (!reported_header) {
				if (message == null) {
					// no message
					message = new StringBuffer();
					message.append(NLS.bind(Messages.Cmd_Error_No_Required_Parents, cmd.getStrVal()));
				}
				message.append("\n");
				message.append(Messages.Cmd_Error_No_Allowed_Commands_One);
				reported_header = true;
			}
			// - print command id
			message.append(' ').append(link.getParent().getCommandId());

		}
		return message;
	}

	/**
	 * @param cmd 
	 * @param message
	 * @return
	 */
	private StringBuffer checkRequiredCommands (StringBuffer message, CmdCommand cmd) {
		// Every invalid required link is listed after one shared header, so several missing
		// parents appear on one line.
		List<ICmdLink> parents = cmd.getRequiredParents();
		boolean reported_header = false;
		Iterator<ICmdLink> linksIt = parents.iterator();
		while (linksIt.hasNext()) {
			ICmdLink link = linksIt.next();
			if (link.getParent().id() != "-toolId") {
				// tool id links are reported by checkToolId
				if (!link.isValidLink()) {
					if (!reported_header) {
						if (message == null) {
							// no message
							message = new StringBuffer();
							message.append(NLS.bind(Messages.Cmd_Error_No_Required_Parents, cmd.getStrVal()));
						}
						message.append("\n");
						message.append(Messages.Cmd_Error_No_Allowed_Commands);
						reported_header = true;
					}
					// print cmd id
					message.append(' ').append(link.getParent().getCommandId());
				}
			}
		}
		return message;
	}

	/**
	 * @param cmd 
	 * @param message
	 * @return
	 */
	private StringBuffer checkToolId (StringBuffer message, CmdCommand cmd) {
		// Only links to the "-toolId" command are handled here; their allowed values are turned
		// into tool labels.
		List<ICmdLink> parents = cmd.getRequiredParents();
		boolean reported_header = false;
		Iterator<ICmdLink> linksIt = parents.iterator();
		while (linksIt.hasNext()) {
			ICmdLink link = linksIt.next();
			if (link.getParent().id() == "-toolId") {
				if (!link.isValidLink()) {
					if (!reported_header) {
						if (message == null) {
							// no message
							message = new StringBuffer();
							message.append(NLS.bind(Messages.Cmd_Error_No_Required_Parents, cmd.getStrVal()));
						}
						message.append("\n");
						message.append(Messages.Cmd_Error_No_Allowed_Executables);
						reported_header = true;
					}
					
					// The link is cast to CmdLinkParam1 to get the allowed tool ids; ids with no
					// label in the tools table are skipped.
					String[] allowedParentParams = ((CmdLinkParam1) link).allowedParentParameters();
					for (String allowedParentParam : allowedParentParams) {
						String name = findToolLable(allowedParentParam);
						if (name.length() > 0) {
							message.append("\n");
							message.append(name);
						}
					}
				}
			}
		}
		return message;
	}
	//	Load the given arguments into the registered CmdCommand objects
	//	and check their dependencies and consistency.
	IStatus loadCommandLineData(String[] a_cmdArray) {
		// Compared by reference, not content: passing the same array object again returns the
		// cached status without parsing, even if its elements were changed.
		if (m_originalCommandArguments == a_cmdArray) {
			// same array as last time - return the cached status
			return loadCommandLineData_Status;
		}
		// Clears all command state from the previous load before the new array is stored and
		// parsed.
		reset();
		m_originalCommandArguments = a_cmdArray;

		// Each stage runs only if the previous one returned OK, so dependency and consistency
		// checks never see a partly loaded command line.
		loadCommandLineData_Status = processCommandLine(a_cmdArray);
		if (loadCommandLineData_Status.isOK()) 
			loadCommandLineData_Status = processCommandDependencies();
		if (loadCommandLineData_Status.isOK())
			loadCommandLineData_Status = checkCommandConsistency();
		
		// - prepend tool info if possible 
		if (!loadCommandLineData_Status.isOK()) {
			StringBuffer msg = new StringBuffer();
			msg.append("\n"); //$NON-NLS-1$
			// With no "-toolId" loaded the lookup gets null, the label is "", and the tool line is
			// omitted.
			String toolL = findToolLable(getParam1StrVal("-toolId"));
			if (toolL.length() > 0) {
				msg.append(toolL).append(":").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			msg.append(NLS.bind(Messages.Cmd_Warning_Problem_In_Command_Line, Util.toString(m_originalCommandArguments, new Util.Formatter(" "))));
			msg.append("\n"); //$NON-NLS-1$
			msg.append(loadCommandLineData_Status.getMessage());
			msg.append("\n\n"); //$NON-NLS-1$
			msg.append(Messages.Cmd_Warning_use_help);
			msg.append("\n"); //$NON-NLS-1$
			// The new status wraps the failing one and carries the composed text as its message.
			loadCommandLineData_Status = Statuses.ST.createStatus(loadCommandLineData_Status, msg.toString());
		}
		
		return loadCommandLineData_Status;
	}

	/**
	 * The loop advances only through the iterator calls made by cmd.loadCommandLineData, which
	 * reads the command's own arguments.
	 */
	protected IStatus processCommandLine (String[] a_cmdArray) {
		final CmdIterator cmdData = new CmdIterator(a_cmdArray);

		while (cmdData.hasMoreArgs()) {
			
			final CmdCommand cmd = getRegisteredCommand(cmdData.getCurrentArg());
			// The first argument that matches no registered id stops the whole load with error
			// 8004.
			if (cmd == null) {
				return Statuses.ERROR.get(8004, 
					Messages.Cmd_Error_Unrecognized_Command_Line_argument, cmdData.getCurrentArg());
			}
			
			IStatus status = cmd.loadCommandLineData(this, cmdData);
			if (!status.isOK()) {
				return status;
			}
			
			// we have a new loaded command
			m_loadedCommands.put(cmd.id(), cmd);
		}
		
		return Status.OK_STATUS;
	}
	

	
	/**
	 * A command registered under several ids is reset once per id, since values() repeats it.
	 */
	void reset(){
		for (CmdCommand cmd : m_allRegisteredCommands.values()) {
			cmd.reset();
		}
		m_loadedCommands.clear();
		m_originalCommandArguments = null;
	}	

	String[] getCommandLine(){
		return(m_originalCommandArguments);
	}

	/**
	 * Null when the command was not loaded.
	 */
	protected String getParam1StrVal(String a_commandId) {
		CmdCommand cmd = getCommand(a_commandId);
		return cmd == null ? null : cmd.getParamStrVal(0);
	}

	protected Object getParam1ObjVal(String a_commandId) {
		CmdCommand cmd = getCommand(a_commandId);
		return cmd == null ? null : cmd.getParamObjVal(0);
	}	
	
	/**
	 * False both when the command was not loaded and when setParamVal rejects the value.
	 */
	boolean setParam1StrVal(String a_commandId, String a_val) {
		CmdCommand cmd = getCommand(a_commandId);
		if (cmd != null) {
			if (cmd.setParamVal(0, a_val)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Hands out the live map, so changes made through it affect getCommand and containsCommand.
	 */
	protected Map<String, CmdCommand> getLoadedCommands() {
		return m_loadedCommands;
	}
}
