package veldavik;

import java.awt.image.BufferedImage;

/**
 * ScoutLogger implements an alternative logging solution that 
 * creates an object that collects the last error.
 */
public class ScoutLogger implements ScriptRunnerInterface {
	/**
	 * null with line 0 means no error recorded since the last start, completion or stop.
	 */
	private String errorMessage = null;
	private int errorLineNo = 0;

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
		// Do nothing...
	}

	public void recover(String scriptFilename) {
		// Do nothing...
	}
	
	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		// Do nothing...
	}

	/**
	 * Keeps only the most recent error; earlier ones are overwritten.
	 */
	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		errorMessage = message;
		errorLineNo = lineNo;
	}

	public void scriptStarted(String scriptFilename) {
		errorMessage = null;
		errorLineNo = 0;
	}

	/**
	 * Not cleared here, so the error is still available after a failed script.
	 */
	public void scriptFailed(String scriptFilename) {
		// Do nothing...
	}

	public void scriptCompleted(String scriptFilename) {
		errorMessage = null;
		errorLineNo = 0;
	}
	
	public void scriptStopped(String scriptFilename) {
		errorMessage = null;
		errorLineNo = 0;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorLineNo() {
		return errorLineNo;
	}
}
