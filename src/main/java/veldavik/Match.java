/*
 * Holds one candidate region found in a search: its position, size, a match score and the score a
 * perfect match would have. compareTo orders matches with the highest score first and breaks ties
 * by distance from a last point kept in static fields. Those fields are shared by every instance,
 * so set lastX, lastY and compareByDistance before sorting.
 */
package veldavik;

public class Match implements Comparable {
	private String text = "";
	private int x;
	private int y;
	private int width;
	private int height;
	private long match;
	private long perfectMatch;
	/**
	 * Static, so one reference point serves every comparison in the program.
	 */
	private static int lastX = 0;
	private static int lastY = 0;
	/**
	 * When true, scores are skipped and matches are ordered by distance alone.
	 */
	private static boolean compareByDistance = false;
	
	
	public Match(int x, int y, int width, int height, long match, long perfectMatch) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.match = match;
		this.perfectMatch = perfectMatch;
	}

	public long getMatch() {
		return match;
	}
	
	public void setMatch(long match) {
		this.match = match;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	public int compareTo(Object o) {
		// This is a reverse sort on match value...
		Match compareToMatch = (Match)o;
		
		if (compareToMatch == null) {
			return 1;
		} 
		
		// Reverse order by score: this 10 against other 20 gives 20-10 = 10, so the higher-scoring
		// match sorts first.
		if (!compareByDistance) {
			// Match by match value...
			int result = (int)(compareToMatch.getMatch()-this.getMatch());
			if (result != 0) {
				return result;
			}
		}
		
		// If match values are the same then sort by distance from...
		// ...last x,y point...
		int dx = Math.abs(lastX-x);
		int dy = Math.abs(lastY-y);
		// Squared distances are enough for ordering. With last point (0,0), this at (3,4) gives 25
		// and the other at (6,8) gives 100, so the result is -75 and the nearer match comes first.
		int dist = dx*dx+dy*dy;
		int cdx = Math.abs(lastX-compareToMatch.getX());
		int cdy = Math.abs(lastY-compareToMatch.getY());
		int cdist = cdx*cdx+cdy*cdy;
		return dist-cdist;
	}

	public static int getLastX() {
		return lastX;
	}

	public static void setLastX(int lastX) {
		Match.lastX = lastX;
	}

	public static int getLastY() {
		return lastY;
	}

	public static void setLastY(int lastY) {
		Match.lastY = lastY;
	}
	
	public static boolean isCompareByDistance() {
		return compareByDistance;
	}

	public static void setCompareByDistance(boolean compareByDistance) {
		Match.compareByDistance = compareByDistance;
	}

	public long getPerfectMatch() {
		return perfectMatch;
	}

	public void setPerfectMatch(long perfectMatch) {
		this.perfectMatch = perfectMatch;
	}
	
	public boolean isPerfectMatch() {
		// True only when the score equals perfectMatch exactly.
		if (match == perfectMatch) {
			return true;
		} else {
			return false;
		}
	}
}
