/*
 * Unit tests, run on the plain class path, of the command-line tokenizer, the comma-separated
 * name=value parser, id validation and the Check assertions.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/** Argument parsing (CommandLineParser, NamedArgumentParserUtil, ParserUtil, Check). */
public class ArgumentParsingTest {

	@Test
	public void commandLineJoinsDashesWithTheirWords() throws Exception {
		// A double dash is cut to one, double and single quotes group words that contain spaces,
		// and a newline separates tokens just as a space does.
		String[] args = new CommandLineParser(new StringReader("install -acceptLicense\n--repositories \"my repo\" 'x y'")).parse();
		assertArrayEquals(new String[] { "install", "-acceptLicense", "-repositories", "my repo", "x y" }, args);
	}

	/** Records what the parser reports. */
	private static class Recorder extends NamedArgumentParserUtil.NamedArgumentParser {
		/**
		 * Events are kept in the order the callbacks fire, so the test checks the order as well as
		 * the content.
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		protected void onParsedNameOnly(String name) {
			events.add("name:" + name);
		}

		@Override
		protected void onParsedNameValue(String name, String value) {
			events.add(name + "=" + value);
		}

		@Override
		protected void onParsedArgsCount(int count) {
			events.add("count:" + count);
		}

		@Override
		protected void onEmptyArg() {
			events.add("empty");
		}
	}

	@Test
	public void namedArgumentsAreSplitAndJoined() throws Exception {
		Recorder r = new Recorder();
		// The count of five entries comes first. Spaces around names and values are trimmed, and
		// only the first '=' splits, so 1.0=x stays the value. A bare word is a name only, the
		// empty entry between commas is reported as empty, and the trailing one as a name-only
		// event with an empty name.
		r.parse(" id = a.b , version=1.0=x,flag,,");
		assertEquals(java.util.Arrays.asList("count:5", "id=a.b", "version=1.0=x", "name:flag", "empty", "name:"), r.events);

		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", "a");
		map.put("flag", null);
		// unparse joins entries with ', ' in the map's order and writes a name alone when its
		// value is null.
		assertEquals("id=a, flag", r.unparse(map));
	}

	@Test
	public void idsAreValidated() {
		// Letters, digits, '_' and '-' pass, while an empty id or one with a dot gives an ERROR
		// status whose message quotes the id.
		assertTrue(ParserUtil.validateId("com_ibm-x1").isOK());
		IStatus empty = ParserUtil.validateId("");
		assertTrue(empty.matches(IStatus.ERROR));
		IStatus bad = ParserUtil.validateId("a.b");
		assertTrue(bad.matches(IStatus.ERROR));
		assertTrue(bad.getMessage(), bad.getMessage().contains("a.b"));
		// An accented letter is not a token character.
		assertFalse(ParserUtil.isTokenChar('\u00e9'));
	}

	@Test
	public void checksThrowWithTheirMessages() {
		String s = "x";
		// notNull returns its argument, so it can wrap an expression.
		assertSame(s, Check.notNull(s));
		Check.isTrue(true, "never");
		try {
			// The message is a pattern whose {0} and {1} are filled from the trailing arguments,
			// and a failed check throws AssertionError.
			Check.notTrue(true, "{0} and {1}", "a", 2);
			fail();
		} catch (AssertionError e) {
			assertEquals("a and 2", e.getMessage());
		}
		try {
			// An Object[] given as the message is shown in its list form.
			Check.notNull(null, new Object[] { "x", 1 });
			fail();
		} catch (AssertionError e) {
			assertEquals("[x, 1]", e.getMessage());
		}
	}
}
