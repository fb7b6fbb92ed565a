/*
 * Callback contract for the three answer buttons; the implementer wakes whatever waits for the
 * answer.
 */
package veldavik;

/**
 * Receives the tester's answer from ManualTestDialog, with the typed result text.
 */
public interface ManualResponseInterface {
	public void handlePassResponse(String result);

	public void handleFailResponse(String result);

	public void handleFailAllResponse(String result);
}
