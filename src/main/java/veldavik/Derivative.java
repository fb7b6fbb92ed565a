/*
 * Holds one edge sample between two pixels and its strength, and orders samples for the matcher.
 * compareTo checks only the receiver's compare point to decide whether distance ranks first, but
 * it also calls distance on the other derivative, which needs that one's point as well.
 */
package veldavik;

import java.awt.Point;

/**
 * Edge sample: two pixels of a template whose adjusted brightness differs by strength. Ordered
 * strongest first. Once a compare point is set, ordered nearest first instead, by the distance
 * from that point to the from pixel, with the stronger first on equal distance. The compare point
 * must be set on every derivative of a list, or on none, before sorting.
 */
public class Derivative implements Comparable<Derivative> {
	private Pixel fromPixel;
	private Pixel toPixel;
	private int strength;
	private Point comparePoint = null;

	public Derivative(Pixel fromPixel, Pixel toPixel, int strength) {
		this.fromPixel = fromPixel;
		this.toPixel = toPixel;
		this.strength = strength;
	}

	public Pixel getFromPixel() {
		return fromPixel;
	}

	public Pixel getToPixel() {
		return toPixel;
	}

	public void setComparePoint(Point comparePoint) {
		this.comparePoint = comparePoint;
	}

	/**
	 * Squared distance from the compare point to the from pixel.
	 */
	private long distance() {
		long dx = fromPixel.getX() - comparePoint.x;
		long dy = fromPixel.getY() - comparePoint.y;
		// Squared, since ordering needs no square root; long keeps large coordinates from
		// overflowing. Example: a from pixel at 3,4 with compare point 0,0 gives 25.
		return dx * dx + dy * dy;
	}

	public int compareTo(Derivative derivative) {
		if (comparePoint != null) {
			int result = Long.compare(distance(), derivative.distance());
			if (result != 0) {
				return result;
			}
		}
		// Reverse sort: the stronger derivative comes first.
		return Integer.compare(derivative.strength, strength);
	}
}
