/*
 * Records the last call time per script name in a Hashtable; put overwrites, and keys are used
 * exactly as given, so put and get need the same form.
 */
package veldavik;

import java.util.Hashtable;

/**
 * When each called script was last called, by its lowercased filename.
 */
public class CallDateAndTimeLog {
	private Hashtable<String, DateAndTime> calls = new Hashtable<String, DateAndTime>();

	public void put(String filename, DateAndTime dateAndTime) {
		calls.put(filename, dateAndTime);
	}

	/**
	 * Returns null when the script was not called.
	 */
	public DateAndTime get(String filename) {
		return calls.get(filename);
	}
}
