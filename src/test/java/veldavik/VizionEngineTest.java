/*
 * Draws synthetic captures in which an 80×40 template is pasted onto a white 300×120 image. The
 * tests check that findImages finds every copy, that verify scores an exact copy at 100 and a
 * spoiled copy lower, and that containsChanges tells a varied image from a flat one.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

/**
 * VizionEngine's search and scores on drawn captures.
 */
public class VizionEngineTest {

	private VizionEngine vizionEngine = new VizionEngine();

	/**
	 * Yellow with a 1-pixel black border and two blue blocks, so the template is not uniform.
	 */
	static BufferedImage template() {
		BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.YELLOW);
		g.fillRect(0, 0, 80, 40);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, 79, 39);
		g.setColor(Color.BLUE);
		g.fillRect(10, 8, 20, 10);
		g.fillRect(45, 20, 25, 12);
		return image;
	}

	/**
	 * Takes x,y pairs, so places must have an even length.
	 */
	private static BufferedImage capture(BufferedImage template, int... places) {
		BufferedImage capture = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = capture.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 120);
		for (int i = 0; i < places.length; i += 2) {
			g.drawImage(template, places[i], places[i + 1], null);
		}
		return capture;
	}

	@Test
	public void findsAllPlacesDownToTheBottomEdge() {
		BufferedImage template = template();
		List<Point> points = vizionEngine.findImages(capture(template, 180, 10, 20, 80), template, null);
		assertTrue(points.contains(new Point(180, 10)));
		// The copy at y 80 ends at 80 + 40 = 120, the capture's last row, so the search must
		// include the last position where the template still fits.
		assertTrue(points.contains(new Point(20, 80)));
	}

	@Test
	public void verifyCountsWhatTheTemplateLacks() {
		BufferedImage template = template();
		BufferedImage capture = capture(template, 10, 10, 150, 10);
		Graphics2D g = capture.createGraphics();
		g.setColor(Color.BLACK);
		// Lands 55,5 inside the second copy, on yellow, so only that copy differs from the
		// template.
		g.fillRect(205, 15, 10, 8);
		assertEquals(100.0, vizionEngine.verify(capture, template, 10, 10), 0.01);
		assertTrue(vizionEngine.verify(capture, template, 150, 10) < 100.0);
	}

	@Test
	public void containsChangesOnlyWithContrast() {
		assertTrue(vizionEngine.containsChanges(template()));
		// A capture with no places is flat white and has no contrast.
		assertFalse(vizionEngine.containsChanges(capture(template())));
	}
}
