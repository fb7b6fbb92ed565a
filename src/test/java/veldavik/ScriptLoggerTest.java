/*
 * Receives ScriptRunner callbacks for tests. It ignores step, recovery and execution messages,
 * remembers the latest error message and line, and turns a script failure into a JUnit assertion
 * failure. The stored error is cleared when a script starts, completes or stops, so a failure
 * reports only an error logged during the current run.
 */
package veldavik;

import java.awt.image.BufferedImage;

import org.junit.Assert;

/**
 * This is a sample implementation of a script logger.
 * A failed script makes the test fail with the last logged error.
 */
public class ScriptLoggerTest implements ScriptRunnerInterface {
   private String errorMessage = null;
   private int errorLineNo = 0;

	@Override
	public void stepExecutionStatus(String scriptFilename, String stepMessage, int stepLineNo, boolean passed, BufferedImage screenCapture) {
	}

	@Override
	public void recover(String scriptFilename) {
	}


	@Override
	public void executionLogMessage(String scriptFilename, String stepMessage, int stepLineNo) {
	}

	/**
	 * Later errors overwrite earlier ones, so only the last logged error is reported.
	 */
	@Override
	public void errorLogMessage(String scriptFilename, String message, int stepLineNo) {
      errorMessage = message;
      errorLineNo = stepLineNo;
	}

	@Override
	public void scriptStarted(String scriptFilename) {
      errorMessage = null;
      errorLineNo = 0;
	}

	/**
	 * Without a logged error, the failure message names only the script.
	 */
	@Override
	public void scriptFailed(String scriptFilename) {
      if (errorMessage != null)
         Assert.fail("Script: \"" + scriptFilename + "\", Line: " + errorLineNo + ", Message: \"" + errorMessage + "\"");
      else
         Assert.fail("Script: \"" + scriptFilename + "\"");
	}

	@Override
	public void scriptCompleted(String scriptFilename) {
      errorMessage = null;
      errorLineNo = 0;
	}

	@Override
	public void scriptStopped(String scriptFilename) {
      errorMessage = null;
      errorLineNo = 0;
	}
	
}
