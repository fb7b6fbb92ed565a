/*
 * Value object for one recognised glyph, sorted so that a reader can walk the hits in reading
 * order and keep the first of several hits at one spot.
 */
package veldavik;

/**
 * A glyph found while reading: the character and where its image matched. Ordered in reading
 * order: top to bottom by y, then left to right by x. Hits at the same spot put the glyph with
 * more changes first, as readText prefers it on a tie, then the wider one.
 */
public class ReadChar implements Comparable<ReadChar> {
	private char character;
	private int x;
	private int y;
	private int width;
	private int changes;

	public ReadChar(char character, int x, int y, int width, int changes) {
		this.character = character;
		this.x = x;
		this.y = y;
		this.width = width;
		this.changes = changes;
	}

	public char getCharacter() {
		return character;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Contrast changes of the glyph image, as counted by VizionEngine.countChanges.
	 */
	public int getChanges() {
		return changes;
	}

	public int compareTo(ReadChar readChar) {
		// Strict y first, so a glyph one pixel higher sorts before everything lower whatever its
		// x.
		if (y != readChar.y) {
			return Integer.compare(y, readChar.y);
		}
		if (x != readChar.x) {
			return Integer.compare(x, readChar.x);
		}
		if (changes != readChar.changes) {
			// Arguments reversed, so more changes sort first: 7 comes before 5 at the same x and
			// y.
			return Integer.compare(readChar.changes, changes);
		}
		return Integer.compare(readChar.width, width);
	}
}
