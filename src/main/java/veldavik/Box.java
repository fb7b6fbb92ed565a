/*
 * Holds one candidate rectangle for template matching, together with the per-candidate data that
 * the engine fills in through the setters. Lists of candidates are ordered by the static sort
 * settings. Callers set the mode, target point and maxima first and then sort. compareTo reads
 * those statics on every comparison, so changing them changes the order of the next sort of any
 * list.
 */
package veldavik;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Rectangle with inclusive corners x1,y1 and x2,y2, so new Box(0, 0, 9, 9) is 10x10 pixels. It also
 * carries what the engine attaches while choosing boxes: the cut image, its derivatives, a checksum,
 * the number of contrast changes, a match score and the selection flag.
 * <p>
 * The sort settings are static, so they are shared by every Box and must be set before sorting.
 * Sort mode 2 orders candidates best first: the score adds many changes (relative to maxNoChanges)
 * and nearness to the target point (relative to maxDistance), with equal weight. Sort mode 0 (any
 * mode but 2) puts the anchor first: selection boxes come first, then boxes by the distance from
 * the target point to their nearest pixel, so a box containing the target point comes before the
 * rest. Ties keep their order, since Collections.sort is stable.
 */
public class Box implements Comparable<Box> {
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private BufferedImage image = null;
	private List<Derivative> derivatives = null;
	private long checksum = 0;
	private int noChanges = 0;
	private int match = 0;
	private boolean selection = false;

	/**
	 * Read by compareTo at each comparison rather than captured when a Box is made, so one setting
	 * applies to every Box in the program at once.
	 */
	private static int sortOn = 0;
	private static int targetX = 0;
	private static int targetY = 0;
	private static int maxDistance = 0;
	private static int maxNoChanges = 0;

	public Box(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public int getX() {
		return x1;
	}

	public int getY() {
		return y1;
	}

	public int getWidth() {
		return x2 - x1 + 1;
	}

	public int getHeight() {
		return y2 - y1 + 1;
	}

	public int getArea() {
		return getWidth() * getHeight();
	}

	/**
	 * Rounds down; for example, a box from x 0 to 9 has centre 4.
	 */
	public int getCenterX() {
		return (x1 + x2) / 2;
	}

	public int getCenterY() {
		return (y1 + y2) / 2;
	}

	/**
	 * True for a one-pixel box, which marks a point rather than an area.
	 */
	public boolean isPoint() {
		return (x1 == x2) && (y1 == y2);
	}

	/**
	 * Clips the box in place to the frame at x, y of the given size. For example, a box from -5 to
	 * 1004 cut to a frame at 0 with width 1000 spans 0 to 999. A box wholly outside the frame ends
	 * up with a width or height of 0 or less.
	 */
	public void cutFrame(int x, int y, int width, int height) {
		// Raising the low corners and lowering the high ones gives the intersection; x + width - 1
		// is the last inclusive column of the frame.
		x1 = Math.max(x1, x);
		y1 = Math.max(y1, y);
		x2 = Math.min(x2, x + width - 1);
		y2 = Math.min(y2, y + height - 1);
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public List<Derivative> getDerivatives() {
		return derivatives;
	}

	public void setDerivatives(List<Derivative> derivatives) {
		this.derivatives = derivatives;
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	public int getNoChanges() {
		return noChanges;
	}

	public void setNoChanges(int noChanges) {
		this.noChanges = noChanges;
	}

	public void setMatch(int match) {
		this.match = match;
	}

	public void setSelection(boolean selection) {
		this.selection = selection;
	}

	public static void setSortOn(int sortOn) {
		Box.sortOn = sortOn;
	}

	public static void setTargetX(int targetX) {
		Box.targetX = targetX;
	}

	public static void setTargetY(int targetY) {
		Box.targetY = targetY;
	}

	public static void setMaxDistance(int maxDistance) {
		Box.maxDistance = maxDistance;
	}

	public static void setMaxNoChanges(int maxNoChanges) {
		Box.maxNoChanges = maxNoChanges;
	}

	/**
	 * Distance from the target point to the nearest pixel of the box; 0 when the box contains it.
	 */
	private double getTargetDistance() {
		// The larger of the two signed gaps is positive only when the target lies outside on that
		// side: for x1 10, x2 20 and target x 25, dx is max(0, max(-15, 5)) = 5, and for target x
		// 15 both gaps are negative, so dx is 0.
		int dx = Math.max(0, Math.max(x1 - targetX, targetX - x2));
		int dy = Math.max(0, Math.max(y1 - targetY, targetY - y2));
		// Widening to double before multiplying keeps large gaps from overflowing int.
		return Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 * Candidate score for sort mode 2, from 0 to 2: the share of maxNoChanges plus the nearness,
	 * which is 1 at the target point and 0 at maxDistance or beyond.
	 */
	private double getScore() {
		double changesScore = 0.0;
		// A zero maximum would divide by zero, so that half of the score stays 0 and only the
		// other half ranks candidates.
		if (maxNoChanges > 0) {
			changesScore = (double) noChanges / maxNoChanges;
		}
		double distanceScore = 0.0;
		if (maxDistance > 0) {
			// Example: maxDistance 100 and distance 20 give 0.8, and with maxNoChanges 10 and
			// noChanges 5 the score is 1.3; distances past maxDistance clamp to 0 instead of going
			// negative.
			distanceScore = Math.max(0.0, 1.0 - getTargetDistance() / maxDistance);
		}
		return changesScore + distanceScore;
	}

	public int compareTo(Box box) {
		if (sortOn == 2) {
			// Reverse sort: the higher score comes first.
			return Double.compare(box.getScore(), getScore());
		}

		// A selection box sorts ahead whatever its distance; when both or neither are selections,
		// the distance alone decides.
		if (selection != box.selection) {
			return selection ? -1 : 1;
		}
		return Double.compare(getTargetDistance(), box.getTargetDistance());
	}
}
