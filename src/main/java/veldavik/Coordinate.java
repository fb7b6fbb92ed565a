/*
 * Immutable x, y pair that the fill queue entries extend to carry more data per position.
 */
package veldavik;

/**
 * An immutable pixel position.
 */
public class Coordinate {
	private final int x;
	private final int y;

	public Coordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
