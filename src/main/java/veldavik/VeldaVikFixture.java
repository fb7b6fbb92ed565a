/*
 * Fixture that runs one script command per execute call. Every ScriptRunner callback is ignored,
 * so no output or errors are recorded.
 */
package veldavik;

import java.awt.image.BufferedImage;

public class VeldaVikFixture implements ScriptRunnerInterface {

	private ScriptRunner scriptRunner = new ScriptRunner(this);
	
	public boolean execute(String command) throws StopTestException {
		//execute the passed command
		
		boolean result = scriptRunner.runScript(null, command, "");
		if (!result) {
			// A failure ends the test with an exception that names the command, so the method
			// returns only true.
			throw new StopTestException("Failed to execute: " + command);
		} else {
			return true;
		}
	}

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
		// Ignore
	}

	public void recover(String scriptFilename) {
		// Ignore
	}
	
	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		// Ignore
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		// Ignore
	}

	public void scriptStarted(String scriptFilename) {
		// Ignore
	}

	public void scriptFailed(String scriptFilename) {
		// Ignore
	}

	public void scriptCompleted(String scriptFilename) {
		// Ignore
	}
	
	public void scriptStopped(String scriptFilename) {
		// Ignore
	}
}
