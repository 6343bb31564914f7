/*
 * Models one command line command. Its definition (ids, parameters, rank and links to other
 * commands) is set by the constructor and the add methods. The value and parameter values loaded
 * from a CmdIterator change per run and are cleared by reset. The copy constructor reuses a
 * definition with fresh parameters. The link lists are read by requires and checkToolConsistency,
 * and the getters hand them out directly.
 */
package com.ibm.cic.common.core.cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A command of the command line, for example '-install'. It is known under one or more ids (the
 * first is its id), takes the parameters described by its {@link CmdParameters} and may require,
 * optionally require or exclude other commands through links.
 * <p>
 * Once loaded, the string value of the command is the argument it was given as.
 */
public class CmdCommand extends ACmdBase {

	/**
	 * Main commands are what the user asks for (for example '-install'); regular commands are
	 * options of main commands. The help lists main commands, and under each one the regular
	 * commands that require it.
	 */
	public enum CommandRank {
		MAIN, REGULAR
	}

	/**
	 * Id of the command whose loaded first parameter names the tool; checkToolConsistency compares
	 * each required parent's id with it.
	 */
	private static final String TOOL_ID = "-toolId"; //$NON-NLS-1$

	/**
	 * All ids of the command; the first is also passed to the base class as the id, and
	 * findCommand compares against each one.
	 */
	private final List<String> m_ids;
	private final CommandRank m_rank;
	private final CmdParameters m_parameters;
	private boolean m_techPreview = false;
	/**
	 * Links read by requires and checkToolConsistency. The getters return these lists themselves,
	 * so changes made through them change the command.
	 */
	private final List<ICmdLink> m_requiredParents;
	private final List<ICmdLink> m_optionalParents;
	private final List<ICmdLink> m_incompatibleCommands;

	/**
	 * @param a_ids
	 *            the ids the command is known under, the first being its id
	 * @param a_header
	 *            short description shown in the help
	 * @param a_parameters
	 *            the parameters the command takes
	 * @param a_rank
	 *            main command or regular option
	 */
	public CmdCommand(String[] a_ids, String a_header, CmdParameters a_parameters, CommandRank a_rank) {
		// a_ids must hold at least one id, or reading element 0 throws
		// ArrayIndexOutOfBoundsException.
		super(a_ids[0], a_header);
		// Arrays.asList gives a fixed-size view backed by a_ids, so later writes to that array
		// show through m_ids.
		m_ids = Arrays.asList(a_ids);
		m_parameters = a_parameters;
		m_rank = a_rank;
		m_requiredParents = new ArrayList<ICmdLink>();
		m_optionalParents = new ArrayList<ICmdLink>();
		m_incompatibleCommands = new ArrayList<ICmdLink>();
	}

	/**
	 * A command without parameters (a switch).
	 */
	public CmdCommand(String a_id, String a_header, CommandRank a_rank) {
		// A parameterless command is built from one unnamed string parameter with both counts set
		// to 0.
		this(new String[] { a_id }, a_header, new CmdParameters(new CmdParamStr("", null), 0, 0), a_rank); //$NON-NLS-1$
	}

	/**
	 * Copies the definition of the command; the loaded value and parameters are not copied.
	 */
	public CmdCommand(CmdCommand a_original) {
		super(a_original.id(), a_original.getHeader());
		// The id list is shared with the original rather than copied. The link lists below are
		// copied, so links added to the copy leave the original unchanged.
		m_ids = a_original.m_ids;
		m_parameters = new CmdParameters(a_original.m_parameters);
		m_rank = a_original.m_rank;
		m_techPreview = a_original.m_techPreview;
		m_requiredParents = new ArrayList<ICmdLink>(a_original.m_requiredParents);
		m_optionalParents = new ArrayList<ICmdLink>(a_original.m_optionalParents);
		m_incompatibleCommands = new ArrayList<ICmdLink>(a_original.m_incompatibleCommands);
		setDescription(a_original.getDescription());
		setUseExample(a_original.getUseExample());
		setLevel(a_original.getLevel());
	}

	/**
	 * Stores the current argument as the value of the command and loads the parameters that
	 * follow it.
	 */
	@Override
	IStatus loadCommandLineData(ACmdManager cm, CmdIterator cmdData) {
		// The argument that matched, exactly as typed and in any case, becomes the command's
		// value. It is consumed before the parameters load, so they start at the next argument.
		setStrValue(cmdData.getCurrentArg());
		cmdData.consumeCurrentArg();
		return m_parameters.loadCommandLineData(cm, cmdData);
	}

