/*
 * Immutable record of one executed line's result, read only through getters. The timestamp is
 * taken when the object is built, not passed in, so building it later than the step shifts the
 * recorded time. The capture filename may be null when no image belongs to the line.
 */
package veldavik;

/**
 * The outcome of one executed script line. The timestamp is the time it was created, in
 * milliseconds, so Begin and End statuses give a step's duration.
 */
public class CommandStatus {
	private String scriptFilename;
	private String message;
	private boolean passed;
	private int lineNo;
	private String captureFilename;
	private long timestamp = System.currentTimeMillis();

	public CommandStatus(String scriptFilename, String message, boolean passed, int lineNo, String captureFilename) {
		this.scriptFilename = scriptFilename;
		this.message = message;
		this.passed = passed;
		this.lineNo = lineNo;
		this.captureFilename = captureFilename;
	}

	public String getScriptFilename() {
		return scriptFilename;
	}

	public String getMessage() {
		return message;
	}

	public boolean isPassed() {
		return passed;
	}

	public int getLineNo() {
		return lineNo;
	}

	public String getCaptureFilename() {
		return captureFilename;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
