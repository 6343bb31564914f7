/*
 * Splits the text read from a Reader into an argument array using StreamTokenizer's default
 * syntax. Words, quoted strings and numbers each become one element, and numbers are rendered as
 * doubles, so 5 becomes "5.0".
 */
package com.ibm.cic.common.core.utils;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.LinkedList;
import java.util.List;

public class CommandLineParser {

	private final StreamTokenizer tokenizer;

	public CommandLineParser(Reader reader) {
		tokenizer = new StreamTokenizer(reader);
	}

	public String[] parse() throws Exception {
		List tokens = new LinkedList();
		boolean reset = true;
		StringBuffer buf = new StringBuffer();

		while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
			switch (tokenizer.ttype) {
			case StreamTokenizer.TT_WORD:
				if (reset) {
					tokens.add(tokenizer.sval);
				} else {
					buf.append(tokenizer.sval);
					tokens.add(buf.toString());
					buf = new StringBuffer();
				}
				reset = true;
				break;
			case StreamTokenizer.TT_NUMBER:
				tokens.add(String.valueOf(tokenizer.nval));
				reset = true;
				break;
			case StreamTokenizer.TT_EOL:
				//eol
				break;
			default:
				// A lone '-' (one not followed by a digit, which would have made it a negative
				// number) is held in buf and prefixed to the next word; a second '-' before that
				// word is dropped, so --verbose yields -verbose.
				if (tokenizer.ttype == '-') {
					if (reset) {
						buf.append((char) tokenizer.ttype);
						reset = false;
					}
				} else {
					if (tokenizer.sval != null) {
						tokens.add(tokenizer.sval);
						reset = true;
					}
				}
			}
		}
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}
}
