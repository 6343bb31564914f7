package com.ibm.cic.common.core.console.manager;

import com.ibm.cic.common.core.console.manager.rules.ConLineRules;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * This class is used to end to end test console UI.
 * 
 */
public class ConIOJunit extends ConIOSimple {

	/**
	 * Expected exchanges, consumed in order, one pair per input request.
	 */
	private List<IOPair>	m_ioPairs;
	/**
	 * -1 means no pair has been consumed yet. currentPair is null until the first input is
	 * requested.
	 */
	private int			m_currentPair;

	private String 		m_actualCurrentInput;
	private String[] 	m_actualCurrentOutput;

	private boolean 	m_debug = false;

	/**
	 * This input/output set that can be used by the JUnit test.
	 */
	public static class IOPair {
		private String		m_input;
		private String[]	m_outputRules;

		public String getInput() {
			return this.m_input;
		}

		public String[] getOutputRules() {
			return this.m_outputRules;
		}

		public IOPair(String input, String[] outputRules) {
			super();
			this.m_input = input;
			this.m_outputRules = outputRules;
		}
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("("+this.m_input+") "); //$NON-NLS-1$ //$NON-NLS-2$
			if(m_outputRules!=null){
				buf.append('\n');
				for (String rule : m_outputRules) {
					buf.append(rule);
					buf.append('\n');
				}
				buf.append('\n');
			}
			return buf.toString();
		}
	}

	/**
	 * Create the console IO with the list of input/output pairs expected.
	 * 
	 * @param a_ioList
	 */
	public ConIOJunit(IOPair[] a_ioList) {
		m_ioPairs =  new ArrayList<IOPair>();
		if (a_ioList != null) {
			for (IOPair p : a_ioList) {
				m_ioPairs.add(p);
			}
		}
		m_currentPair = -1;
	}

	public ConIOJunit(){
		this(null);
	}

	/**
	 * Dynamically add a new pair
	 * 
	 * @param a_input
	 * @param a_output
	 */
	public void addPair(String a_input, String[] a_output){
		addPair(new IOPair(a_input, a_output));
	}

	/**
	 * Dynamically add a new pair
	 * 
	 * @param a_input
	 * @param a_output
	 */
	public void addPair(int a_input, String[] a_output){
		// The number is sent as its decimal text, e.g. 3 becomes "3".
		addPair(Integer.toString(a_input), a_output);
	}

	/**
	 * Unlike the constructor, a null array here throws.
	 */
	public void addPair(IOPair[] a_pairs){
		for (IOPair p : a_pairs) {
			addPair(p);
		}
	}

	/**
	 * Dynamically add a new pair
	 * 
	 * @param a_pair
	 */
	public void addPair(IOPair a_pair){
		m_ioPairs.add(a_pair);
	}
	/**
	 * Turn debug on or off
	 * 
	 * @param a_debug true to print the debug output
	 */
	public void setDebug(boolean a_debug){
		m_debug = a_debug;
	}
	
	/**
	 * Clear the current list of input/output pairs.
	 */
	public void clear(){
		// Resetting the index makes the next request read pair 0 again.
		m_ioPairs.clear();
		m_currentPair = -1;
	}

	IOPair nextPair(){
		// The index advances even when no pair is left. After the list runs out it sits past the
		// end and currentPair returns null.
		if(m_ioPairs.size()>++m_currentPair){
			return m_ioPairs.get(m_currentPair);
		}else{
			return null;
		}
	}

	IOPair currentPair(){
		if(m_ioPairs.size()>m_currentPair && m_currentPair>=0){
			return m_ioPairs.get(m_currentPair);
		}else{
			return null;
		}
	}
	
	@Override
	protected String retrieveInput(IConManager a_conManager) {
		m_actualCurrentInput = generateInput(a_conManager);
		// A null input means an error status was just set. Returning the status text instead ends
		// the non-null loop in getUserInput.
		if(m_actualCurrentInput==null){
			// error happened
			m_actualCurrentInput = getStatus().toString();
		}
		return m_actualCurrentInput;
	}
	
	/**
	 * Evaluate the requested input and return one that will be accepted
	 * 
	 * 
	 * @param a_conManager The Console Manager
	 * @return String An answer that is expected to match to result in success
	 */
	private String generateInput(IConManager a_conManager){
		String return_value = null;
		IOPair pair = nextPair();
		if(pair!=null){
			
			String input = pair.getInput();
			dump("Requested input: '" + input+"'"); //$NON-NLS-1$ //$NON-NLS-2$
			/**
			 * Is the the input a rule. 
			 */
			if(ConLineRules.isRule(input, 0)){
				// The input is a rule on how to find our desired input
				IConLineMatcher inputSearchRule = ConLineRules.createMatcher(input);
				// A null matcher means the rule text is malformed (code 6450).
				if(inputSearchRule==null){
					createErrorStatus(6450, "Incorrect input rule format: '"//$NON-NLS-1$
							+ input + "' in: \n" + dumpCurrentOutput(null) + '\n'); //$NON-NLS-1$
				}else{
					// Try to find the expected input by evaluating the input rule.
					return_value = a_conManager.getCurrentPage().findKey(inputSearchRule);
					// Did we find the input we were looking for
					if(return_value==null){
						StringBuffer buf = new StringBuffer();
						createErrorStatus(6452, "No match for rule (" + pair.getInput()+") " +"in output:\n" + dumpCurrentOutput(buf));
					}else{
						dump("Actual    input: '" + return_value+"'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}else{	
				return_value = input;
			}
		}else{
			// Code 6451: more inputs were requested than pairs were defined.
			createErrorStatus(6451, "The test ran out of input pairs before it finished. " +
					"You must define enough pairs to exit IM before the test terminates.");
		}
		
		return return_value;
	}
	/**
	 * Get the nth rule for this pair
	 * 
	 * 
	 * @param pair
	 * @param index The nth index
	 * @return The rule string or null if not found
	 */
	String getCurrentRule(IOPair pair, int index){
		String[] outputRules = pair.getOutputRules();
		// A null rule, from no rules or an index past the end, stops the matching loop in display.
		if(outputRules!=null && index<outputRules.length){
			return outputRules[index];
		}else{
			return null;
		}
	}
	
	@Override
	public IStatus display(String s) {
		// Output is checked against the pair whose input was sent last. Output shown before the
		// first input, or after the pairs run out, is not checked.
		m_actualCurrentOutput = getLines(s);
		
		dump(dumpCurrentOutput(null));
		IOPair pair = currentPair();
		if(pair!=null){

			int ruleIndex = 0;
			IConLineMatcher matcher = null;
			String currentRule = null;
			
			// Rules are applied in order to successive lines. The loop stops when either the lines
			// or the rules run out.
			for(int outputIndex=0; outputIndex < m_actualCurrentOutput.length && (currentRule = getCurrentRule(pair, ruleIndex))!=null ; outputIndex++){
				String currentLine = m_actualCurrentOutput[outputIndex];
				/**
				 * Create the current matcher
				 */
				if(matcher==null){
					matcher = ConLineRules.createMatcher(currentRule);
				}
				/**
				 * Check if there is something wrong with the rule
				 */
				if(matcher==null){
					// null indicates bad rule. return a bad status with info.
					createErrorStatus(6450, "Incorrect output rule format: '"//$NON-NLS-1$
							+ currentRule + "' for input '"+pair.getInput()+"'" //$NON-NLS-1$ //$NON-NLS-2$
							+ " actual:" + m_actualCurrentInput + " in \n" //$NON-NLS-1$ //$NON-NLS-2$
							+"line #"+outputIndex+" '"+currentLine + "' of: \n"//$NON-NLS-2$//$NON-NLS-1$
							+dumpCurrentOutput(null)+'\n'); //$NON-NLS-1$
					return getStatus();
				}

				/**
				 * Compare the output to the rule and react accordingly.
				 */
				switch (matcher.matches(currentLine)){
					case -1:
					{
						// Invalid output
						StringBuffer errorText = new StringBuffer();
						errorText.append("\nNo match found for Output!\n"+ //$NON-NLS-1$
										" Rule '" + currentRule + "'\n"+ //$NON-NLS-1$ //$NON-NLS-2$
										"in line #"+outputIndex+" '"+currentLine + "'\n"); //$NON-NLS-1$ //$NON-NLS-2$
						dumpCurrentOutput(errorText);
						dumpCurrentOutputRules(pair, errorText);
						createErrorStatus(6452, errorText.toString());
						return getStatus();						
					}
					case 1:
						// The current rule is done. Getting ready for the next rule
						ruleIndex++;
						// A NEW MATCHER MUST BE CREATED
						matcher = null;
						break;
					default:
						// Keep the current rule for the next line
						break;
				}
			}
			/**
			 * Check if the controlling rule found a match or not
			 */
			if(matcher!=null){
				StringBuffer errorText = new StringBuffer();
				errorText.append("\nNo rule match!\n"+ //$NON-NLS-1$ 
								" Output rule:'"+currentRule+"'\n"+ //$NON-NLS-1$ //$NON-NLS-2$
								" for input: '"+pair.getInput()+"'\n"); //$NON-NLS-1$ //$NON-NLS-2$
				dumpCurrentOutput(errorText);
				dumpCurrentOutputRules(pair, errorText);
				createErrorStatus(6452, errorText.toString());		
			}
		}
		// The status is never reset to OK here, so after a failure every later call keeps
		// returning the last error.
		return getStatus();
	}

	/**
	 * Split the string into each line
	 * 
	 * 
	 * @param s The source string
	 * @return An array corresponding to the line breaks defined in the string.
	 */
	private String[] getLines(String s){
		// readLine drops line terminators. For example, "a\nb\n" gives ["a","b"], and "" gives an
		// empty array.
		List<String> return_value = new ArrayList<String>();
		StringReader sr = new StringReader(s);

		BufferedReader br = new BufferedReader(sr);
		String strLine;
		try {
			while ((strLine = br.readLine()) != null)  {
				return_value.add(strLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return  return_value.toArray(new String[return_value.size()]);
	}
	
	@Override
	public String toString() {
		super.toString();
		IOPair pair = currentPair();
		if(pair!=null){
			return "Current pair["+m_currentPair+"]:" + pair+ "Actual Input : '"+ //$NON-NLS-1$ //$NON-NLS-2$
								m_actualCurrentInput + "' "+dumpCurrentOutput(null) + super.toString();//$NON-NLS-1$
		}
		return "Index: ["+ m_currentPair+ "]"+dumpCurrentOutput(null) + super.toString();//$NON-NLS-1$
	}
	
	/**
	 * Appends to the given buffer, or a new one, and returns the buffer's whole content.
	 */
	private String dumpCurrentOutput(StringBuffer buf){
		if(buf==null){
			buf = new StringBuffer();
		}
		
		buf.append("##### output START\n"); //$NON-NLS-1$
		if(this.m_actualCurrentOutput!=null){
			for (String line : this.m_actualCurrentOutput) {
				buf.append(line+'\n');
			}
		}
		buf.append("##### output END\n"); //$NON-NLS-1$
		return buf.toString();		
	}
	/**
	 * Callers reach this only after reading a rule from the pair, so outputRules is non-null here.
	 */
	private String dumpCurrentOutputRules(IOPair pair, StringBuffer buf){
		if(buf==null){
			buf = new StringBuffer();
		}
		
		String[] outputRules = pair.getOutputRules();
		buf.append("##### rules START\n"); //$NON-NLS-1$
		for (String line : outputRules) {
			buf.append(line+'\n');
		}
		
		buf.append("##### rules END\n"); //$NON-NLS-1$
		return buf.toString();		
	}
	
	/**
	 * Prints only while debug is on.
	 */
	private void dump(String msg){
		if(m_debug){
			System.out.println(msg);
		}
	}

}
