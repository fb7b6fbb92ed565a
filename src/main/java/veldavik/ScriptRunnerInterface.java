/*
 * Listener callbacks for a script run, each keyed by the script's filename so one listener can
 * follow several scripts at once; the calls about a single line also carry that line's number.
 */
package veldavik;

import java.awt.image.BufferedImage;

/**
 * What ScriptRunner reports while it runs a script: the start and end of each script, each line
 * before and after it runs, and errors.
 */
public interface ScriptRunnerInterface {
	/**
	 * A line has run. capture is null, a screenshot of a failed line, or the image the line made.
	 */
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture);

	/**
	 * A failed line was recovered by the tester and runs again.
	 */
	public void recover(String scriptFilename);

	/**
	 * A line is about to run.
	 */
	public void executionLogMessage(String scriptFilename, String message, int lineNo);

	/**
	 * An error tied to a line, such as a block line without its partner.
	 */
	public void errorLogMessage(String scriptFilename, String message, int lineNo);

	public void scriptStarted(String scriptFilename);

	public void scriptFailed(String scriptFilename);

	public void scriptCompleted(String scriptFilename);

	/**
	 * The script was stopped by the tester (Fail All).
	 */
	public void scriptStopped(String scriptFilename);
}
