/*
 * Base for block commands, holding a round counter that starts at 0 and that the interpreter
 * advances.
 */
package veldavik;

/**
 * A block command of a script. It counts the rounds its block has started.
 */
public abstract class Command {
	private int round = 0;

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}
}
