/*
 * Runs the two fixtures through the code FitNesse uses. Fit's Fixture.doTables reads an HTML table
 * whose first row names VeldaVikColumnFixture and whose second row binds the command, run() and
 * errorMessage() columns, then counts right and wrong cells. Slim's StatementExecutor creates
 * VeldaVikFixture by class name and calls execute on it. In both, a Verify of a missing image is
 * the failing step.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import fit.Fixture;
import fit.Parse;
import fitnesse.slim.SlimException;
import fitnesse.slim.StatementExecutor;

/**
 * The two fixtures, run by Fit's and Slim's own code as FitNesse runs them.
 */
public class FixturesTest {

	@Test
	public void columnFixtureFailsEveryRowAfterAFailure() throws Exception {
		Parse table = new Parse("<table><tr><td>veldavik.VeldaVikColumnFixture</td></tr>"
				+ "<tr><td>command</td><td>run()</td><td>errorMessage()</td></tr>"
				+ "<tr><td>Log one</td><td>Passed</td><td></td></tr>"
				+ "<tr><td>Verify images/missing.png</td><td>Passed</td><td></td></tr>"
				+ "<tr><td>Log two</td><td>Failed</td><td></td></tr></table>");
		Fixture fixture = new Fixture();
		fixture.doTables(table);

		// The rows expect Passed, Passed and Failed. The Verify row is wrong, and the last row
		// reports Failed even though Log two would pass on its own, which gives 2 right and 1
		// wrong.
		assertEquals(2, fixture.counts.right);
		assertEquals(1, fixture.counts.wrong);
		// In table.at(0, row, column), row 3 is the Verify row and column 2 is its errorMessage()
		// cell. Row 4 must not repeat that message.
		assertTrue(table.at(0, 3, 2).body.contains("Cannot load image images/missing.png"));
		assertFalse(table.at(0, 4, 2).body.contains("Cannot load image"));
	}

	@Test
	public void slimStopsTheTestAtAFailingCommand() throws Exception {
		StatementExecutor executor = new StatementExecutor();
		executor.create("fixture", "veldavik.VeldaVikFixture");

		assertEquals("true", String.valueOf(executor.call("fixture", "execute", "Log one")));
		assertFalse(executor.stopHasBeenRequested());
		try {
			executor.call("fixture", "execute", "Verify images/missing.png");
			fail();
		} catch (SlimException e) {
			// The exception text carries Slim's ABORT_SLIM_TEST marker and the StopTestException
			// class, and afterwards the executor reports that a stop was requested.
			assertTrue(e.toString().startsWith("__EXCEPTION__:ABORT_SLIM_TEST:veldavik.StopTestException: Failed to execute: Verify"));
		}
		assertTrue(executor.stopHasBeenRequested());
	}
}
