/*
 * A checked exception that carries only the message given to its constructor.
 */
package veldavik;

/**
 * Thrown by a fixture to stop the test at a failing command.
 */
public class StopTestException extends Exception {
	private static final long serialVersionUID = 1L;

	public StopTestException(String message) {
		super(message);
	}
}
