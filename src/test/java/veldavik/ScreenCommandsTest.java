package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screen commands on a small window of words in DejaVu Sans ("Font "DejaVu Sans" 18" in the
 * scripts), which records the mouse buttons and wheel it receives.
 */
public class ScreenCommandsTest {
	/**
	 * Point size 18 scaled from 72 dpi to the screen's resolution. For example, at 96 dpi 18 * 96
	 * / 72 gives 24 pixels.
	 */
	private static final Font FONT = new Font("DejaVu Sans", Font.PLAIN, (int) Math.round(18 * Toolkit.getDefaultToolkit().getScreenResolution() / 72.0));
	private static JFrame frame;
	private static Words words;

	private RecordingLogger logger = new RecordingLogger();
	private ScriptRunner scriptRunner = new ScriptRunner(logger);

	/**
	 * Alpha and Gamma, Beta twice, and Delta once shown.
	 */
	private static class Words extends JPanel {
		/**
		 * Written by the listeners on the event thread, and read or cleared only on that thread.
		 */
		private List<String> events = new ArrayList<String>();
		/**
		 * Set by a wheel turn or a timer. Delta is drawn only while it is set.
		 */
		private boolean delta = false;

		private Words() {
			setPreferredSize(new Dimension(500, 220));
			setBackground(Color.WHITE);
			MouseAdapter adapter = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// Records the button, click count and panel position, for example "down 1 2
					// x,y" for the second press of a double click.
					events.add("down " + e.getButton() + " " + e.getClickCount() + " " + e.getX() + "," + e.getY());
				}

				public void mouseReleased(MouseEvent e) {
					events.add("up " + e.getButton() + " " + e.getX() + "," + e.getY());
				}

