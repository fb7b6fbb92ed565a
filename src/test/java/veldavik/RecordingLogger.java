package veldavik;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Test logger that records every call as one line of text.
 */
public class RecordingLogger implements ScriptRunnerInterface {
	public List<String> calls = new ArrayList<String>();
	/**
	 * Captures are added as passed in, nulls included, so the list keeps one entry per step.
	 */
	public List<BufferedImage> captures = new ArrayList<BufferedImage>();

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
		// Failed steps and failed scripts both start with "failed ": a step is followed by a line
		// number, a script by its file name.
		calls.add((passed ? "passed " : "failed ") + lineNo + " " + message);
		captures.add(capture);
	}

	public void recover(String scriptFilename) {
		calls.add("recover");
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		calls.add("log " + lineNo + " " + message);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		calls.add("error " + lineNo + " " + message);
	}

	public void scriptStarted(String scriptFilename) {
		calls.add("started " + scriptFilename);
	}

	public void scriptFailed(String scriptFilename) {
		calls.add("failed " + scriptFilename);
	}

	public void scriptCompleted(String scriptFilename) {
		calls.add("completed " + scriptFilename);
	}

	public void scriptStopped(String scriptFilename) {
		calls.add("stopped " + scriptFilename);
	}
}
