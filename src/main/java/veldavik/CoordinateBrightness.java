/*
 * Adds one immutable int to the position; it is fixed at construction and has no setter.
 */
package veldavik;

/**
 * A position queued by the fading fill, with the brightness of the pixel it was reached from.
 */
public class CoordinateBrightness extends Coordinate {
	private final int brightness;

	public CoordinateBrightness(int x, int y, int brightness) {
		super(x, y);
		this.brightness = brightness;
	}

	public int getBrightness() {
		return brightness;
	}
}