				public void mouseWheelMoved(MouseWheelEvent e) {
					events.add("wheel " + e.getWheelRotation());
					// A wheel turn reveals Delta, so scrolling with Search can make it appear.
					showDelta();
				}
			};
			addMouseListener(adapter);
			addMouseWheelListener(adapter);
		}

		private void showDelta() {
			delta = true;
			repaint();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setFont(FONT);
			// The y values are baselines, and ink takes the same x and baseline to compute each
			// word's pixel bounds.
			g.drawString("Alpha", 20, 50);
			g.drawString("Gamma", 250, 50);
			g.drawString("Beta", 20, 130);
			g.drawString("Beta", 250, 130);
			if (delta) {
				g.drawString("Delta", 20, 190);
			}
		}
	}

	@BeforeClass
	public static void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Words");
			// Undecorated, so the panel starts at the frame's corner with no title bar above it.
			frame.setUndecorated(true);
			words = new Words();
			frame.add(words);
			frame.pack();
			frame.setLocation(300, 200);
			frame.setVisible(true);
		});
		// Waits until the window is shown and idle before the first test.
		events();
	}

	@AfterClass
	public static void closeWindow() {
		frame.dispose();
	}

	@Before
	public void clear() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			words.events.clear();
			words.delta = false;
			words.repaint();
		});
		events();
	}

	/**
	 * Events the window has received so far.
	 */
	private static List<String> events() throws Exception {
		// waitForIdle lets queued Robot input be dispatched, and the extra 100 ms covers events
		// posted after it. The copy is then made on the event thread.
		new Robot().waitForIdle();
		Thread.sleep(100);
		List<String> events = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> events.addAll(words.events));
		return events;
	}

	private boolean run(String... lines) {
		return scriptRunner.runScript("screen.txt", "Font \"DejaVu Sans\" 18\nTimeout 2\n" + String.join("\n", lines), ".");
	}

	/**
	 * The ink of a word drawn at x, y of the window.
	 */
	private static Rectangle ink(String word, int x, int y) {
		// Identity transform with no antialiasing or fractional metrics. getPixelBounds at
		// baseline x, y gives the rectangle of drawn pixels in the coordinates of that origin.
		FontRenderContext frc = new FontRenderContext(null, false, false);
		return FONT.createGlyphVector(frc, word).getPixelBounds(frc, x, y);
	}

	private static String at(Rectangle ink, int dx, int dy) {
		// For example, ink at 21,36 with dx 10 and dy 5 gives "31,41".
		return (ink.x + dx) + "," + (ink.y + dy);
	}

	private static String centre(Rectangle ink) {
		// Integer halves: a width of 51 gives 25.
		return at(ink, ink.width / 2, ink.height / 2);
	}

	@Test
	public void mouseCommandsReachTheWindow() throws Exception {
		// Expected order: Click on Alpha; DoubleClick on Gamma as two pairs with click counts 1
		// and 2; RightClick as button 3; DragStart pressing on Alpha and DragDrop releasing on
		// Gamma; MouseMoveRelative 0 80 moving 80 below Alpha's centre, where MouseMiddleClick
		// uses button 2; and MouseScroll 1 giving one wheel notch.
		assertTrue(run("Click Alpha", "DoubleClick Gamma", "RightClick Alpha", "DragStart Alpha", "DragDrop Gamma",
				"MouseMove Alpha", "MouseMoveRelative 0 80", "MouseMiddleClick", "MouseScroll 1"));
		Rectangle alpha = ink("Alpha", 20, 50);
		String a = centre(alpha);
		String g = centre(ink("Gamma", 250, 50));
		String below = at(alpha, alpha.width / 2, alpha.height / 2 + 80);
		assertEquals(Arrays.asList("down 1 1 " + a, "up 1 " + a, "down 1 1 " + g, "up 1 " + g, "down 1 2 " + g, "up 1 " + g,
				"down 3 1 " + a, "up 3 " + a, "down 1 1 " + a, "up 1 " + g, "down 2 1 " + below, "up 2 " + below, "wheel 1"), events());
	}

	@Test
	public void pointAndAreaFormsPickThePointInTheTarget() throws Exception {
		// Two plain numbers are percentages of the ink, so 25 100 is a quarter across at the
		// bottom. Signed numbers are offsets from the centre. Four numbers give an area from the
		// ink's corner whose centre is clicked: 2 4 20 10 gives 12,9. RelativePosition 50 0 then
		// sets the point for the last Click to the top middle.
		assertTrue(run("Click Alpha 25 100", "Click Alpha +10 -5", "Click Alpha 2 4 20 10", "RelativePosition 50 0", "Click Alpha"));
		Rectangle a = ink("Alpha", 20, 50);
		List<String> downs = new ArrayList<String>();
		for (String event : events()) {
			if (event.startsWith("down")) {
				// substring(9) drops "down b c ", which assumes a one-digit button and click
				// count.
				downs.add(event.substring(9));
			}
		}
		assertEquals(Arrays.asList(at(a, (int) (a.width * 0.25), a.height), at(a, a.width / 2 + 10, a.height / 2 - 5),
				at(a, 2 + 10, 4 + 5), at(a, a.width / 2, 0)), downs);
	}

	@Test
	public void waitsAndChecksLookAtTheScreen() throws Exception {
		Timer timer = new Timer(1000, e -> words.showDelta());
		timer.setRepeats(false);
		timer.start();
		assertFalse(run("StopIfFailed off", "Wait Delta", "Timeout 1", "StableScreenDelay 100", "Wait Omega", "Wait Omega Gamma",
				"WaitNot Omega", "WaitNot Alpha", "Verify Beta", "VerifyNot Beta", "VerifyNot Omega", "WaitVerify Gamma", "WaitStableScreen"));
		List<String> failed = new ArrayList<String>();
		for (String call : logger.calls) {
			if (call.startsWith("failed")) {
				failed.add(call);
			}
		}
		assertEquals(Arrays.asList("failed 7 Wait Omega", "failed 10 WaitNot Alpha", "failed 12 VerifyNot Beta", "failed screen.txt"), failed);
		// The failed line's capture is a screenshot
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, logger.captures.get(6).getWidth());
	}

	@Test
	public void uniquePositionRegionAndSearchSteerTheFind() throws Exception {
		assertFalse(run("UniquePosition on", "Click Beta"));
		assertTrue(logger.calls.contains("error 4 Target found 2 times: Beta"));

		Point window = words.getLocationOnScreen();
		// Within a region Beta is found once; the point found in it is clicked on the screen
		assertTrue(run("Region " + (window.x + 240) + " " + (window.y + 100) + " 200 50", "Click Beta", "Region",
				"Region " + window.x + " " + window.y + " 500 220", "Region Alpha -20 60 150 60", "Click Beta", "Region",
				"MouseMove Alpha", "Search 1", "Wait Delta"));
		String right = centre(ink("Beta", 250, 130));
		String left = centre(ink("Beta", 20, 130));
		List<String> events = events();
		// The first four events are the clicks on the right Beta and then the left one. The wheel
		// turn from Search follows.
		assertEquals(Arrays.asList("down 1 1 " + right, "up 1 " + right, "down 1 1 " + left, "up 1 " + left), events.subList(0, 4));
		assertTrue(events.contains("wheel 1"));
	}

	@Test
	public void captureDisplayAndDoctorHandOnImages() throws Exception {
		assertTrue(run("Capture", "Capture Alpha 0 0 30 20", "Display images/Calc7.png", "DisplayImageAnalysis images/Calc7.png", "Doctor Gamma"));
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, logger.captures.get(2).getWidth());
		Point window = words.getLocationOnScreen();
		// Here the ink is in screen coordinates because the window's position is added.
		Rectangle a = ink("Alpha", window.x + 20, window.y + 50);
		BufferedImage screen = new Robot().createScreenCapture(new Rectangle(a.x, a.y, 30, 20));
		BufferedImage cut = logger.captures.get(3);
		assertEquals(30, cut.getWidth());
		// Compares all 600 pixels: i % 30 is the column and i / 30 the row.
		for (int i = 0; i < 30 * 20; i++) {
			assertEquals(screen.getRGB(i % 30, i / 30), cut.getRGB(i % 30, i / 30));
		}
		// Both steps capture the file's image, which is 42 pixels wide.
		assertEquals(42, logger.captures.get(4).getWidth());
		assertEquals(42, logger.captures.get(5).getWidth());
		Rectangle g = ink("Gamma", window.x + 250, window.y + 50);
		assertTrue(logger.calls.contains("log 7 Found at: " + g.x + " " + g.y));
	}
}
