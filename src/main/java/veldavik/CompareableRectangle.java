/*
 * Copies an AWT Rectangle so screen areas can be sorted by x, then y; width and height play no
 * part, so two areas sharing a top-left corner compare as equal.
 */
package veldavik;

import java.awt.Rectangle;

/**
 * A screen rectangle ordered left to right by x, then top to bottom by y.
 */
public class CompareableRectangle extends Rectangle implements Comparable<CompareableRectangle> {
	private static final long serialVersionUID = 1L;

	public CompareableRectangle(Rectangle rectangle) {
		super(rectangle);
	}

	public int compareTo(CompareableRectangle rectangle) {
		if (x != rectangle.x) {
			return Integer.compare(x, rectangle.x);
		}
		return Integer.compare(y, rectangle.y);
	}
}