	@Override
	public void reset() {
		// Clears the base-class state, then the loaded parameter values; ids, rank and links stay
		// as defined.
		super.reset();
		m_parameters.reset();
	}

	public Iterable<String> getCommandIds() {
		return m_ids;
	}

	public String getCommandId() {
		return id();
	}

	/**
	 * @return this command if the argument is one of its ids (case is ignored), else null
	 */
	public CmdCommand findCommand(String a_arg) {
		// Example: with ids {"-keyring", "-kr"}, the argument "-KR" matches the second id and this
		// command is returned.
		for (String id : m_ids) {
			if (id.equalsIgnoreCase(a_arg)) {
				return this;
			}
		}
		return null;
	}

	public CmdParameters getParameters() {
		return m_parameters;
	}

	public String getParamStrVal(int i) {
		return m_parameters.getParamStrVal(i);
	}

	public Object getParamObjVal(int i) {
		return m_parameters.getParamObjVal(i);
	}

	public boolean setParamVal(int i, String a_val) {
		return m_parameters.setParamVal(i, a_val);
	}

	/**
	 * The first line of the help of the command: its ids and the id of its parameter, for example
	 * "-keyring, -kr &lt;file&gt;".
	 */
	public String getSummary() {
		// Ids are joined with ", " in declaration order. The <...> part is added only when the
		// parameter id is neither null nor empty, so a switch shows its ids alone.
		StringBuilder sb = new StringBuilder();
		for (String id : m_ids) {
			if (sb.length() > 0) {
				sb.append(", "); //$NON-NLS-1$
			}
			sb.append(id);
		}
		String paramId = m_parameters.getId();
		if (paramId != null && paramId.length() > 0) {
			sb.append(" <").append(paramId).append('>'); //$NON-NLS-1$
		}
		return sb.toString();
	}

	public boolean isTechPreview() {
		return m_techPreview;
	}

	public void setTechPreview(boolean a_techPreview) {
		m_techPreview = a_techPreview;
	}

	public CommandRank getCommandRank() {
		return m_rank;
	}

	public boolean isMain() {
		return m_rank == CommandRank.MAIN;
	}

	public boolean isRegular() {
		return m_rank == CommandRank.REGULAR;
	}

	/**
	 * @return true if the given command is a required or optionally required parent of this one
	 */
	public boolean requires(CmdCommand a_parent) {
		// Parents are compared by identity, so a command made with the copy constructor does not
		// count as the same parent.
		for (ICmdLink link : m_requiredParents) {
			if (link.getParent() == a_parent) {
				return true;
			}
		}
		for (ICmdLink link : m_optionalParents) {
			if (link.getParent() == a_parent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return false if a tool is given ('-toolId' is loaded) and this command is tied to other
	 *         tools, true otherwise
	 */
	public boolean checkToolConsistency() {
		// Only required links to a loaded -toolId are checked. isValidLink on such a link, for
		// example a CmdLinkParam1, decides whether the given tool is one this command allows.
		for (ICmdLink link : m_requiredParents) {
			CmdCommand parent = link.getParent();
			if (TOOL_ID.equals(parent.id()) && parent.isLoaded() && !link.isValidLink()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every required parent must be present with this command.
	 */
	public void addRequiredParent(ICmdLink a_link) {
		// Duplicates are not checked; adding the same parent twice adds two links.
		m_requiredParents.add(a_link);
	}

	public void addRequiredParent(CmdCommand a_parent) {
		addRequiredParent(new CmdLink(a_parent));
	}

	/**
	 * At least one of the optional parents must be present with this command.
	 */
	public void addOptionalParent(ICmdLink a_link) {
		m_optionalParents.add(a_link);
	}

	public void addOptionalParent(CmdCommand a_parent) {
		addOptionalParent(new CmdLink(a_parent));
	}

	/**
	 * An incompatible command cannot be used together with this command.
	 */
	public void addIncompatibleCommand(CmdCommand a_command) {
		// Wraps the command in a plain CmdLink; unlike the parent lists, there is no overload that
		// takes an ICmdLink.
		m_incompatibleCommands.add(new CmdLink(a_command));
	}

	public List<ICmdLink> getRequiredParents() {
		return m_requiredParents;
	}

	public List<ICmdLink> getOptionalParents() {
		return m_optionalParents;
	}

	public List<ICmdLink> getIncompatibleCommands() {
		return m_incompatibleCommands;
	}
}
