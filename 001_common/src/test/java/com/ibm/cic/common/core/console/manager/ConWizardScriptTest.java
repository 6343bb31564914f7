package com.ibm.cic.common.core.console.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.console.ConCommonCommandKeys;
import com.ibm.cic.common.core.console.actions.AConActionList;
import com.ibm.cic.common.core.console.actions.ConActionExit;
import com.ibm.cic.common.core.console.manager.ConIOJunit.IOPair;
import com.ibm.cic.common.core.console.manager.rules.ConLineRules;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.console.pages.AConPage;
import com.ibm.cic.common.core.console.pages.AConPageWizard;
import com.ibm.cic.common.core.console.views.ConViewList;
import com.ibm.cic.common.core.console.views.ConViewText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * A two-page wizard, as an application declares one, driven by a script of inputs and
 * output rules: an invalid entry is reported above the page shown again, a menu key is picked by
 * its label, Next shows the second page under the header of the first, Finish ends the run. A
 * script that does not fit the screens stops the run with its error.
 */
public class ConWizardScriptTest {

	private static class Choice extends AConActionList {
		String chosen;

		@Override
		public void run(IConManager a_conManager) {
			chosen = getContextEntry().getName();
		}
	}

	private static class Manager extends AConManager {
		final Choice choice = new Choice();

		Manager(IConIO io) {
			super(io, "App"); //$NON-NLS-1$
		}

		@Override
		protected AConPage getWelcomePage() {
			return new AConPageWizard(this) {
				{
					addPage(new AConPage(conManager()) {
						@Override
						public void init() {
							setHeaderView("Options"); //$NON-NLS-1$
							ConViewList list = new ConViewList("Choose an option:"); //$NON-NLS-1$
							list.addEntry("Option A", "1", choice); //$NON-NLS-1$ //$NON-NLS-2$
							list.addEntry("Option B", "2", choice); //$NON-NLS-1$ //$NON-NLS-2$
							addView(list);
							super.init();
						}

						@Override
						public boolean isPageComplete() {
							return choice.chosen != null;
						}
					});
					addPage(new AConPage(conManager()) {
						@Override
						public void init() {
							setHeaderView("Summary"); //$NON-NLS-1$
							addView(new ConViewText("Page two")); //$NON-NLS-1$
							super.init();
						}
					});
					setFinishButtonKeyName(ConCommonCommandKeys.keys_Finish, "Finish"); //$NON-NLS-1$
				}

				@Override
				protected boolean canFinish() {
					return true;
				}

				@Override
				protected AConActionList getFinishAction() {
					return ConActionExit.INSTANCE;
				}

				@Override
				protected AConActionList getCancelAction() {
					return ConActionExit.INSTANCE;
				}
			};
		}
	}

	@Test
	public void runsWizardScript() {
		ConIOJunit io = new ConIOJunit(new IOPair[] {
				new IOPair("X", new String[] { "${startsWith:The entry \"X\" is not valid}", //$NON-NLS-1$ //$NON-NLS-2$
						"${skipUntil:${equals:=====> Options}}", "${skipUntil:${endsWith:2. Option B}}" }), //$NON-NLS-1$ //$NON-NLS-2$
				new IOPair("${contains:Option B}", new String[] { "${skipUntil:${contains:N. Next}}" }), //$NON-NLS-1$ //$NON-NLS-2$
				new IOPair("${contains:Next}", new String[] { "${skipUntil:${equals:=====> Options> Summary}}", //$NON-NLS-1$ //$NON-NLS-2$
						"${skipUntil:${equals:Page two}}", "${skipUntil:${and:${contains:B. Back}${not:${contains:Next}}}}" }), //$NON-NLS-1$ //$NON-NLS-2$
				new IOPair("F", null) }); //$NON-NLS-1$
		Manager manager = new Manager(io);
		IStatus status = manager.run();
		assertTrue(status.toString(), status.isOK());
		assertEquals("Option B", manager.choice.chosen); //$NON-NLS-1$
		assertEquals(null, manager.getCurrentPage());
	}

	/** The same wizard answered line by line from piped standard input. */
	@Test(timeout = 20000)
	public void runsWizardFromPipedInput() {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("2\nN\nF\n".getBytes())); //$NON-NLS-1$
		try {
			Manager manager = new Manager(new ConIOSimple());
			assertTrue(manager.run().isOK());
			assertEquals("Option B", manager.choice.chosen); //$NON-NLS-1$
		} finally {
			System.setIn(in);
		}
	}

	/** Standard input that ends before the wizard does stops the run with an error. */
	@Test(timeout = 20000)
	public void endOfPipedInputStopsTheRun() throws Exception {
		InputStream in = System.in;
		// the reader over standard input is kept across runs; drop it so this run reads its own
		java.lang.reflect.Field stdin = ConIOSimple.class.getDeclaredField("s_stdin"); //$NON-NLS-1$
		stdin.setAccessible(true);
		stdin.set(null, null);
		System.setIn(new ByteArrayInputStream("2\n".getBytes())); //$NON-NLS-1$
		try {
			assertEquals(IStatus.ERROR, new Manager(new ConIOSimple()).run().getSeverity());
		} finally {
			System.setIn(in);
			stdin.set(null, null);
		}
	}

	@Test
	public void scriptMistakesStopTheRun() {
		// the output after the input does not match the rule
		assertEquals(6452, new Manager(new ConIOJunit(new IOPair[] { new IOPair("1", //$NON-NLS-1$
				new String[] { "${skipUntil:${contains:Page two}}" }) })).run().getCode()); //$NON-NLS-1$
		// an input rule with an unknown name
		assertEquals(6450, new Manager(new ConIOJunit(new IOPair[] { new IOPair("${first:Option}", null) })).run().getCode()); //$NON-NLS-1$
		// an input rule that no menu entry matches
		assertEquals(6452, new Manager(new ConIOJunit(new IOPair[] { new IOPair("${contains:Option C}", null) })).run().getCode()); //$NON-NLS-1$
		// more inputs asked for than given
		assertEquals(6451, new Manager(new ConIOJunit(new IOPair[] { new IOPair("1", null) })).run().getCode()); //$NON-NLS-1$
	}

	/** An or rule whose first rule takes no argument and whose next one does. */
	@Test
	public void orRuleStartingWithARuleWithoutArgument() {
		IConLineMatcher rule = ConLineRules.createMatcher("${or:${noOutput}${equals:Page two}}"); //$NON-NLS-1$
		assertEquals(1, rule.matches("Page two")); //$NON-NLS-1$
	}
}
