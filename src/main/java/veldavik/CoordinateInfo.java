/*
 * Immutable queue entry: both counts are fixed at construction, so a fill that needs different
 * counts for a neighbour must enqueue a new entry.
 */
package veldavik;

/**
 * A position queued by the contrast fill, with the tries it has left sideways (remainingX) and up
 * and down (remainingY). While both are left the fill spreads in all directions.
 */
public class CoordinateInfo extends Coordinate {
	private final int remainingX;
	private final int remainingY;

	public CoordinateInfo(int x, int y, int remainingX, int remainingY) {
		super(x, y);
		this.remainingX = remainingX;
		this.remainingY = remainingY;
	}

	public int getRemainingX() {
		return remainingX;
	}

	public int getRemainingY() {
		return remainingY;
	}
}
