/*
 * Runs short in-memory scripts named test.txt with the folder "folder" and checks the
 * RecordingLogger lines. It covers parameter substitution, comment and blank lines, failing on
 * unknown commands and bad arguments, Catch blocks, StopIfFailed, Call into a script file, and
 * ScoutLogger's record of the last error. Line numbers in the expected strings count every line,
 * blank and comment lines included.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The script rules of ScriptRunner: parameters, failing, Catch and StopIfFailed.
 */
public class ScriptRunnerRulesTest {

	private RecordingLogger logger = new RecordingLogger();
	private ScriptRunner scriptRunner = new ScriptRunner(logger);

	private boolean run(String... lines) {
		return scriptRunner.runScript("test.txt", String.join("\n", lines), "folder");
	}

	@Test
	public void replacesParametersBeforeEachLine() {
		scriptRunner.setParameter("Who", "world");
		assertTrue(run("  // a comment", "", "Set Greeting \"hello {Who}\"", "Log {Greeting} from {ScriptFolder}/{Missing}"));
		assertTrue(logger.calls.contains("log 4 hello world from folder/{Missing}"));
		assertEquals("completed test.txt", logger.calls.get(logger.calls.size() - 1));
		assertFalse(logger.calls.toString().contains("comment"));
	}

	@Test
	public void unknownCommandFailsAndStopsTheScript() {
		assertFalse(run("Log one", "Jump high", "Log never"));
		assertTrue(logger.calls.contains("error 2 Unknown command Jump"));
		assertTrue(logger.calls.contains("failed 2 Jump high"));
		assertFalse(logger.calls.toString().contains("never"));
		assertEquals("failed test.txt", logger.calls.get(logger.calls.size() - 1));
	}

	@Test
	public void waitSleepsTheGivenTime() {
		long start = System.currentTimeMillis();
		assertTrue(run("Wait 300"));
		long elapsed = System.currentTimeMillis() - start;
		// The upper bound of 900 ms allows for start-up but fails a wait far longer than asked.
		assertTrue(elapsed >= 300 && elapsed < 900);
	}

	@Test
	public void scoutLoggerKeepsTheLastError() {
		ScoutLogger scoutLogger = new ScoutLogger();
		assertFalse(new ScriptRunner(scoutLogger).runScript("test.txt", "Log one\nJump high", "folder"));
		assertEquals("Unknown command Jump", scoutLogger.getErrorMessage());
		assertEquals(2, scoutLogger.getErrorLineNo());
	}

	@Test
	public void catchRunsOnlyAfterAFailure() {
		assertTrue(run("Log one", "Catch", "Log cleanup"));
		assertFalse(logger.calls.toString().contains("cleanup"));

		assertFalse(run("Timeout x", "Log skipped", "Catch", "Log cleanup"));
		assertFalse(logger.calls.toString().contains("skipped"));
		assertTrue(logger.calls.contains("passed 4 Log cleanup"));
	}

	@Test
	public void stopIfFailedOffGoesOnAndStillFails() {
		assertFalse(run("StopIfFailed off", "Timeout x", "Log after", "StopIfFailed maybe"));
		assertTrue(logger.calls.contains("passed 3 Log after"));
		assertTrue(logger.calls.contains("error 4 StopIfFailed is on or off"));
		assertEquals("failed test.txt", logger.calls.get(logger.calls.size() - 1));
	}

	@Test
	public void callSharesParametersAndFailsWithTheCalledScript() {
		// The called file is read relative to the working directory, and it logs with the Greeting
		// set by the caller.
		assertTrue(run("Set Greeting hi", "Call scripts/ExampleCalled.txt"));
		assertTrue(logger.calls.contains("log 2 Called with hi"));
		assertTrue(logger.calls.contains("completed scripts/ExampleCalled.txt"));

		// A missing script makes the Call line fail with "Called script failed".
		assertFalse(run("Call scripts/NoSuchScript.txt"));
		assertTrue(logger.calls.contains("error 1 Called script failed"));
	}
}
