/*
 * Maps a template image plus an optional area to the list of boxes built for them, so the same
 * template need not be analysed again. Entries are bucketed by a content hash of the template.
 * Within a bucket, a hit needs equal area corners and pixel-identical content. Both get and put go
 * through find, and put replaces the boxes of a hit instead of adding a second entry.
 */
package veldavik;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Boxes already built for a template and area. Templates are matched by content, so a template
 * loaded again from the same file still hits. Areas are matched by their corners at the time of
 * the call, and a null area is a key of its own. Synchronized, because the cache is shared by all
 * engines.
 */
public class BoxesCache {
	/**
	 * Keyed by the content hash; one bucket holds colliding templates and the same template stored
	 * with different areas.
	 */
	private Map<Long, List<Entry>> entries = new HashMap<Long, List<Entry>>();

	/**
	 * One cached result. The template is kept to rule out hash collisions.
	 */
	private static class Entry {
		private BufferedImage template;
		/**
		 * Corners are copied out of the Box when stored, so moving or cutting that Box later does
		 * not change the key.
		 */
		private int[] area;
		private List<Box> boxes;

		private Entry(BufferedImage template, int[] area, List<Box> boxes) {
			this.template = template;
			this.area = area;
			this.boxes = boxes;
		}
	}

	/**
	 * Returns the boxes stored for this template and area, or null when there are none.
	 */
	public synchronized List<Box> get(BufferedImage template, Box area) {
		Entry entry = find(template, area);
		if (entry == null) {
			return null;
		}
		return entry.boxes;
	}

	/**
	 * Stores the boxes, replacing any stored for the same template and area.
	 */
	public synchronized void put(BufferedImage template, Box area, List<Box> boxes) {
		Entry entry = find(template, area);
		if (entry != null) {
			// Only the box list is replaced; the template and area stored by the first put remain.
			entry.boxes = boxes;
			return;
		}

		long hash = hash(template);
		List<Entry> hashEntries = entries.get(hash);
		if (hashEntries == null) {
			hashEntries = new ArrayList<Entry>();
			entries.put(hash, hashEntries);
		}
		hashEntries.add(new Entry(template, corners(area), boxes));
	}

	private Entry find(BufferedImage template, Box area) {
		List<Entry> hashEntries = entries.get(hash(template));
		if (hashEntries == null) {
			return null;
		}

		int[] corners = corners(area);
		for (Entry entry: hashEntries) {
			// Arrays.equals treats two null arrays as equal, which is how a null area matches
			// itself.
			if (Arrays.equals(entry.area, corners) && sameContent(entry.template, template)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The area's corners x1, y1, x2, y2, or null for no area.
	 */
	private static int[] corners(Box area) {
		if (area == null) {
			return null;
		}
		return new int[] { area.getX(), area.getY(), area.getX() + area.getWidth() - 1, area.getY() + area.getHeight() - 1 };
	}

	private static long hash(BufferedImage image) {
		// Starting from the size keeps two images with the same pixel sequence but different
		// shapes apart; the fold over every pixel may overflow, and long arithmetic then just
		// wraps, staying deterministic.
		long hash = image.getWidth() * 31L + image.getHeight();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				hash = hash * 31 + image.getRGB(x, y);
			}
		}
		return hash;
	}

	private static boolean sameContent(BufferedImage a, BufferedImage b) {
		// The same object skips the pixel loop.
		if (a == b) {
			return true;
		}
		if ((a.getWidth() != b.getWidth()) || (a.getHeight() != b.getHeight())) {
			return false;
		}
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
