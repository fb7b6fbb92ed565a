/*
 * Fit column fixture: each table row sets the public command field, and run() executes that
 * command through ScriptRunner and reports Passed or Failed. ScriptRunner reports back through the
 * ScriptRunnerInterface callbacks, of which only errorLogMessage is used. It records the error for
 * errorMessage() and errorLineNo().
 */
package veldavik;

import fit.ColumnFixture;

import java.awt.image.BufferedImage;

public class VeldaVikColumnFixture extends ColumnFixture implements ScriptRunnerInterface {
	private ScriptRunner scriptRunner;
	private boolean failAll = false;
	/**
	 * Public so the fixture framework can fill it from the table column.
	 */
	public String command = "";
	
	private String lastErrorLogMessage = "";
	private int lastErrorLineNo = 0;
	
	public VeldaVikColumnFixture() {
		scriptRunner = new ScriptRunner(this);
	}
	
	public String run() throws StopTestException {
		// After any error every later row reports Failed without running. Nothing in this class
		// resets failAll, and the error fields are cleared here.
		if (failAll) {			
			lastErrorLogMessage = "";
			lastErrorLineNo = 0;
			
			return "Failed";
		}
		
		boolean result = scriptRunner.runScript(null, command, "");
		
		if (!result) {
			return "Failed";
		} else {
			return "Passed";
		}
	}
	
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
		
	}

	public void recover(String scriptFilename) {
		
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		lastErrorLogMessage = message;
		lastErrorLineNo = lineNo;
		
		// Turns every later row into a failure.
		failAll = true;
	}

	public void scriptStarted(String scriptFilename) {
		
	}

	public void scriptFailed(String scriptFilename) {
		
	}

	public void scriptCompleted(String scriptFilename) {
		
	}
	
	public void scriptStopped(String scriptFilename) {
		
	}
	
	public String errorMessage() {
		return lastErrorLogMessage;
	}
	
	public int errorLineNo() {
		return lastErrorLineNo;
	}
}
