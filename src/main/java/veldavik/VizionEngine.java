/*
 * Drives the desktop through a Robot: it finds template images in screen captures, moves and
 * clicks the mouse, types or pastes text, and reads text by matching glyphs. A template is cut
 * into small contrasting boxes. The first box, the anchor, has its pixel pairs tried at positions
 * spiralling out from the last mouse position, or row by row when all matches are wanted, and the
 * other boxes confirm each hit. The robot, box cache, last position and desktop origin are static
 * and shared by all instances, while mode, sensitivity, region, timeout and the stop flag belong
 * to each instance. Wait methods poll fresh captures until a match, the timeout or a stop.
 */
package veldavik;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class VizionEngine {
	/**
	 * Shared by every instance and replaced by each constructor. If Robot creation throws, the
	 * field keeps its earlier value, which is null before any success, and every capture, mouse
	 * and key call made through it then throws.
	 */
	private static Robot robot = null;

	/**
	 * Fast mode compares the stored colours of each template pixel pair with the capture, allowing
	 * a difference of 3 per channel. Any other value selects the tolerant check, which compares
	 * only the brightness order of each pair and so also accepts inverted colours.
	 */
	public static final int MODE_FAST = 0;
	public static final int MODE_TOLERANT = 1;

	/**
	 * Sensitivities are percentages that set how fast the error budget in the verifyPixels methods
	 * grows. 95 adds one allowed error per 20 samples, 98 adds one per 50, and 100 adds none.
	 */
	private static final int INITIAL_SENSITIVITY = 95;
	private static final int INITIAL_READ_SENSITIVITY = 98;

	/**
	 * Static, so boxes built for a template by one instance are reused by all instances.
	 * useBoxesCache only controls lookups; newly built boxes are stored either way.
	 */
	private static BoxesCache boxesCache = new BoxesCache();
	private static boolean useBoxesCache = true;

	/**
	 * Last mouse target, including the region offset but before screen scaling. Every single-match
	 * scan spirals out from it.
	 */
	private static int lastX = 0;
	private static int lastY = 0;
	/**
	 * Top-left of the virtual desktop, zero or negative. It is written by fullScreenCaptureSize
	 * and added to every robot mouse move.
	 */
	private static int startScreenX = 0;
	private static int startScreenY = 0;
	
	private int mode = MODE_TOLERANT;
	/**
	 * Polled by the scan, wait and search loops, which never clear it, so a caller must reset it
	 * before the next search.
	 */
	private boolean stop = false;
	/**
	 * Adds a reverse check: derivatives taken from the matched capture area must also fit the
	 * template.
	 */
	private boolean doubleCheck = true;
	/**
	 * 0 or 1 picks the best match. A value n above 1 makes findImage collect all matches and
	 * return the n-th, and findTextAI picks among its survivors the same way.
	 */
	private int indexPosition = 0;
	/**
	 * A value of -1 in any of the four fields makes captures use the whole desktop; mouseMove adds
	 * regionX and regionY whenever those two are set.
	 */
	private int regionX = -1;
	private int regionY = -1;
	private int regionWidth = -1;
	private int regionHeight = -1;
	/**
	 * Milliseconds for waitStableScreen: the total sleep allowed and the pause between captures.
	 */
	private int stableScreenTimeout = 2000;
	private int stableScreenDelay = 500;
	
	/**
	 * Holds one entry per screen device, rebuilt by every fullScreenCaptureSize call and read by
	 * adjustLocationFromScreenBounds.
	 */
	private List<ScreenBounds> screenBoundsList = null;
	private boolean isMultithread = true;
	/**
	 * Shared by the worker threads of one scan. maxDelta bounds the spiral, currentDelta is the
	 * last ring or row handed out, and stopSearchingForMatches tells all workers to stop.
	 * findImages resets them before each scan.
	 */
	private int maxDelta;
	private int currentDelta;
	private boolean stopSearchingForMatches = false;
	/**
	 * Seconds. Wait loops also run at most four rounds per second of it.
	 */
	private int timeout = 30;
	/**
	 * Merges matches within 2 pixels of each other in addMatch.
	 */
	private boolean preventDoubleMatches = true;
	private int sensitivity = INITIAL_SENSITIVITY;
	private int readSensitivity = INITIAL_READ_SENSITIVITY;
	/**
	 * Candidate boxes touching this area are rejected when boxes are built.
	 */
	private Box removedSelection = null;
	
	/**
	 * Steps run between polls by the wait methods. currentSearchItemIndex is the next step, and
	 * search2d changes when the index advances.
	 */
	private List<SearchItem> searchItems = null;
	private int currentSearchItemIndex = 0;
	private boolean search2d = false;
	
	/**
	 * Moves the cursor in nine eased steps instead of jumping.
	 */
	private boolean animateCursor = false;

	private String currentFontName = "Arial";
	private int currentFontSize = 10;
	private int currentFontStyle = Font.PLAIN;
	private boolean currentFontKerning = false;
	private boolean currentFontUnderline = false;
	/**
	 * Glyphs rendered in the current font and searched for by read when no character images are
	 * set.
	 */
	private String readCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Kept parallel to characterImages: the image at index i is the glyph for
	 * characters.charAt(i). When set, read and findTextAI use these images instead of rendered
	 * glyphs.
	 */
	private String characters = null;
	private List<BufferedImage> characterImages = new ArrayList<BufferedImage>();
	/**
	 * Makes read render its result and return null unless that rendering is found in the capture.
	 */
	private boolean verifyReadText = false;
	
	/**
	 * When set together with characters, findImage ignores the template and searches for this text
	 * glyph by glyph.
	 */
	private String loadedText = null;
	
	/**
	 * Uncropped desktop from the latest full capture, including the one taken after each mouse
	 * move.
	 */
	private BufferedImage lastScreenCapture = null;
	
	/**
	 * Limit for isIdentical; each differing sample counts as two pixels.
	 */
	private int maxPixelsDiff = 1000;
	/**
	 * Templates or boxes with fewer than minDerivates derivatives are rejected. getDerivatives
	 * keeps at most maxDerivates, and that value also scales its duplicate key.
	 */
	private int minDerivates = 15;
	private int maxDerivates = 5000;
	/**
	 * Row scans stop collecting once this many matches exist.
	 */
	private long maxNoMatches = 200;
	/**
	 * minimumDerivative is the smallest adjusted-brightness step kept as a derivative.
	 * minimumContrast is the smallest brightness step counted as a change or accepted by the
	 * tolerant check.
	 */
	private int minimumDerivative = 35;
	private int minimumContrast = 15;
	/**
	 * Percentage of processors used as scan threads; 0 leaves a single thread.
	 */
	private int cpuUsage = 0;
	/**
	 * Lowest percentage of the combined anchor and box score that matchPoint accepts.
	 */
	private int confirmationLevel = 30;
	/**
	 * Confirmation windows for boxes in evaluateBox and validateBox. freedomMin is the side of the
	 * tight square, freedomMax is the long side of the wider strips, and freedomLevel sets how
	 * many wider tiers are tried.
	 */
	private int freedomLevel = 1;
	private int freedomMin = 5;
	private int freedomMax = 201;
	/**
	 * Percentage applied to template offsets when pixels are compared, so a template can be
	 * matched at another size. Reverse checks run only at 100.
	 */
	private int scale = 100;
	/**
	 * Most boxes createBoxes keeps per template.
	 */
	private int maxNoBoxes = 35;
	
	/**
	 * Milliseconds slept between key events and after each written run.
	 */
	private int writeDelay = 50;
	
	/**
	 * A failed Robot creation is swallowed; see the robot field.
	 */
	public VizionEngine() {
		try {
			robot = new Robot();
		} catch (Exception e) {
			// ignored
		}
	}
	
	/**
	 * Captures the screen or region and returns the template's top-left in capture coordinates.
	 * Returns null when the capture runs out of memory or nothing matches.
	 */
	public Point findImage(BufferedImage imageToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return null;
		}
		return findImage(capture, imageToFind);
	}
	
	/**
	 * The target area marks the part of the template to anchor on, either a point or a rectangle.
	 */
	public Point findImage(BufferedImage imageToFind, Box targetArea) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return null;
		}
		return findImage(capture, imageToFind, targetArea);
	}

	public Point findImage(BufferedImage capture, BufferedImage imageToFind) {
		return findImage(capture, imageToFind, null);
	}
	
	/**
	 * Boxes come from the static cache or are built and stored. Building returns null for
	 * templates under 10 pixels on a side, and then so does this method.
	 */
	public Point findImage(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		// Text mode ignores the template and area, matches the loaded text glyph by glyph and
		// returns the first glyph's position.
		if ((loadedText != null) && (characters != null)) {
			return findTextAI(capture, loadedText);
		}
		// With loaded text but no character images, the whole template becomes a rectangular
		// target, so it is anchored as one selection box.
		if ((targetArea == null) && (loadedText != null)) {
			targetArea = new Box(0, 0, imageToFind.getWidth() - 1, imageToFind.getHeight() - 1);
		}

		List<Box> boxes = null;

		if (useBoxesCache) {
			boxes = boxesCache.get(imageToFind, targetArea);
		}
		
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			if (boxes == null) {
				return null;
			}

			// Stored even when the cache is switched off.
			boxesCache.put(imageToFind, targetArea, boxes);
		}

		// The scan starts from the last mouse position, so a template near the previous move is
		// reached first.
		return findImage(capture, imageToFind, lastX, lastY, boxes);
	}

	private Point findImage(BufferedImage capture, BufferedImage imageToFind, int startX, int startY, List<Box> boxes) {
		return findImage(capture, imageToFind, mode, indexPosition, startX, startY, boxes);
	}

	/**
	 * An index above 1 collects every match, sorted by distance from the start point, and returns
	 * the index-th; 0 and 1 return the first. Example: index 3 with two matches gives 3 >= 3, so
	 * null.
	 */
	private Point findImage(BufferedImage capture, BufferedImage imageToFind, int mode, int index, int startX, int startY, List<Box> boxes) {
		boolean findAllMatches = (index > 1);

		// The anchor is the first box. Without boxes, the whole template's derivatives are placed
		// directly.
		Box targetBox = getTargetBox(boxes);

		List<Derivative> derivatives;
		if (targetBox == null) {
			derivatives = getDerivatives(imageToFind);
		} else {
			derivatives = targetBox.getDerivatives();
		}
		
		List<Match> matches = findImages(capture, derivatives, imageToFind, mode, doubleCheck, startX, startY, findAllMatches, boxes);
		if (matches.size() == 0) {
			return null;
		}
		if (index >= (matches.size() + 1)) {
			return null;
		}

		Match match;
		if (index > 0) {
			match = matches.get(index - 1);
		} else {
			match = matches.get(0);
		}
		
		// A selection anchor is verified again at its place in the capture. The match is the
		// template's top-left, so adding the anchor's offset gives the selection's position.
		// Example: a match at (400,200) with the anchor at (30,10) checks (430,210).
		if ((targetBox != null) && !targetBox.isPoint()) {
			BufferedImage selectionImage = VizionEngine.getSubimage(imageToFind, targetBox.getX(), targetBox.getY(), targetBox.getWidth(), targetBox.getHeight());
			List<Derivative> selectionDerivatives = getDerivatives(selectionImage);

			int selectionX = match.getX() + targetBox.getX();
			int selectionY = match.getY() + targetBox.getY();
			
			long selectionMatch = verifyPixels(selectionX, selectionY, selectionDerivatives, capture, mode);
			if (selectionMatch <= 0) {
				return null;
			}
			
			// The reverse check cuts the capture at the anchor's unscaled size, so it runs only at
			// scale 100.
			if (doubleCheck && (this.scale == 100)) {
				BufferedImage imageCutDouble = VizionEngine.getSubimage(capture, selectionX, selectionY, targetBox.getWidth(), targetBox.getHeight());
				List<Derivative> selectionDoubleDerivatives = getDerivatives(imageCutDouble);
				long selectionDoubleCheckMatch = verifyPixels(0, 0, selectionDoubleDerivatives, selectionImage, mode);
				if (selectionDoubleCheckMatch == 0) {
					return null;
				}
			}
		}

		// Returns the template's top-left, not the anchor's.
		return new Point(match.getX(), match.getY());
	}
	
	/**
	 * Builds or fetches the boxes exactly as findImage does and draws them on a copy of the
	 * template, the anchor in red and the rest in blue. Returns null for templates under 10
	 * pixels.
	 */
	public BufferedImage createImageAnalysis(BufferedImage imageToFind, Box targetArea) {
		List<Box> boxes = null;

		if (useBoxesCache) {
			boxes = boxesCache.get(imageToFind, targetArea);
		}
		
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			if (boxes == null) {
				return null;
			}

			boxesCache.put(imageToFind, targetArea, boxes);
		}

		return createBoxAnalysis(imageToFind, boxes);
	}
	
	private BufferedImage createBoxAnalysis(BufferedImage imageToFind, List<Box> boxes) {
		if ((imageToFind == null) || (boxes == null)) {
			return null;
		}
	
		BufferedImage analysisImage = copyImage(imageToFind);
		return drawBoxRectangles(analysisImage, boxes, Color.RED, Color.BLUE);
	}
	
	/**
	 * Draws in place on image and returns it; the first box gets targetBoxColor.
	 */
	public BufferedImage drawBoxRectangles(BufferedImage image, List<Box> boxes, Color targetBoxColor, Color boxColor) {
		Graphics2D g2 = image.createGraphics();
	
		int boxNo = 1;
		for (Box box: boxes) {
			// drawRect covers width plus one pixels, so subtracting one outlines exactly the box's
			// own pixels.
			int width = box.getWidth() - 1;
			int height = box.getHeight() - 1;
			if (boxNo == 1) {
				g2.setColor(targetBoxColor);
			} else {
				g2.setColor(boxColor);
			}
			g2.drawRect(box.getX(), box.getY(), width, height);

			boxNo++;
		}
		
		g2.dispose();
		return image;
	}
	
	/**
	 * Copies into a translucent image compatible with the default screen, so drawing on the copy
	 * leaves the template unchanged.
	 */
	private static BufferedImage copyImage(BufferedImage image) {
		GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		BufferedImage newImage = configuration.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);

		Graphics graphics = newImage.createGraphics();
	    graphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
	    graphics.dispose();
	    
	    return newImage;
	}

	/**
	 * Running out of memory during capture returns null, and callers check for null before
	 * searching.
	 */
	public BufferedImage createScreenCapture() {
		try {
			BufferedImage fullScreen = createFullScreenCapture();

			// Any -1 means no region is set.
			if ((regionX == -1) || (regionY == -1) || (regionWidth == -1) || (regionHeight == -1)) {
				return fullScreen;
			} else {
				return VizionEngine.getSubimage(fullScreen, regionX, regionY, regionWidth, regionHeight);
			}
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * Captures a width by height area centred on the last mouse position, clipped to the desktop.
	 * Example: last position (500,300) and a 100 by 60 area give columns 450 to 549 and rows 270
	 * to 329.
	 */
	public BufferedImage createScreenCapture(int width, int height) {
		BufferedImage capture = createFullScreenCapture();
		
		Box box = new Box(lastX - width / 2, lastY - height / 2, lastX + width / 2 - 1, lastY + height / 2- 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		
		capture = VizionEngine.getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}
	
	/**
	 * The corners passed to Box are inclusive, hence the minus one.
	 */
	public BufferedImage createScreenCapture(int x, int y, int width, int height) {
		BufferedImage capture = createFullScreenCapture();
		
		Box box = new Box(x, y, x + width - 1, y + height - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		
		capture = VizionEngine.getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	/**
	 * screenNo counts from 1, and anything out of range selects the first screen. The screen's
	 * rectangle is its offset inside the capture as laid out by getScreenSizes.
	 */
	public BufferedImage createScreenCapture(int screenNo) {
		CompareableRectangle rectangle = getScreenSize(screenNo);
		int xValue = (int) rectangle.getX();
		int yValue = (int) rectangle.getY();
		int widthValue = (int) rectangle.getWidth();
		int heightValue = (int) rectangle.getHeight();

		BufferedImage capture = createFullScreenCapture();
		
		Box box = new Box(xValue, yValue, xValue + widthValue - 1, yValue + heightValue - 1);
		box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
		
		capture = VizionEngine.getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return capture;
	}

	/**
	 * Every capture goes through here, so lastScreenCapture holds the full desktop even when the
	 * result is cropped afterwards.
	 */
	public BufferedImage createFullScreenCapture() {
		Rectangle size = fullScreenCaptureSize();
		BufferedImage fullScreenCapture = robot.createScreenCapture(size);
		lastScreenCapture = fullScreenCapture;
		return fullScreenCapture;
	}

	/**
	 * Builds one rectangle covering every screen: widths are summed, the height is the tallest
	 * screen's, and x and y are the smallest origins, never above 0 because the rectangle starts
	 * at the origin. Example: 1920 by 1080 at x 0 and 1280 by 1024 at x 1920 give (0,0,3200,1080);
	 * a screen at x -1280 instead moves x to -1280. On failure the primary screen size is used and
	 * the origin stays 0.
	 */
	public Rectangle fullScreenCaptureSize() {
		// Reset first so that the fallback path leaves a zero origin.
		startScreenX = 0;
		startScreenY = 0;
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();
			Rectangle allScreenBounds = new Rectangle();
		
			screenBoundsList = new ArrayList<ScreenBounds>();
			
			for (GraphicsDevice screen : screens) {
				Rectangle defaultScreenBounds = screen.getDefaultConfiguration().getBounds();
				// The display mode's pixel size is used for the capture. The configuration bounds
				// are kept beside it so mouse moves can be scaled between the two.
				int width = screen.getDisplayMode().getWidth();
				int height = screen.getDisplayMode().getHeight();
				Rectangle screenBounds =
						new Rectangle((int) defaultScreenBounds.getX(), (int) defaultScreenBounds.getY(), width, height);
				screenBoundsList.add(new ScreenBounds(screenBounds, defaultScreenBounds));
				allScreenBounds.width += width;
				allScreenBounds.height = Math.max(allScreenBounds.height, height);
				allScreenBounds.x = Math.min(allScreenBounds.x, (int) defaultScreenBounds.getX());
				allScreenBounds.y = Math.min(allScreenBounds.y, (int) defaultScreenBounds.getY());
			}

			// Stored so mouse moves can add the desktop origin to capture coordinates.
			startScreenX = (int) allScreenBounds.getX();
			startScreenY = (int) allScreenBounds.getY();

			return allScreenBounds;
		} catch (Exception e) {
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	}
	
	/**
	 * Out-of-range numbers, including 0, fall back to the first sorted screen.
	 */
	private CompareableRectangle getScreenSize(int screenNo) {
		List<CompareableRectangle> screenSizes = getScreenSizes();
		
		if ((screenNo < 1) || (screenNo > screenSizes.size())) {
			return screenSizes.get(0);
		}
		
		return screenSizes.get(screenNo - 1);
	}
	
	/**
	 * Returns each screen's rectangle moved to its offset in a left-to-right strip. Screens are
	 * sorted by CompareableRectangle's order, then placed side by side from x 0 with y 0. Example:
	 * widths 1920 and 1280 give x 0 and 1920. On failure a single rectangle of the primary screen
	 * size is returned.
	 */
	private List<CompareableRectangle> getScreenSizes() {
		List<CompareableRectangle> screenSizes = new ArrayList<CompareableRectangle>();
		
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] screens = ge.getScreenDevices();
			for (GraphicsDevice screen : screens) {
				Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
				screenSizes.add(new CompareableRectangle(screenBounds));
			}
			
			Collections.sort(screenSizes);
			int startX = 0;
			for (CompareableRectangle screenSize : screenSizes) {
				screenSize.setLocation(startX, 0);
				startX += (int) screenSize.getWidth();
			}
			
			return screenSizes;
		} catch (Exception e) {
			Rectangle screenBounds = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			screenSizes.add(new CompareableRectangle(screenBounds));
			return screenSizes;
		}
	}

	/**
	 * Captures until two consecutive captures differ by less than maxPixelsDiff and returns the
	 * later one. Once the summed delays reach stableScreenTimeout, the latest capture is returned
	 * anyway; with the defaults of 500 and 2000 that is at most four captures. Null comes back
	 * only if 50 rounds pass without reaching the timeout, as with a zero delay.
	 */
	public BufferedImage waitStableScreen() {
		BufferedImage lastCapture = null;
		int totalTime = 0;
		
		for (int i = 0; i < 50; i++) {
			BufferedImage capture = createFullScreenCapture();
			// The first round compares against null and is never identical.
			if (isIdentical(lastCapture, capture, maxPixelsDiff)) {
				return capture;
			}
			lastCapture = capture;
			
			try {
				Thread.sleep(stableScreenDelay);
			} catch (InterruptedException e) {
				// ignored
			}

			totalTime += stableScreenDelay;
			if (totalTime >= stableScreenTimeout) {
				return capture;
			}
		}
		
		return null;
	}

	/**
	 * Uses maxNoBoxes as the limit.
	 */
	public List<Box> createBoxes(BufferedImage imageToFind, Box targetArea) {
		return createBoxes(imageToFind, targetArea, maxNoBoxes);
	}
	
	/**
	 * Returns null for images under 10 pixels on either side. The anchor is found first. With no
	 * target or a point target, detectBox looks for a compact contrasting region around it; with a
	 * rectangle, that rectangle itself, clipped to the image, becomes the anchor, so the caller's
	 * object is changed. Then 10 by 10 candidates are ranked, kept when they overlap nothing
	 * already taken, sorted again, and thinned to maxNo.
	 */
	public List<Box> createBoxes(BufferedImage imageToFind, Box targetArea, int maxNo) {
		if ((imageToFind.getHeight() < 10) || (imageToFind.getWidth() < 10)) {
			return null;
		}

		// The target defaults to the image centre. A point target uses its coordinates and a
		// rectangle uses its centre.
		int targetX = imageToFind.getWidth() / 2;
		int targetY = imageToFind.getHeight() / 2;
		if (targetArea != null) {
			if (targetArea.isPoint()) {
				targetX = targetArea.getX();
				targetY = targetArea.getY();
			} else {
				targetX = targetArea.getCenterX();
				targetY = targetArea.getCenterY();
			}
		}
		
		List<Box> boxesToAdd = new ArrayList<Box>();

		if ((targetArea == null) || targetArea.isPoint()) {
			Box filledBox = detectBox(imageToFind, targetX, targetY, 100, 50, false);
			// To become the anchor, the detected region must be under 100 by 50, at least 8 by 8,
			// and cover at least 100 pixels. Otherwise the list starts with the first accepted
			// candidate box.
			if ((filledBox != null) && (filledBox.getHeight() < 50) && (filledBox.getWidth() < 100)) {
				if ((filledBox.getHeight() >= 8) && (filledBox.getWidth() >= 8) && (filledBox.getArea() >= 100)) {
					BufferedImage imageCut = VizionEngine.getSubimage(imageToFind, filledBox.getX(), filledBox.getY(), filledBox.getWidth(), filledBox.getHeight());
					filledBox.setImage(imageCut);
					if (shouldAddBox(boxesToAdd, filledBox)) {
						boxesToAdd.add(filledBox);
					}
				}
			}
		} else {
			targetArea.cutFrame(0, 0, imageToFind.getWidth(), imageToFind.getHeight());
			
			BufferedImage imageCut = VizionEngine.getSubimage(imageToFind, targetArea.getX(), targetArea.getY(), targetArea.getWidth(), targetArea.getHeight());
			targetArea.setImage(imageCut);
			// Marks the anchor as a selection, which findImage verifies again after the scan.
			targetArea.setSelection(true);
			
			if (shouldAddBox(boxesToAdd, targetArea)) {
				boxesToAdd.add(targetArea);
			}
		}

		// Every 10 by 10 window, plus narrower edge windows, whose interior has any contrast.
		List<Box> allBoxes = createAllBoxes(imageToFind, 10, 10, false);
		
		// Box's comparison reads these static settings, so all of them must be set before sorting,
		// and they stay set for any later Box sort. Example: a 200 by 100 image with target
		// (100,50) gives distances 100 and 50 and a maxDistance of 111.
		Box.setTargetX(targetX);
		Box.setTargetY(targetY);
		int xDist = Math.max(targetX, Math.abs(imageToFind.getWidth() - targetX));
		int yDist = Math.max(targetY, Math.abs(imageToFind.getHeight() - targetY));
		int maxDistance = (int) Math.sqrt(xDist * xDist + yDist * yDist);
		Box.setMaxDistance(maxDistance);
		
		int maxNoChanges = getMaxNoChanges(allBoxes);
		Box.setMaxNoChanges(maxNoChanges);
		Box.setSortOn(2);
		Collections.sort(allBoxes);
		
		// Candidates are visited in sorted order and skipped when they overlap any accepted box.
		// The checksum is computed before shouldAddBox because that method compares checksums to
		// reject identical content.
		for (Box box: allBoxes) {
			if (!isOverlapping(boxesToAdd, box)) {
				BufferedImage imageCut = VizionEngine.getSubimage(imageToFind, box.getX(), box.getY(), box.getWidth(), box.getHeight());
				box.setImage(imageCut);
				box.setChecksum(createQuickChecksum(imageCut));
				if (shouldAddBox(boxesToAdd, box)) {
					boxesToAdd.add(box);
				}
			}
		}

		// After this sort, the box at index 0 is the one every scan anchors on.
		Box.setSortOn(0);
		Collections.sort(boxesToAdd);

		List<Box> boxes = new ArrayList<Box>();
		// Picks evenly spaced boxes: step is the count divided by maxNo, at least 1, and the
		// indexes are the integer parts of its multiples. Example: 50 boxes with a limit of 35
		// give a step of about 1.43 and indexes 0, 1, 2, 4, 5, 7 and so on, while 20 boxes are all
		// kept. Index 0 is always kept.
		double step = (double) boxesToAdd.size() / (double) maxNo;
		if (step < 1.0) {
			step = 1.0;
		}
		double currentValue = 0.0;
		for (int i = 0; i < boxesToAdd.size(); i = (int) currentValue) {
		    Box box = boxesToAdd.get(i);
		    boxes.add(box);
		    
		    currentValue = currentValue + step;
		}
		
		return boxes;
	}
	
	/**
	 * Returns zero for an empty list.
	 */
	private int getMaxNoChanges(List<Box> boxes) {
		int maxNoChanges = 0;
		for (Box box: boxes) {
			if (box.getNoChanges() > maxNoChanges) {
				maxNoChanges = box.getNoChanges();
			}
		}
		return maxNoChanges;
	}
	
	/**
	 * The anchor is always the first box; a null or empty list means there are no boxes.
	 */
	private Box getTargetBox(List<Box> boxes) {
		if ((boxes == null) || (boxes.size() == 0)) {
			return null;
		}

		return boxes.get(0);
	}

	public int getNoDerivatives(BufferedImage image) {
		List<Derivative> derivatives = getDerivatives(image);
		return derivatives.size();
	}

	/**
	 * Sets the comparison point on every derivative before sorting, so Derivative's order can
	 * depend on it.
	 */
	public List<Derivative> getDerivatives(BufferedImage image, Point point) {
		List<Derivative> derivatives = getDerivatives(image);

		for (Derivative derivative: derivatives) {
			derivative.setComparePoint(point);
		}
		Collections.sort(derivatives);
		return derivatives;
	}
	
	/**
	 * Collects the strongest pixel pairs of every pixel, shuffles them with a fixed seed, and
	 * sorts them. The sort is stable, so the shuffle breaks ties the same way each time.
	 * Duplicates are then dropped, up to maxDerivates. The key sums both x and both y coordinates,
	 * so a pair and its reverse collapse to one. Example: (2,3) to (4,3) and (4,3) to (2,3) both
	 * give 6 times maxDerivates plus 6.
	 */
	public List<Derivative> getDerivatives(BufferedImage image) {
		List<Derivative> derivatives = randomDerivatives(image);
		
		Collections.sort(derivatives);

		List<Derivative> nonDuplicateDerivatives = new ArrayList<Derivative>();
		Hashtable<String, Derivative> derivativeHash = new Hashtable<String, Derivative>();
		
		for (int i = 0; (i < derivatives.size()) && (nonDuplicateDerivatives.size() < maxDerivates); i++) {
			Derivative derivative = derivatives.get(i);
			int key =
				(derivative.getFromPixel().getX() + derivative.getToPixel().getX()) * maxDerivates +
				derivative.getFromPixel().getY() + derivative.getToPixel().getY();
			String keyStr = String.valueOf(key);
			if (!derivativeHash.containsKey(keyStr)) {
				derivativeHash.put(keyStr, derivative);
				nonDuplicateDerivatives.add(derivative);
			}
		}
		
		return nonDuplicateDerivatives;
	}

	/**
	 * Inserts each derivative at a random position among those already collected; the fixed seed
	 * makes the order the same for the same image.
	 */
	private List<Derivative> randomDerivatives(BufferedImage image) {
		Random generator = new Random(19580427);

		List<Derivative> derivativeList = new ArrayList<Derivative>();
		int width = image.getWidth();
		int height = image.getHeight();
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				List<Derivative> derivatives = getDerivatives(image, x, y);
				
				for (Derivative derivative: derivatives) {
					if (derivativeList.size() == 0) {
						derivativeList.add(derivative);
						continue;
					}
					
					int position = generator.nextInt(derivativeList.size());
					derivativeList.add(position, derivative);
				}
			}
		}
		
		return derivativeList;
	}
	
	/**
	 * Compares the adjusted brightness of (x,y) with every pixel in the 7 by 7 window around it.
	 * Only the neighbours at the largest difference are kept, and only if that difference reaches
	 * minimumDerivative. Example: differences of 40, 60 and 60 with a minimum of 35 keep the two
	 * pairs at 60. Each Pixel records colour, plain brightness and adjusted brightness.
	 */
	private List<Derivative> getDerivatives(BufferedImage image, int x, int y) {
		List<Derivative> highDerivatives = new ArrayList<Derivative>();
		int highDerivative = 0;
		
		int middleAdjustedValue = adjustedBrightness(image, x, y);
		int rgb = image.getRGB(x, y);
		Pixel fromPixel = new Pixel(x, y, new Color(rgb), brightness(rgb), middleAdjustedValue);
		
		for (int dy = -3; dy <= 3; dy++) {
			for (int dx = -3; dx <= 3; dx++) {
				int xc = x + dx;
				int yc = y + dy;
				if ((xc < 0) || (yc < 0) || (xc >= image.getWidth()) || (yc >= image.getHeight())) {
					continue;
				}
				if ((dy == 0) && (dx == 0)) {
					continue;
				}
				
				int adjustedValue = adjustedBrightness(image, xc, yc);
				int derivative = Math.abs(middleAdjustedValue - adjustedValue);

				if (derivative < minimumDerivative) {
					continue;
				}
				
				// A tie with the current best adds another pair; a larger difference discards the
				// earlier pairs.
				if (derivative == highDerivative) {
					rgb = image.getRGB(xc, yc);
					highDerivative = derivative;
					Pixel toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);
					highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
				} else if (derivative > highDerivative) {
					rgb = image.getRGB(xc, yc);
					highDerivative = derivative;
					highDerivatives = new ArrayList<Derivative>();
					Pixel toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);
					highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
				}
			}
		}
		
		return highDerivatives;
	}
	
	/**
	 * Colours match when every channel differs by at most 3.
	 */
	private static boolean compareColor(Color a, Color b) {
		if ((Math.abs(a.getRed() - b.getRed()) < 4) &&
			(Math.abs(a.getBlue() - b.getBlue()) < 4) &&
			(Math.abs(a.getGreen() - b.getGreen()) < 4)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Same test as compareColor, on packed ints; alpha is ignored.
	 */
	private static boolean compareRGB(int a, int b) {
		int a_red = (a >> 16) & 0XFF;
		int a_green = (a >> 8) & 0XFF;
		int a_blue = a & 0XFF;

		int b_red = (b >> 16) & 0XFF;
		int b_green = (b >> 8) & 0XFF;
		int b_blue = b & 0XFF;

		if ((Math.abs(a_red - b_red) < 4) &&
			(Math.abs(a_blue - b_blue) < 4) &&
			(Math.abs(a_green - b_green) < 4)) {
			return true;
		}

		return false;
	}

	/**
	 * Average of the largest and smallest channel. Example: (200,100,50) gives (200+50)/2 = 125.
	 */
	private static int brightness(int rgb) {
		int red = (rgb >> 16) & 0XFF;
		int green = (rgb >> 8) & 0XFF;
		int blue = rgb  & 0XFF;
		
		int min = Math.min(red, Math.min(blue, green));
		int max = Math.max(red, Math.max(blue, green));

		return (max + min) >> 1;
	}

	/**
	 * Returns the top-left of every match on a fresh capture, or null when the capture fails.
	 */
	public List<Point> findImages(BufferedImage imageToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return null;
		}
		return findImages(capture, imageToFind);
	}
	
	public List<Point> findImages(BufferedImage imageToFind, Box targetArea) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return null;
		}
		return findImages(capture, imageToFind, targetArea);
	}

	/**
	 * Uses the whole template's derivatives without boxes and collects every match.
	 */
	public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind) {
		return findImages(capture, imageToFind, true);
	}
	
	/**
	 * Returns an empty list when the template has fewer than minDerivates derivatives, and null
	 * when it is too small to build boxes. The row scan is sorted by distance from the last mouse
	 * position.
	 */
	public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		List<Point> points = new ArrayList<Point>();

		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) {
			return new ArrayList<Point>();
		}

		List<Box> boxes = null;

		if (useBoxesCache) {
			boxes = boxesCache.get(imageToFind, targetArea);
		}
		
		if (boxes == null) {
			boxes = createBoxes(imageToFind, targetArea);
			if (boxes == null) {
				return null;
			}

			boxesCache.put(imageToFind, targetArea, boxes);
		}

		// As in findImage, the scan places the anchor, so it uses the anchor's derivatives.
		Box anchor = getTargetBox(boxes);
		if (anchor != null) {
			derivatives = anchor.getDerivatives();
		}

		List<Match> matches = findImages(capture, derivatives, imageToFind, mode, doubleCheck, lastX, lastY, true, boxes);
		
		for (Match match: matches) {
			points.add(new Point(match.getX(), match.getY()));
		}
		
		return points;
	}
	
	/**
	 * Whole-template search without boxes, so each match carries the raw pixel score at its
	 * position.
	 */
	private List<Point> findImages(BufferedImage capture, BufferedImage imageToFind, boolean findAllMatches) {
		return findImages(capture, imageToFind, findAllMatches, mode);
	}
	
	private List<Point> findImages(BufferedImage capture, BufferedImage imageToFind, boolean findAllMatches, int mode) {
		List<Point> points = new ArrayList<Point>();
		
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) {
			return new ArrayList<Point>();
		}

		List<Match> matches = findImages(capture, derivatives, imageToFind, mode, doubleCheck, lastX, lastY, findAllMatches, null);
		
		for (Match match: matches) {
			points.add(new Point(match.getX(), match.getY()));
		}
		
		return points;
	}
	
	/**
	 * Variant used by read, with an explicit mode, reverse check and start point.
	 */
	private List<Match> findImages(BufferedImage capture, BufferedImage imageToFind, int mode, boolean doubleCheck, int centerX, int centerY, boolean findAllMatches) {
		List<Derivative> derivatives = getDerivatives(imageToFind);
		if (derivatives.size() < minDerivates) {
			return new ArrayList<Match>();
		}

		return findImages(capture, derivatives, imageToFind, mode, doubleCheck, centerX, centerY, findAllMatches, null);
	}
	
	/**
	 * Core scan. The start point is tested first, and a perfect hit there ends the search when
	 * only one match is wanted. Then rings around the start, or whole rows when all matches are
	 * wanted, are handed to worker threads through nextCurrentDelta, and matches are merged in
	 * addMatch. Finally they are sorted by Match's order, which reads the static start point and
	 * flag set just before.
	 */
	private List<Match> findImages(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
		List<Match> matches = new ArrayList<Match>();
		
		// A start point beyond the capture, as after a move outside the region, is replaced by the
		// capture's centre.
		if ((centerX >= capture.getWidth()) || (centerY >= capture.getHeight())) {
			centerX = capture.getWidth() / 2;
			centerY = capture.getHeight() / 2;
		}
		
		Match match = matchPoint(capture, derivatives, imageToFind, mode, doubleCheck, centerX, centerY, boxes);
		if (match != null) {
			addMatch(matches, match);
			if (match.isPerfectMatch() && !findAllMatches) {
				return matches;
			}
		}
		
		// The thread count is processors times cpuUsage percent, clamped to between 1 and the
		// number of processors. Example: 8 processors at 50 give 4 threads, while the default of 0
		// gives 1 and the scan runs on this thread.
		int noThreads = 1;
		if (isMultithread) {
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			noThreads = (availableProcessors * cpuUsage) / 100;
			if (noThreads < 1) {
				noThreads = 1;
			} else if (noThreads > availableProcessors) {
				noThreads = availableProcessors;
			}
		}

		// Distance from the start to the farthest edge, which bounds the spiral. Example: a 1920
		// by 1080 capture with start (100,900) gives max(1820, 900) = 1820.
		maxDelta = Math.max(Math.max(centerX, Math.abs(capture.getWidth() - centerX)), Math.max(centerY, Math.abs(capture.getHeight() - centerY)));
		currentDelta = 0;
		stopSearchingForMatches = false;

		if (noThreads != 1) {
			Thread[] runners = new Thread[noThreads];
			for (int i = 0; i < runners.length; i++) {
				runners[i] = new FindMatchesThread(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);
				runners[i].start();
			}
			try {
				for (int i = 0; i < runners.length; i++) {
					runners[i].join();
				}
			} catch (InterruptedException e) {
				// ignored
			}
		} else {
			findMatches(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);
		}

		// These are static on Match, so they must be set right before the sort.
		Match.setLastX(centerX);
		Match.setLastY(centerY);
		Match.setCompareByDistance(findAllMatches);
		Collections.sort(matches);
		
		return matches;
	}
	
	/**
	 * Hands each ring or row to exactly one thread. It is synchronized on this instance, the same
	 * lock that addMatch uses.
	 */
	private synchronized int nextCurrentDelta() {
		currentDelta++;
		return currentDelta;
	}

	/**
	 * Runs findMatches of the enclosing instance, so every worker shares its delta counter, stop
	 * flags and the one matches list.
	 */
	private class FindMatchesThread extends Thread {
		private BufferedImage capture;
		private List<Derivative> derivatives;
		private BufferedImage imageToFind;
		private int mode;
		private boolean doubleCheck;
		private List<Match> matches;
		private int centerX;
		private int centerY;
		private boolean findAllMatches;
		private List<Box> boxes;
		
		public FindMatchesThread(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
			this.capture = capture;
			this.derivatives = derivatives;
			this.imageToFind = imageToFind;
			this.mode = mode;
			this.doubleCheck = doubleCheck;
			this.matches = matches;
			this.centerX = centerX;
			this.centerY = centerY;
			this.findAllMatches = findAllMatches;
			this.boxes = boxes;
		}
		
		@Override
		public void run() {
			findMatches(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes);
		}
	}

	/**
	 * Collecting all matches scans rows from top to bottom; a single match is sought by spiralling
	 * outward from the start point.
	 */
	private void findMatches(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
		if (findAllMatches) {
			findMatchesRect(capture, derivatives, imageToFind, mode, doubleCheck, matches, findAllMatches, boxes);
		} else {
			findMatchesSpiral(capture, derivatives, imageToFind, mode, doubleCheck, matches, centerX, centerY, findAllMatches, boxes); 
		}
	}

	/**
	 * Each ring of radius delta is scanned as its top, right, bottom and left edges. Example:
	 * start (10,10) with delta 2 scans rows 8 and 12 from x 8 to 12, then columns 12 and 8 from y
	 * 8 to 12, so corners are visited twice. Rings start at 1 because the centre was already
	 * tested. The loop ends when a ring reaches maxDelta, a line reports a stop, this thread's
	 * timeout elapses, or stop is set.
	 */
	private void findMatchesSpiral(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, int centerX, int centerY, boolean findAllMatches, List<Box> boxes) {
		int delta = nextCurrentDelta();
		long startTime = System.currentTimeMillis();
		do {
			if (delta >= maxDelta) {
				return;
			}
			
			if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX - delta, centerY - delta, centerX + delta, centerY - delta, 1, 0, matches, findAllMatches, boxes)) {
				return;
			}
			if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX + delta, centerY - delta, centerX + delta, centerY + delta, 0, 1, matches, findAllMatches, boxes)) {
				return;
			}
			if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX - delta, centerY + delta, centerX + delta, centerY + delta, 1, 0, matches, findAllMatches, boxes)) {
				return;
			}
			if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, centerX - delta, centerY - delta, centerX + delta, centerY + delta, 0, 1, matches, findAllMatches, boxes)) {
				return;
			}
			
			delta = nextCurrentDelta();
			long currentTime = System.currentTimeMillis();
			if ((currentTime - startTime) >= (timeout * 1000)) {
				return;
			}
		} while (!stop);
	}
	
	/**
	 * Each delta is row delta minus one, so workers take rows in turn from the top. The same
	 * timeout and stop rules as the spiral apply.
	 */
	private void findMatchesRect(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, List<Match> matches, boolean findAllMatches, List<Box> boxes) {
		// Rows run to the bottom; findMatchesLine skips those where the anchor or template can't fit.
		int maxDelta = capture.getHeight() + 1;
		int delta = nextCurrentDelta();
		long startTime = System.currentTimeMillis();
		do {
			if (delta >= maxDelta) {
				return;
			}
			
			if (findMatchesLine(capture, derivatives, imageToFind, mode, doubleCheck, 0, delta - 1, capture.getWidth() - 1, delta - 1, 1, 0, matches, findAllMatches, boxes)) {
				return;
			}
			
			delta = nextCurrentDelta();
			long currentTime = System.currentTimeMillis();
			if ((currentTime - startTime) >= (timeout * 1000)) {
				return;
			}
		} while (!stop);
	}

	/**
	 * Scans one row (increaseY 0) or one column (increaseX 0) and returns true when the scan
	 * should end. That happens when stop is set, another worker has signalled, enough matches were
	 * collected, or a perfect single match was found. Positions stop at the capture size minus the
	 * anchor's size plus one, or the template's size without boxes. Any exception ends the line
	 * with false.
	 */
	private boolean findMatchesLine(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int firstX, int firstY, int lastX, int lastY, int increaseX, int increaseY, List<Match> matches, boolean findAllMatches, List<Box> boxes) {
		try {
			int limitX;
			int limitY;
			
			Box targetBox = getTargetBox(boxes);
			if (targetBox != null) {
				limitX = capture.getWidth() - targetBox.getWidth() + 1;
				limitY = capture.getHeight() - targetBox.getHeight() + 1;
			} else {
				limitX = capture.getWidth() - imageToFind.getWidth() + 1;
				limitY = capture.getHeight() - imageToFind.getHeight() + 1;
			}

			// A row above the capture is skipped entirely, while a column starting above it is
			// clipped to row 0. Columns left of the capture and rows starting left of it are
			// handled the same way.
			if (firstY < 0) {
				if (increaseY == 0) {
					return false;
				}
				firstY = 0;
			}
			if (firstX < 0) {
				if (increaseX == 0) {
					return false;
				}
				firstX = 0;
			}
			
			for (int y = firstY; (y <= lastY) && (y <= limitY); y += increaseY) {
				for (int x = firstX; (x <= lastX) && (x <= limitX); x += increaseX) {
					// Checked at every position, so a stop or a finishing worker ends every thread
					// quickly.
					if (stop || stopSearchingForMatches) {
						return true;
					}

					Match match = matchPoint(capture, derivatives, imageToFind, mode, doubleCheck, x, y, boxes);
					
					if (match != null) {
						addMatch(matches, match);
						
						if (findAllMatches) {
							// Signals all workers to stop once maxNoMatches is reached.
							if (matches.size() >= maxNoMatches) {
								stopSearchingForMatches = true;
								return true;
							}
						} else {
							if (match.isPerfectMatch()) {
								stopSearchingForMatches = true;
								return true;
							}
						}
					}

					if (increaseX == 0) {
						break;
					}
				}

				if (increaseY == 0) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Scores the anchor at (x,y) and returns the template's match there, or null. Without boxes,
	 * the raw pixel score is returned against a perfect 10000. With boxes, the optional reverse
	 * check is averaged in, every other box is then checked at its offset from the anchor, and the
	 * total must reach confirmationLevel percent.
	 */
	private Match matchPoint(BufferedImage capture, List<Derivative> derivatives, BufferedImage imageToFind, int mode, boolean doubleCheck, int x, int y, List<Box> boxes) {
		long match = verifyPixels(x, y, derivatives, capture, mode);
		if (match == 0) {
			return null;
		}
		
		Box targetBox = getTargetBox(boxes);
		if (targetBox == null) {
			return new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match, 10000);
		}
		
		if (doubleCheck && (this.scale == 100)) {
			// Reverse check: derivatives of the capture under the anchor must also fit the anchor
			// image.
			BufferedImage imageCut = VizionEngine.getSubimage(capture, x, y, targetBox.getWidth(), targetBox.getHeight());
			List<Derivative> imageCutDerivatives = getDerivatives(imageCut);
			long doubleCheckMatch = verifyPixels(0, 0, imageCutDerivatives, targetBox.getImage(), mode);
			if (doubleCheckMatch <= 0) {
				return null;
			}
			match = (match + doubleCheckMatch) / 2;
		}

		// Every box can score 4, and the anchor always gets 4 in validateBoxes. With fewer than
		// five boxes, each box must score the full 4.
		long perfectMatch = boxes.size() * 4;
		long actualMatch = validateBoxes(capture, boxes, mode, x, y);

		if ((boxes.size() < 5) && (actualMatch < perfectMatch)) {
			return null;
		}
		
		// The anchor's flat 4 is replaced by four times its pixel score, so the total is in the
		// same units as perfectMatch. Example: 10 boxes scoring 28 with a match of 9000 give
		// 24*10000 + 36000 = 276000 out of 400000, which is 69 percent and passes the default of
		// 30.
		perfectMatch *= 10000;
		actualMatch = ((actualMatch - 4) * 10000) + (4 * match);
		long percentValid = (actualMatch * 100) / perfectMatch;

		if (percentValid < confirmationLevel) {
			return null;
		}
		
		// Subtracting the anchor's offset turns its position into the template's top-left.
		return new Match(x - targetBox.getX(), y - targetBox.getY(), imageToFind.getWidth(), imageToFind.getHeight(), actualMatch, perfectMatch);
	}

	/**
	 * With preventDoubleMatches, a match within 2 pixels on both axes of an existing one is merged
	 * into it instead of added, and the higher score's position, size and score win. Example: an
	 * existing (100,50) at 7000 and a new (101,52) at 8000 leave one match at (101,52) with 8000.
	 * Only the first close match is considered.
	 */
	private synchronized void addMatch(List<Match> matches, Match match) {
		if (preventDoubleMatches) {
			for (Match m: matches) {
				if ((Math.abs(m.getX() - match.getX()) > 2) ||  (Math.abs(m.getY() - match.getY()) > 2)) {
					continue;
				}
				
				if (match.getMatch() > m.getMatch()) {
					m.setMatch(match.getMatch());
					m.setX(match.getX());
					m.setY(match.getY());
					m.setWidth(match.getWidth());
					m.setHeight(match.getHeight());
				}
				
				return;
			}
		}
		
		matches.add(match);
	}
	
	/**
	 * Sleeps in one-second slices and checks stop before each, so a stop is noticed within a
	 * second. Example: 2500 sleeps 1000, 1000 and then 500. Zero or a negative value returns at
	 * once.
	 */
	public void wait(int noMilliSeconds) {
		if (noMilliSeconds <= 0) {
			return;
		}
		
		int remaining = noMilliSeconds;
		
		while (true) {
			try {
				if (stop) {
					return;
				}
				
				if (remaining < 1000) {
					sleep(remaining);
					return;
				}

				remaining = remaining - 1000;
				sleep(1000);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * An interrupt ends the sleep early and is swallowed.
	 */
	private void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// ignored
		}
	}
	
	public boolean wait(BufferedImage imageToFind) {
		return wait(imageToFind, null);
	}
	
	/**
	 * True when the template appears before the timeout or a stop.
	 */
	public boolean wait(BufferedImage imageToFind, Box targetArea) {
		Point point = waitAndFindImage(imageToFind, targetArea);
		if (point != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when any image in the list appears; each image is anchored on its whole area.
	 */
	public boolean wait(List<BufferedImage> imagesToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}

		Point point = waitAndFindImages(capture, imagesToFind);
		if (point != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Moves to the template's centre once it appears.
	 */
	public boolean waitMouseMove(BufferedImage imageToFind) {
		int relativePosX = imageToFind.getWidth() / 2;
		int relativePosY = imageToFind.getHeight() / 2;
		return waitMouseMove(imageToFind, relativePosX, relativePosY);
	}
	
	public boolean waitMouseMove(BufferedImage imageToFind, int relativePosX, int relativePosY) {
		return waitMouseMove(imageToFind, relativePosX, relativePosY, null);
	}

	/**
	 * The offsets are relative to the template's top-left. Returns false when the template never
	 * appears.
	 */
	public boolean waitMouseMove(BufferedImage imageToFind, int relativePosX, int relativePosY, Box targetArea) {
		Point point = waitAndFindImage(imageToFind, targetArea);
		if (point == null) {
			return false;
		}
		mouseMove((int) point.getX() + relativePosX, (int) point.getY() + relativePosY);
		return true;
	}

	/**
	 * Each round picks a random template, searches for all its matches on a fresh capture, and
	 * moves to the centre of a random one. It returns the new last position in screen coordinates,
	 * including the region offset. Rounds are limited to four per timeout second and also end on
	 * timeout or stop. A round that throws skips its sleep and moves on to the next round. Returns
	 * null when no image is given or none appears.
	 */
	public Point waitMouseMoveRandom(BufferedImage[] imagesToFind) {
		Random generator = new Random(System.currentTimeMillis());

		int noImages = imagesToFind.length;
		if (noImages == 0) {
			return null;
		}

		long startTime = System.currentTimeMillis();
		int maxIterations = timeout * 4;
		for (int i = 0; i < maxIterations; i++) {
			try {
				int randomImageIndex = generator.nextInt(noImages);
				BufferedImage imageToFind = imagesToFind[randomImageIndex];

				BufferedImage capture = createScreenCapture();
				List<Point> points = findImages(capture, imageToFind);
				if (points.size() > 0) {
					int randomImageFoundIndex = generator.nextInt(points.size());
					Point point = points.get(randomImageFoundIndex);
					int relativePosX = imageToFind.getWidth() / 2;
					int relativePosY = imageToFind.getHeight() / 2;

					mouseMove((int) point.getX() + relativePosX, (int) point.getY() + relativePosY);
					
					return new Point(lastX, lastY);
				}

				long currentTime = System.currentTimeMillis(); 
				if ((currentTime - startTime) >= (timeout * 1000)) {
					return null;
				}
				if (stop) {
					return null;
				}
				sleep(250);
			} catch (Exception e) {
				// ignored
			}
		}
		
		return null;
	}


	/**
	 * Clamps the origin into the image and the size to what remains; the result shares pixels with
	 * the source. Example: a 100 by 80 image with x 90, y -5 and size 20 by 30 gives origin (90,0)
	 * and size 10 by 30.
	 */
	private static BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {
		int startX = Math.min(Math.max(0, x), capture.getWidth() - 1);
		int startY = Math.min(Math.max(0, y), capture.getHeight() - 1);
		int w = Math.min(width, capture.getWidth() - startX);
		int h = Math.min(height, capture.getHeight() - startY);
		return capture.getSubimage(startX, startY, w, h);
	}

	/**
	 * Uses the current sensitivity field, which read swaps temporarily.
	 */
	private long verifyPixels(int x, int y, List<Derivative> derivatives, BufferedImage capture, int mode) {
		return verifyPixels(x, y, derivatives, capture, mode, sensitivity);
	}
	
	private long verifyPixels(int x, int y, List<Derivative> derivatives, BufferedImage capture, int mode, int sensitivity) {
		if (mode == MODE_FAST) {
			return verifyPixelsFast(x, y, derivatives, capture, sensitivity);
		}
		
		return verifyPixelsTolerant(x, y, derivatives, capture, sensitivity);
	}

	/**
	 * Checks both pixels of every pair at their offsets from (x,y), scaled by the scale
	 * percentage. The error budget starts at 1 and grows by one every increaseErrorsEvery samples,
	 * except on multiples of increaseErrorsNotEvery. Running out of budget returns 0. Otherwise
	 * the result is the correct samples times 10000 divided by all samples, and an empty list
	 * gives 10000. A read outside the capture returns 0.
	 */
	private long verifyPixelsFast(int x, int y, List<Derivative> derivatives, BufferedImage capture, int sensitivity) {
		long noDiffs = 0;
		int remainingErrors = 1;
		long noCorrectDiffs = 0;

		int increaseErrorsEvery = 100000;
		int increaseErrorsNotEvery = 100000;
		// Example: sensitivity 95 gives a step of 20 with no remainder. Sensitivity 97 gives 33
		// with a remainder of 1, so growth skips multiples of 100. At 100 the budget never grows,
		// so the first wrong sample rejects; at 0 it grows every sample, so nothing is rejected.
		if (sensitivity < 100) {
			increaseErrorsEvery = 100 / (100 - sensitivity);
			int increaseErrorsEveryRemaining = 100 % (100 - sensitivity); 
			if (increaseErrorsEveryRemaining != 0) {
				increaseErrorsNotEvery = 100 / increaseErrorsEveryRemaining;
			}
		}
		
		try {
			for (Derivative derivative: derivatives) {
				Pixel fromPixel = derivative.getFromPixel();
				Pixel toPixel = derivative.getToPixel();

				noDiffs++;
				if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
					remainingErrors++;
				}
				
				int fromX = x + fromPixel.getX();
				int fromY = y + fromPixel.getY();
				// Example: scale 150 moves an offset of 10 to 15.
				if (scale != 100) {
					fromX = x + ((fromPixel.getX() * scale) / 100);
					fromY = y + ((fromPixel.getY() * scale) / 100);
				}
				Color pixelColor = new Color(capture.getRGB(fromX, fromY));
				if (!compareColor(pixelColor, fromPixel.getColor())) {
					remainingErrors--;
					if (remainingErrors <= 0) {
						return 0;
					}
				} else {
					noCorrectDiffs++;
				}

				noDiffs++;
				if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
					remainingErrors++;
				}

				int toX = x + toPixel.getX();
				int toY = y + toPixel.getY();
				if (scale != 100) {
					toX = x + ((toPixel.getX() * scale) / 100);
					toY = y + ((toPixel.getY() * scale) / 100);
				}
				pixelColor = new Color(capture.getRGB(toX, toY));
				if (!compareColor(pixelColor, toPixel.getColor())) {
					remainingErrors--;
					if (remainingErrors <= 0) {
						return 0;
					}
				} else {
					noCorrectDiffs++;
				}
			}
		} catch (Exception e) {
			return 0;
		}

		if (noDiffs == 0) {
			return 10000;
		}

		return (noCorrectDiffs * 10000) / noDiffs;
	}
	
	/**
	 * Each pair is one sample. A sample is correct when the capture's two pixels differ by at
	 * least minimumContrast and are ordered by brightness like the template's pair. A separate
	 * count and budget track the opposite order, so a colour-inverted template also matches.
	 * Scoring stops with 0 only when both budgets run out. Example: template pair 200 to 50
	 * against capture 60 to 190 gives contrast 130 with the order flipped, so the inverted side
	 * gains one and the normal side loses one.
	 */
	private long verifyPixelsTolerant(int x, int y, List<Derivative> derivatives, BufferedImage capture, int sensitivity) {
		long noDiffs = 0;
		long noCorrectDiffs = 0;
		int remainingErrors = 1;

		long noCorrectDiffsInverted = 0;
		int remainingErrorsInverted = 1;

		int increaseErrorsEvery = 100000;
		int increaseErrorsNotEvery = 100000;
		if (sensitivity < 100) {
			increaseErrorsEvery = 100 / (100 - sensitivity);
			int increaseErrorsEveryRemaining = 100 % (100 - sensitivity); 
			if (increaseErrorsEveryRemaining != 0) {
				increaseErrorsNotEvery = 100 / increaseErrorsEveryRemaining;
			}
		}
		
		try {
			for (Derivative derivative: derivatives) {
				Pixel fromPixel = derivative.getFromPixel();
				Pixel toPixel = derivative.getToPixel();
				
				int fromX = x + fromPixel.getX();
				int fromY = y + fromPixel.getY();
				int toX = x + toPixel.getX();
				int toY = y + toPixel.getY();
				if (scale != 100) {
					fromX = x + ((fromPixel.getX() * scale) / 100);
					fromY = y + ((fromPixel.getY() * scale) / 100);
					toX = x + ((toPixel.getX() * scale) / 100);
					toY = y + ((toPixel.getY() * scale) / 100);
				}

				int fromPixelBrightness = brightness(capture.getRGB(fromX, fromY));
				int toPixelBrightness = brightness(capture.getRGB(toX, toY));
				
				noDiffs++;
				if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
					remainingErrors++;
					remainingErrorsInverted++;
				}
				
				if (remainingErrors > 0) {
					if (Math.abs(fromPixelBrightness - toPixelBrightness) < minimumContrast) {
						remainingErrors--;
					} else if (((fromPixel.getBrightness() > toPixel.getBrightness()) && (fromPixelBrightness > toPixelBrightness)) ||
							   ((fromPixel.getBrightness() < toPixel.getBrightness()) && (fromPixelBrightness < toPixelBrightness))) {
						noCorrectDiffs++;
					} else {
						remainingErrors--;
					}
				}

				if (remainingErrorsInverted > 0) {
					if (Math.abs(fromPixelBrightness - toPixelBrightness) < minimumContrast) {
						remainingErrorsInverted--;
					} else if (((fromPixel.getBrightness() > toPixel.getBrightness()) && (fromPixelBrightness < toPixelBrightness)) ||
							   ((fromPixel.getBrightness() < toPixel.getBrightness()) && (fromPixelBrightness > toPixelBrightness))) {
						noCorrectDiffsInverted++;
					} else {
						remainingErrorsInverted--;
					}
				}
				
				if ((remainingErrors <= 0) && (remainingErrorsInverted <= 0)) {
					return 0;
				}
			}
		} catch (Exception e) {
			return 0;
		}
		
		if (noDiffs == 0) {
			return 10000;
		}

		// The normal score wins when its budget is left and is at least as large as the inverted
		// budget. Otherwise the inverted score is used if its budget remains.
		if ((remainingErrors > 0) && (remainingErrors >= remainingErrorsInverted)) {
			return (noCorrectDiffs * 10000) / noDiffs;
		} else if (remainingErrorsInverted > 0) {
			return (noCorrectDiffsInverted * 10000) / noDiffs;
		}
		
		return 0;
	}
	
	/**
	 * Compares only the area both images share, sampling a checkerboard of even rows at even
	 * columns and odd rows at odd columns. Half the pixels are read and each mismatch counts 2.
	 * Example: with maxDiff 1000, the 500th differing sample returns false. Null on either side is
	 * never identical.
	 */
	private static boolean isIdentical(BufferedImage image1, BufferedImage image2, int maxDiff) {
		if ((image1 == null) || (image2 == null)) {
			return false;
		}
		
		long total = 0;
		int width1 = image1.getWidth();
		int height1 = image1.getHeight();
		int width2 = image2.getWidth();
		int height2 = image2.getHeight();

		for (int y = 0; (y < height1) && (y < height2); y += 2) {
			for (int x = 0; (x < width1) && (x < width2); x += 2) {
				if (!VizionEngine.compareRGB(image1.getRGB(x, y), image2.getRGB(x, y))) {
					total += 2;
					if (total >= maxDiff) {
						return false;
					}
				}
			}
		}
		for (int y = 1; (y < height1) && (y < height2); y += 2) {
			for (int x = 1; (x < width1) && (x < width2); x += 2) {
				if (!VizionEngine.compareRGB(image1.getRGB(x, y), image2.getRGB(x, y))) {
					total += 2;
					if (total >= maxDiff) {
						return false;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Rejects a box that touches removedSelection, or that overlaps or has the same checksum as an
	 * accepted box. It also rejects a box with fewer than 7 contrast changes in both directions
	 * (14 for boxes exactly 10 wide), or one that yields fewer than minDerivates derivatives.
	 * Derivatives are stored on the box whenever the change test passes, even if the count check
	 * then fails.
	 */
	private boolean shouldAddBox(List<Box> boxes, Box box) {
		if ((removedSelection != null) && isOverlapping(removedSelection, box)) {
			return false;
		}
		
		if (!isOverlappingOrIdentical(boxes, box)) {
			int minChanges = 7;
			if (box.getWidth() == 10) {
				minChanges = 14;
			}
			if (countChanges(box.getImage(), minChanges) >= minChanges) {
				List<Derivative> derivatives = getDerivatives(box.getImage());
				box.setDerivatives(derivatives);
				if (derivatives.size() >= minDerivates) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds up to three candidate regions around (xc,yc) within maxWidth by maxHeight and returns
	 * the smallest by area, keeping the earlier one on ties; returns null when none qualifies. The
	 * fading region is tried only when asked and needs an area of 100. The two contrast regions,
	 * for bright and dark backgrounds, need 50.
	 */
	public static Box detectBox(BufferedImage capture, int xc, int yc, int maxWidth, int maxHeight, boolean detectFadingBox) {
		if (capture == null) {
			return null;
		}
		
		// Only the upper bound is clamped.
		xc = Math.min(xc, capture.getWidth() - 1);
		yc = Math.min(yc, capture.getHeight() - 1);

		List<Box> boxes = new ArrayList<Box>();
		
		if (detectFadingBox) {
			Box box = detectFadingBox(capture, xc, yc, maxWidth, maxHeight, false);
			if (box.getArea() >= 100) {
				boxes.add(box);
			}
		}

		Box box1 = detectContrastBox(capture, xc, yc, maxWidth, maxHeight, true);
		if (box1.getArea() >= 50) {
			boxes.add(box1);
		}
		
		Box box2 = detectContrastBox(capture, xc, yc, maxWidth, maxHeight, false);
		if (box2.getArea() >= 50) {
			boxes.add(box2);
		}

		Box smallestBox = null;
		for (Box nextBox: boxes) {
			if ((smallestBox != null) && (nextBox.getArea() >= smallestBox.getArea())) {
				continue;
			}
			smallestBox = nextBox;
		}
		return smallestBox;
	}
	
	/**
	 * Breadth-first fill from (xc,yc) inside a maxWidth by maxHeight window around it, returning
	 * the bounding box of the visited pixels. A running average of visited brightness decides
	 * contrast. A pixel darker than the average (bright background) or brighter (dark background)
	 * resets the tries to 3 across and 2 down; any other pixel uses up one of each. So after the
	 * last contrasting pixel, the fill still takes one background pixel in all eight directions
	 * and a second one sideways only. On any exception the bounds found so far are returned.
	 */
	private static Box detectContrastBox(BufferedImage capture, int xc, int yc, int maxWidth, int maxHeight, boolean brightBackground) {
		int x = xc;
		int y = yc;
		int endX = xc;
		int endY = yc;

		try {
			int subImageX = Math.max(0, xc - maxWidth / 2);
			int subImageY = Math.max(0, yc - maxHeight / 2);
			int subImageEndX = Math.min(xc + maxWidth / 2, capture.getWidth() - 1);
			int subImageEndY = Math.min(yc + maxHeight / 2, capture.getHeight() - 1);

			Hashtable<String, String> previousCoordinates = new Hashtable<String, String>();
			List<CoordinateInfo> queue = new LinkedList<CoordinateInfo>();
	
			int total = 0;
			int noValues = 0;
			// Items are added at the head and taken from the tail, so the list works as a queue.
			queue.add(0, new CoordinateInfo(xc, yc, 3, 2));
			while (!queue.isEmpty()) {
				CoordinateInfo n = queue.get(queue.size() - 1);
				queue.remove(queue.size() - 1);
				// Visited keys combine x and y as x + y*5000. A pixel is marked only when
				// accepted, so a pixel that ran out of tries can still be reached by a path with
				// more tries left.
				if (previousCoordinates.containsKey(Integer.toString(n.getX() + n.getY() * 5000))) {
					continue;
				}
				// The first sample is the 5 by 5 mean around the start, so the baseline does not
				// rest on a single pixel.
				if (total == 0) {
					total += averageBrightness(capture, n.getX(), n.getY(), 2);
				} else {
					total += brightness(capture.getRGB(n.getX(), n.getY()));
				}
				noValues++;
				int average = total / noValues;
				
				int noTriesLeftX = n.getRemainingX();
				int noTriesLeftY = n.getRemainingY();
				
				if ((brightBackground && (brightness(capture.getRGB(n.getX(), n.getY())) < average)) ||
					(!brightBackground && (brightness(capture.getRGB(n.getX(), n.getY())) > average))) {
					noTriesLeftX = 3;
					noTriesLeftY = 2;
				} else {
					noTriesLeftX--;
					noTriesLeftY--;
				}
				
				// With both tries left the fill spreads to all eight neighbours; with only
				// sideways tries it goes left and right, and with only downward tries up and down.
				// A pixel with no tries left is dropped.
				if ((noTriesLeftX > 0) && (noTriesLeftY > 0)) {
					x = Math.min(x, n.getX());
					endX = Math.max(endX, n.getX());
					y = Math.min(y, n.getY());
					endY = Math.max(endY, n.getY());
					previousCoordinates.put(Integer.toString(n.getX() + n.getY() * 5000), "");

					if (n.getX() > subImageX) {
						queue.add(0, new CoordinateInfo(n.getX() - 1, n.getY(), noTriesLeftX, noTriesLeftY));
					}
					if (n.getX() < subImageEndX) {
						queue.add(0, new CoordinateInfo(n.getX() + 1, n.getY(), noTriesLeftX, noTriesLeftY));
					}
					if (n.getY() > subImageY) {
						queue.add(0, new CoordinateInfo(n.getX(), n.getY() - 1, noTriesLeftX, noTriesLeftY));
					}
					if (n.getY() < subImageEndY) {
						queue.add(0, new CoordinateInfo(n.getX(), n.getY() + 1, noTriesLeftX, noTriesLeftY));
					}
					
					if ((n.getX() > subImageX) && (n.getY() > subImageY)) {
						queue.add(0, new CoordinateInfo(n.getX() - 1, n.getY() - 1, noTriesLeftX, noTriesLeftY));
					}
					if ((n.getX() < subImageEndX) && (n.getY() > subImageY)) {
						queue.add(0, new CoordinateInfo(n.getX() + 1, n.getY() - 1, noTriesLeftX, noTriesLeftY));
					}
					if ((n.getX() > subImageX) && (n.getY() < subImageEndY)) {
						queue.add(0, new CoordinateInfo(n.getX() - 1, n.getY() + 1, noTriesLeftX, noTriesLeftY));
					}
					if ((n.getX() < subImageEndX) && (n.getY() < subImageEndY)) {
						queue.add(0, new CoordinateInfo(n.getX() + 1, n.getY() + 1, noTriesLeftX, noTriesLeftY));
					}
				} else if (noTriesLeftX > 0) {
					x = Math.min(x, n.getX());
					endX = Math.max(endX, n.getX());
					y = Math.min(y, n.getY());
					endY = Math.max(endY, n.getY());
					previousCoordinates.put(Integer.toString(n.getX() + n.getY() * 5000), "");

					if (n.getX() > subImageX) {
						queue.add(0, new CoordinateInfo(n.getX() - 1, n.getY(), noTriesLeftX, noTriesLeftY));
					}
					if (n.getX() < subImageEndX) {
						queue.add(0, new CoordinateInfo(n.getX() + 1, n.getY(), noTriesLeftX, noTriesLeftY));
					}
				} else if (noTriesLeftY > 0) {
					x = Math.min(x, n.getX());
					endX = Math.max(endX, n.getX());
					y = Math.min(y, n.getY());
					endY = Math.max(endY, n.getY());
					previousCoordinates.put(Integer.toString(n.getX() + n.getY() * 5000), "");

					if (n.getY() > subImageY) {
						queue.add(0, new CoordinateInfo(n.getX(), n.getY() - 1, noTriesLeftX, noTriesLeftY));
					}
					if (n.getY() < subImageEndY) {
						queue.add(0, new CoordinateInfo(n.getX(), n.getY() + 1, noTriesLeftX, noTriesLeftY));
					}
				}
			}
	
			return new Box(x, y, endX, endY);
		} catch (Exception e) {
			return new Box(x, y, endX, endY);
		}
	}

	/**
	 * Depth-first fill over the four neighbours, accepting each pixel whose brightness is within
	 * 14 of the pixel it was reached from, so gradual fades are followed. Without cornerLimit it
	 * returns the bounding box of accepted pixels. With cornerLimit it tracks the extreme corner
	 * pixels and returns the inner rectangle between them. Rejected pixels are not marked, so
	 * another neighbour may accept them later.
	 */
	private static Box detectFadingBox(BufferedImage capture, int xc, int yc, int maxWidth, int maxHeight, boolean cornerLimit) {
		int x = xc;
		int y = yc;
		int endX = xc;
		int endY = yc;
		
		Coordinate upperLeft = new Coordinate(xc, yc);
		Coordinate upperRight = new Coordinate(xc, yc);
		Coordinate lowerLeft = new Coordinate(xc, yc);
		Coordinate lowerRight = new Coordinate(xc, yc);

		int subImageX = Math.max(0, xc - maxWidth / 2);
		int subImageY = Math.max(0, yc - maxHeight / 2);
		int subImageEndX = Math.min(xc + maxWidth / 2, capture.getWidth() - 1);
		int subImageEndY = Math.min(yc + maxHeight / 2, capture.getHeight() - 1);
		
		Hashtable<String, String> previousCoordinates = new Hashtable<String, String>();
		Stack<CoordinateBrightness> stack = new Stack<CoordinateBrightness>();

		int startBrightness = brightness(capture.getRGB(xc, yc));
		// The start is pushed with its own brightness, so it is always accepted.
		stack.push(new CoordinateBrightness(xc, yc, startBrightness));
		
		while (!stack.isEmpty()) {
			CoordinateBrightness n = stack.pop();
			if (previousCoordinates.containsKey(Integer.toString(n.getX() + n.getY() * 5000))) {
				continue;
			}
			int pixelBrightness = brightness(capture.getRGB(n.getX(), n.getY()));
			if (Math.abs(n.getBrightness() - pixelBrightness) >= 15) {
				continue;
			}

			if (cornerLimit) {
				if ((n.getX() <= upperLeft.getX()) && (n.getY() <= upperLeft.getY())) {
					upperLeft = new Coordinate(n.getX(), n.getY());
				}
				if ((n.getX() >= upperRight.getX()) && (n.getY() <= upperRight.getY())) {
					upperRight = new Coordinate(n.getX(), n.getY());
				}
				if ((n.getX() <= lowerLeft.getX()) && (n.getY() >= lowerLeft.getY())) {
					lowerLeft = new Coordinate(n.getX(), n.getY());
				}
				if ((n.getX() >= lowerRight.getX()) && (n.getY() >= lowerRight.getY())) {
					lowerRight = new Coordinate(n.getX(), n.getY());
				}
			} else {
				x = Math.min(x, n.getX());
				endX = Math.max(endX, n.getX());
				y = Math.min(y, n.getY());
				endY = Math.max(endY, n.getY());
			}
			previousCoordinates.put(Integer.toString(n.getX() + n.getY() * 5000), "");

			if (n.getX() > subImageX) {
				stack.push(new CoordinateBrightness(n.getX() - 1, n.getY(), pixelBrightness));
			}
			if (n.getX() < subImageEndX) {
				stack.push(new CoordinateBrightness(n.getX() + 1, n.getY(), pixelBrightness));
			}
			if (n.getY() > subImageY) {
				stack.push(new CoordinateBrightness(n.getX(), n.getY() - 1, pixelBrightness));
			}
			if (n.getY() < subImageEndY) {
				stack.push(new CoordinateBrightness(n.getX(), n.getY() + 1, pixelBrightness));
			}
		}

		if (cornerLimit) {
			x = Math.max(upperLeft.getX(), lowerLeft.getX());
			endX = Math.min(upperRight.getX(), lowerRight.getX());
			y = Math.max(upperLeft.getY(), upperRight.getY());
			endY = Math.min(lowerLeft.getY(), lowerRight.getY());
		}
		
		return new Box(x, y, endX, endY);
	}
	
	/**
	 * Mean brightness over the square of side 2r+1, clipped to the image.
	 */
	private static int averageBrightness(BufferedImage image, int x, int y, int radius) {
		int total = 0;
		int noValues = 0;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				int xc = x + dx;
				int yc = y + dy;
				if ((xc < 0) || (yc < 0) || (xc >= image.getWidth()) || (yc >= image.getHeight())) {
					continue;
				}
				
				int b = brightness(image.getRGB(xc, yc));
				total += b;
				noValues++;
			}
		}
		
		return total / noValues;
	}
	
	/**
	 * Slides a boxWidth by boxHeight window over every position and keeps those whose interior,
	 * the window minus a one-pixel border, has any contrasting pixel; the interior count becomes
	 * the box's changes. Near the left edge it also adds narrower boxes ending at column boxWidth
	 * minus 1, and near the right edge boxes ending at the last column. Example: width 40 gives
	 * full boxes from x 0 to 29, left boxes from x 0 to 5 with widths 10 down to 5, and right
	 * boxes from x 31 to 34 with widths 9 down to 6.
	 */
	private List<Box> createAllBoxes(BufferedImage image, int boxWidth, int boxHeight, boolean createChecksum) {
		List<Box> boxes = new ArrayList<Box>();
		int[][] diffs = countDiffs(image);

		int halfBoxWidth = boxWidth / 2;
		for (int x = 0; x < (image.getWidth() - halfBoxWidth); x++) {
			for (int y = 0; y < (image.getHeight() - boxHeight); y++) {
				if (x < (image.getWidth() - boxWidth)) {
					Box box = new Box(x, y, x + boxWidth - 1, y + boxHeight - 1);
					
					int noDiffs = countDiffsRect(diffs, x + 1, y + 1, boxWidth - 2, boxHeight - 2);
					if (noDiffs > 0) {
						box.setNoChanges(noDiffs);
						
						if (createChecksum) {
							box.setChecksum(createQuickChecksum(image, x, y, boxWidth, boxHeight));
						}
					
						boxes.add(box);
					}
				}
				
				if (x <= halfBoxWidth) {
					int width = boxWidth - x;
					Box box = new Box(x, y, x + width - 1, y + boxHeight - 1);
					
					int noDiffs = countDiffsRect(diffs, x + 1, y + 1, width - 2, boxHeight - 2);
					if (noDiffs > 0) {
						box.setNoChanges(noDiffs);
					
						if (createChecksum) {
							box.setChecksum(createQuickChecksum(image, x, y, width, boxHeight));
						}
	
						boxes.add(box);
					}
				}

				if (x > (image.getWidth() - boxWidth)) {
					int width = image.getWidth() - x;
					Box box = new Box(x, y, x + width - 1, y + boxHeight - 1);
					
					int noDiffs = countDiffsRect(diffs, x + 1, y + 1, width - 2, boxHeight - 2);
					if (noDiffs > 0) {
						box.setNoChanges(noDiffs);
					
						if (createChecksum) {
							box.setChecksum(createQuickChecksum(image, x, y, width, boxHeight));
						}
	
						boxes.add(box);
					}
				}
			}
		}
		
		return boxes;
	}

	/**
	 * Sums the per-pixel counts over the rectangle; a width or height of zero or less gives 0.
	 */
	private int countDiffsRect(int[][] diffs, int x, int y, int width, int height) {
		int noDiffs = 0;
		for (int xc = x; xc < x + width; xc++) {
			for (int yc = y; yc < y + height; yc++) {
				noDiffs += diffs[yc][xc];
			}
		}
		return noDiffs;
	}
	
	/**
	 * Indexed as [y][x]; each entry is between 0 and 4 as produced by countDiff.
	 */
	private int[][] countDiffs(BufferedImage image) {
		int[][] noDiffs = new int[image.getHeight()][image.getWidth()];
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				noDiffs[y][x] = countDiff(image, x, y);
			}
		}
		return noDiffs;
	}

	/**
	 * Counts the four direct neighbours whose brightness differs from the pixel's by at least
	 * minimumContrast. Edge pixels have fewer neighbours to count.
	 */
	private int countDiff(BufferedImage image, int x, int y) {
		int min = minimumContrast;
		int noDiffs = 0;
		int centerBrightness = brightness(image.getRGB(x, y));

		if (x > 0) {
			int diffBrightness = brightness(image.getRGB(x - 1, y));
			if (Math.abs(diffBrightness - centerBrightness) >= min) {
				noDiffs++;
			}
		}
		if (x < image.getWidth() - 1) {
			int diffBrightness = brightness(image.getRGB(x + 1, y));
			if (Math.abs(diffBrightness - centerBrightness) >= min) {
				noDiffs++;
			}
		}
		if (y > 0) {
			int diffBrightness = brightness(image.getRGB(x, y - 1));
			if (Math.abs(diffBrightness - centerBrightness) >= min) {
				noDiffs++;
			}
		}
		if (y < image.getHeight() - 1) {
			int diffBrightness = brightness(image.getRGB(x, y + 1));
			if (Math.abs(diffBrightness - centerBrightness) >= min) {
				noDiffs++;
			}
		}
		
		return noDiffs;
	}
	
	/**
	 * Sums each checkerboard sample's packed colour times its x and y, so row 0 and column 0 add
	 * nothing and equal colours at different places weigh differently. isOverlappingOrIdentical
	 * treats equal sums as identical boxes.
	 */
	public static long createQuickChecksum(BufferedImage image) {
		long total = 0;
		int width = image.getWidth();
		int height = image.getHeight();

		for (int y = 0; y < height; y += 2) {
			for (int x = 0; x < width; x += 2) {
				total += (image.getRGB(x, y) * x * y);
			}
		}
		for (int y = 1; y < height; y += 2) {
			for (int x = 1; x < width; x += 2) {
				total += (image.getRGB(x, y) * x * y);
			}
		}
		
		return total;
	}
	
	/**
	 * Unweighted sum of packed colours over the checkerboard samples inside the rectangle, clipped
	 * to the image.
	 */
	public static long createQuickChecksum(BufferedImage image, int xc, int yc, int widthRect, int heightRect) {
		long total = 0;
		int width = image.getWidth();
		int height = image.getHeight();

		for (int y = yc; (y < height) && (y < yc + heightRect); y += 2) {
			for (int x = xc; (x < width) && (x < xc + widthRect); x += 2) {
				total += image.getRGB(x, y);
			}
		}
		for (int y = yc + 1; (y < height) && (y < yc + heightRect); y += 2) {
			for (int x = xc + 1; (x < width) && (x < xc + widthRect); x += 2) {
				total += image.getRGB(x, y);
			}
		}
		
		return total;
	}

	private boolean isOverlapping(List<Box> nonOverlappingBoxes, Box box) {
		for (Box b: nonOverlappingBoxes) {
			if (isOverlapping(b, box)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rectangle.intersects requires shared pixels, so boxes that only touch at an edge do not
	 * overlap.
	 */
	private boolean isOverlapping(Box b, Box box) {
		Rectangle boxRectangle = new Rectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());
		Rectangle bRectangle = new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
		return bRectangle.intersects(boxRectangle);
	}
	
	/**
	 * Also returns true for a box anywhere with the same checksum, so repeated content is taken
	 * only once.
	 */
	private boolean isOverlappingOrIdentical(List<Box> nonOverlappingBoxes, Box box) {
		for (Box b: nonOverlappingBoxes) {
			Rectangle boxRectangle = new Rectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());
			Rectangle bRectangle = new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	
			if (bRectangle.intersects(boxRectangle)) {
				return true;
			} else if (b.getChecksum() == box.getChecksum()) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Weighted 3 by 3 mean in which the pixel counts 16 times and each neighbour once. Example: a
	 * centre of 100 with eight neighbours at 200 gives (1600+1600)/24 = 133. At edges there are
	 * fewer neighbours, so the centre weighs more.
	 */
	private int adjustedBrightness(BufferedImage image, int x, int y) {
		int total = 0;
		int noValues = 0;
		int cb = brightness(image.getRGB(x, y));
		
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int xc = x + dx;
				int yc = y + dy;
				if ((xc < 0) || (yc < 0) || (xc >= image.getWidth()) || (yc >= image.getHeight())) {
					continue;
				}
				
				if ((dy == 0) && (dx == 0)) {
					total += cb * 16;
					noValues += 16;
				} else {
					int b = brightness(image.getRGB(xc, yc));
					total += b;
					noValues++;
				}
			}
		}
		
		return total / noValues;
	}
	
	/**
	 * Stores each box's score, taking (x,y) as the template's top-left.
	 */
	public void evaluateBoxes(BufferedImage capture, List<Box> boxes, int x, int y) {
		for (Box box: boxes) {
			int match = evaluateBox(capture, box, x, y);
			box.setMatch(match);
		}
	}

	/**
	 * Scores how close to its expected place the box's derivatives fit. It gives 4 inside the
	 * freedomMin square (default 5 by 5, two pixels each way) and 2 inside a freedomMax by
	 * freedomMin strip across or down when freedomLevel is at least 1. It gives 1 inside the
	 * freedomMax square at level 2, and 0 otherwise. A box that would leave the capture, or has no
	 * derivatives, scores 0.
	 */
	private int evaluateBox(BufferedImage capture, Box box, int x, int y) {
		BufferedImage imageCut = box.getImage();
        
		int xc = x + box.getX();
		int yc = y + box.getY();
		if ((xc < 0) || (yc < 0) ||
			(xc + imageCut.getWidth() > capture.getWidth()) ||
			(yc + imageCut.getHeight() > capture.getHeight())) {
			return 0;
		}
		
		if (box.getDerivatives() == null) {
			return 0;
		}
		
		int xcSubimage = (freedomMin - 1) / 2;
		int ycSubimage = (freedomMin - 1) / 2;
		if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMin, mode)) {
			return 4;
		}
		
		if (freedomLevel >= 1) {
			xcSubimage = (freedomMax - 1) / 2;
			ycSubimage = (freedomMin - 1) / 2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMin, mode)) {
				return 2;
			}
			xcSubimage = (freedomMin - 1) / 2;
			ycSubimage = (freedomMax - 1) / 2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMax, mode)) {
				return 2;
			}
		}
		
		if (freedomLevel >= 2) {
			xcSubimage = (freedomMax - 1) / 2;
			ycSubimage = (freedomMax - 1) / 2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMax, mode)) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * The anchor, matched by identity, adds a fixed 4; every other box adds its validateBox score.
	 */
	private int validateBoxes(BufferedImage capture, List<Box> boxes, int mode, int x, int y) {
		Box targetBox = getTargetBox(boxes);
		if (targetBox == null) {
			return 0;
		}

		int match = 0;
		
		for (Box box: boxes) {
			if (box == targetBox) {
				match += 4;
				continue;
			}
			
			match += validateBox(capture, targetBox, box, mode, x, y);
		}
		
		return match;
	}

	/**
	 * (x,y) is the anchor's position, so each box is expected at the same offset from the anchor
	 * as in the template. Example: with the anchor at (30,20) and the box at (5,40) in the
	 * template, and the anchor found at (530,320), the box is looked for at (505,340). It is then
	 * scored with the same tiers as evaluateBox.
	 */
	private int validateBox(BufferedImage capture, Box targetBox, Box box, int mode, int x, int y) {
		BufferedImage imageCut = box.getImage();

		int xc = x - targetBox.getX() + box.getX();
		int yc = y - targetBox.getY() + box.getY();
		if ((xc < 0) || (yc < 0) ||
			(xc + imageCut.getWidth() > capture.getWidth()) ||
			(yc + imageCut.getHeight() > capture.getHeight())) {
			return 0;
		}
		
		if (box.getDerivatives() == null) {
			return 0;
		}
		
		int xcSubimage = (freedomMin - 1) / 2;
		int ycSubimage = (freedomMin - 1) / 2;
		if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMin, mode)) {
			return 4;
		}
		
		if (freedomLevel >= 1) {
			xcSubimage = (freedomMax - 1) / 2;
			ycSubimage = (freedomMin - 1) / 2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMin, mode)) {
				return 2;
			}
			xcSubimage = (freedomMin - 1) / 2;
			ycSubimage = (freedomMax - 1) / 2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMin, freedomMax, mode)) {
				return 2;
			}
		}
		
		if (freedomLevel >= 2) {
			xcSubimage = (freedomMax - 1) / 2;
			ycSubimage = (freedomMax - 1) / 2;
			if (verifyRectangle(capture, box.getDerivatives(), xc - xcSubimage, yc - ycSubimage, freedomMax, freedomMax, mode)) {
				return 1;
			}
		}

		return 0;
	}
	
	/**
	 * Tries every position in the window, column by column, and stops at the first nonzero score.
	 * Example: a 201 by 5 strip means up to 1005 full checks.
	 */
	private boolean verifyRectangle(BufferedImage capture, List<Derivative> derivatives, int x, int y, int width, int height, int mode) {
		for (int xc = x; xc < x + width; xc++) {
			for (int yc = y; yc < y + height; yc++) {
				long match = verifyPixels(xc, yc, derivatives, capture, mode);
				if (match > 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Point waitAndFindImage(BufferedImage imageToFind) {
		return waitAndFindImage(imageToFind, null);
	}
	
	/**
	 * Each round captures, searches, checks timeout and stop, runs one search step, then sleeps
	 * 250 ms, with at most four rounds per second of timeout. A zero timeout runs no round. A
	 * failed capture returns null, and an exception skips the rest of its round.
	 */
	public Point waitAndFindImage(BufferedImage imageToFind, Box targetArea) {
		long startTime = System.currentTimeMillis();
		int maxIterations = timeout * 4;
		for (int i = 0; i < maxIterations; i++) {
			try {
				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return null;
				}
				Point point = findImage(capture, imageToFind, targetArea);
				if (point != null) {
					return point;
				}

				long currentTime = System.currentTimeMillis(); 
				if ((currentTime - startTime) >= (timeout * 1000)) {
					return null;
				}
				if (stop) {
					return null;
				}
				// Runs one step of the search list, which may click, type or scroll before the
				// next poll.
				search();
				sleep(250);
			} catch (Exception e) {
				//ignore
			}
		}
		
		return null;
	}
	
	public Point waitAndFindImages(BufferedImage capture, List<BufferedImage> imagesToFind) {
		return waitAndFindImages(timeout, capture, imagesToFind);
	}
	
	/**
	 * The given capture is used only in the first round; later rounds take fresh captures.
	 */
	private Point waitAndFindImages(int noSeconds, BufferedImage capture, List<BufferedImage> imagesToFind) {
		long startTime = System.currentTimeMillis();
		int maxIterations = noSeconds * 4;
		for (int i = 0; i < maxIterations; i++) {
			try {
				if (i > 0) {
					capture = createScreenCapture();
				}
				if (capture == null) {
					return null;
				}
				
				Point point;
				for (BufferedImage imageToFind: imagesToFind) {
					// Each image is anchored on its whole area.
					Box box = new Box(0, 0, imageToFind.getWidth() - 1, imageToFind.getHeight() - 1);
					point = findImage(capture, imageToFind, box);
					if (point != null) {
						return point;
					}
				}
	
				long currentTime = System.currentTimeMillis(); 
				if ((currentTime - startTime) >= (noSeconds * 1000)) {
					return null;
				}
				if (stop) {
					return null;
				}
				search();
				sleep(250);
			} catch (Exception e) {
				// ignored
			}
		}
		
		return null;
	}
	
	public boolean isSearchEnabled() {
		if ((searchItems == null) || (currentSearchItemIndex >= searchItems.size())) {
			return false;
		}

		return true;
	}
	
	/**
	 * Runs one step of the search list and may move the index on. An image item is found and
	 * clicked at its centre without changing the last position, a keys item is written, and any
	 * other item scrolls the wheel. An item advances, wrapping to 0 after the last, when it had no
	 * effect: the image was not found, or the screen was unchanged after keys or scrolling. In 2-D
	 * mode, items at odd indexes also advance after use. Returns false when the search is disabled
	 * or a capture fails.
	 */
	private boolean search() {
		if (!isSearchEnabled()) {
			return false;
		}
		
		SearchItem searchItem = searchItems.get(currentSearchItemIndex);
		if (searchItem.isImage()) {
			BufferedImage imageToFind = searchItem.getImage();
	
			BufferedImage capture = createScreenCapture();
			if (capture == null) {
				return false;
			}
	
			// modifyLast false keeps the scan start where the caller's searches left it.
			boolean moved = mouseMove(capture, imageToFind, false);
			if (!moved) {
				if (currentSearchItemIndex >= searchItems.size() - 1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
				// Left click at the found image.
				robot.mousePress(InputEvent.BUTTON1_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_MASK);
				
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
	
				if (search2d && ((currentSearchItemIndex % 2) == 1)) {
					if (currentSearchItemIndex >= searchItems.size() - 1) {
						currentSearchItemIndex = 0;
					} else {
						currentSearchItemIndex++;
					}
				}
			}
		} else if (searchItem.isKeys()) {
			BufferedImage lastCapture = createScreenCapture();
			if (lastCapture == null) {
				return false;
			}
			
			write(searchItem.getKeys());
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}

			if (search2d && ((currentSearchItemIndex % 2) == 1)) {
				if (currentSearchItemIndex >= searchItems.size() - 1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return false;
				}

				if (isIdentical(lastCapture, capture, maxPixelsDiff)) {
					if (currentSearchItemIndex >= searchItems.size() - 1) {
						currentSearchItemIndex = 0;
					} else {
						currentSearchItemIndex++;
					}
				}
			}
		} else {
			BufferedImage lastCapture = createScreenCapture();
			if (lastCapture == null) {
				return false;
			}
			
			robot.mouseWheel(searchItem.getScrollSteps());
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}

			if (search2d && ((currentSearchItemIndex % 2) == 1)) {
				if (currentSearchItemIndex >= searchItems.size() - 1) {
					currentSearchItemIndex = 0;
				} else {
					currentSearchItemIndex++;
				}
			} else {
				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return false;
				}

				if (isIdentical(lastCapture, capture, maxPixelsDiff)) {
					if (currentSearchItemIndex >= searchItems.size() - 1) {
						currentSearchItemIndex = 0;
					} else {
						currentSearchItemIndex++;
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * True once the template is gone from a capture. False if it is still there at the timeout, on
	 * a stop, or when a capture fails.
	 */
	public boolean waitNot(BufferedImage imageToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}

		return waitNot(timeout, capture, imageToFind, null);
	}
	
	public boolean waitNot(BufferedImage imageToFind, Box targetArea) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}

		return waitNot(timeout, capture, imageToFind, targetArea);
	}

	private boolean waitNot(int noSeconds, BufferedImage capture, BufferedImage imageToFind, Box targetArea) {
		long startTime = System.currentTimeMillis();
		int maxIterations = noSeconds * 4;
		for (int i = 0; i < maxIterations; i++) {
			try {
				if (i > 0) {
					capture = createScreenCapture();
				}
				if (capture == null) {
					return false;
				}

				Point point = findImage(capture, imageToFind, targetArea);
				if (point == null) {
					return true;
				}
	
				long currentTime = System.currentTimeMillis(); 
				if ((currentTime - startTime) >= (noSeconds * 1000)) {
					return false;
				}
				if (stop) {
					return false;
				}

				search();
				sleep(250);
			} catch (Exception e) {
				// ignored
			}
		}
		
		return false;
	}

	/**
	 * Moves to the template's centre on a fresh capture and records it as the last position.
	 */
	public boolean mouseMove(BufferedImage imageToFind) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return false;
		}

		return mouseMove(capture, imageToFind, true);
	}

	public boolean mouseMove(BufferedImage capture, BufferedImage imageToFind) {
		return mouseMove(capture, imageToFind, true);
	}

	/**
	 * The point plus half the template size is its centre; modifyLast decides whether the scan
	 * start moves with it.
	 */
	private boolean mouseMove(BufferedImage capture, BufferedImage imageToFind, boolean modifyLast) {
		Point point = findImage(capture, imageToFind);
		if (point == null) {
			return false;
		}
		
		int relativePosX = imageToFind.getWidth() / 2;
		int relativePosY = imageToFind.getHeight() / 2;
		mouseMove((int) point.getX() + relativePosX, (int) point.getY() + relativePosY, modifyLast);
		return true;
	}

	public void mouseMove(Point p) {
		mouseMove((int) p.getX(), (int) p.getY());
	}
	
	public void mouseMove(int x, int y) {
		mouseMove(x, y, true);
	}

	/**
	 * Adds to the last position and moves there in desktop coordinates, without the region offset.
	 */
	public void mouseMoveRelative(int dx, int dy) {
		lastX += dx;
		lastY += dy;
		mouseMoveFullScreen(lastX, lastY);
	}

	/**
	 * x and y are capture coordinates. The region's origin is added when regionX and regionY are
	 * set, and the result becomes the last position only when modifyLast is true.
	 */
	private void mouseMove(int x, int y, boolean modifyLast) {
		int nextX;
		int nextY;
		if ((regionX == -1) || (regionY == -1)) {
			nextX = x;
			nextY = y;
		} else {
			nextX = x + regionX;
			nextY = y + regionY;
		}
		
		mouseMoveFullScreen(nextX, nextY);
		if (modifyLast) {
			lastX = nextX;
			lastY = nextY;
		}
	}

	/**
	 * Scales the point for the screen under it, shifts it by the desktop origin, and moves the
	 * robot there. It then captures again so lastScreenCapture shows the screen after the move.
	 */
	private void mouseMoveFullScreen(int x, int y) {
		Point adjustedLocation = adjustLocationFromScreenBounds(x, y);
		int nextX = (int) adjustedLocation.getX();
		int nextY = (int) adjustedLocation.getY();
		
		nextX += startScreenX;
		nextY += startScreenY;

		// Animated moves step through nine eased fractions of the distance, pausing 25 ms before
		// all but the first, about 200 ms in all. Example: from (0,0) to (100,0), x goes 3, 12,
		// 25, 41, 59, 75, 88, 97, 100. If the pointer position can't be read, the cursor jumps
		// instead.
		if (animateCursor) {
			Point location = null;
			try {
				PointerInfo pi = MouseInfo.getPointerInfo();
				location = pi.getLocation();
			} catch (Exception ex) {
				robot.mouseMove(nextX, nextY);
				return;
			}
			
			int deltaX = nextX - (int) location.getX();
			int deltaY = nextY - (int) location.getY();
			for (double d: new double[] { 0.03, 0.12, 0.25, 0.41, 0.59, 0.75, 0.88, 0.97, 1.0 }) {
				if (d > 0.05) {
					sleep(25);
				}
				robot.mouseMove((int) (location.getX() + (deltaX * d)), (int) (location.getY() + (deltaY * d)));
			}
		} else {
			robot.mouseMove(nextX, nextY);
			sleep(50);
		}
		createScreenCapture();
	}
	
	/**
	 * Walks the screens left to right by the widths of getFullScreenBounds to find the one
	 * containing x. It then scales x within that screen, and y, by the screen's default size over
	 * its full size. Example: full 3840 by 2160 with default 1920 by 1080 turns the point
	 * (1000,600) into (500,300). A point beyond every screen is returned unchanged. The screen
	 * list is built on first use.
	 */
	private Point adjustLocationFromScreenBounds(int x, int y) {
		int actualX = 0;
		
		if (screenBoundsList == null) {
			fullScreenCaptureSize();
		}
		if (screenBoundsList != null) {
			for (ScreenBounds screenBound: screenBoundsList) {
				int actualWidth = (int) screenBound.getFullScreenBounds().getWidth();
				int actualHeight = (int) screenBound.getFullScreenBounds().getHeight();

				if ((x >= actualX) && (x < actualX + actualWidth)) {
					int virtualWidth = (int) screenBound.getDefaultScreenBounds().getWidth();
					int virtualHeight = (int) screenBound.getDefaultScreenBounds().getHeight();

					int remainingX = x - actualX;
					int adjustedX = actualX + (remainingX * virtualWidth) / actualWidth;
					int adjustedY = (y * virtualHeight) / actualHeight;
					
					return new Point(adjustedX, adjustedY);
				}
				
				actualX += actualWidth;
			}
		}
		
		return new Point(x, y);
	}

	public Rectangle getRegion() {
		return new Rectangle(regionX, regionY, regionWidth, regionHeight);
	}
	
	/**
	 * Clears the region, so captures and moves use the whole desktop.
	 */
	public String setRegion() {
		return setRegion(new Rectangle(-1, -1, -1, -1));
	}
	
	/**
	 * Returns x, y, width and height joined by spaces.
	 */
	public String setRegion(Rectangle region) {
		regionX = (int) region.getX();
		regionY = (int) region.getY();
		regionWidth = (int) region.getWidth();
		regionHeight = (int) region.getHeight();

		return regionX + " " + regionY + " " + regionWidth + " " + regionHeight;
	}
	
	public String setRegion(int regionX, int regionY, int regionWidth, int regionHeight) {
		this.regionX = regionX;
		this.regionY = regionY;
		this.regionWidth = regionWidth;
		this.regionHeight = regionHeight;
		
		return regionX + " " + regionY + " " + regionWidth + " " + regionHeight;
	}
	
	/**
	 * Sets the region to one screen's offset and size in the capture strip; out-of-range numbers
	 * choose the first screen.
	 */
	public String setRegion(int screenNo) {
		CompareableRectangle box = getScreenSize(screenNo);
		regionX = (int) box.getX();
		regionY = (int) box.getY();
		regionWidth = (int) box.getWidth();
		regionHeight = (int) box.getHeight();
		return regionX + " " + regionY + " " + regionWidth + " " + regionHeight;
	}
		
	public Point getLastPosition() {
		return new Point(lastX, lastY);
	}
	
	/**
	 * Renders text in the current font, black on white, and trims the blank border. Returns null
	 * on failure.
	 */
	public BufferedImage imageFromText(String text) {
		return imageFromText(text, true);
	}
	
	private BufferedImage imageFromText(String text, boolean trimFrame) {
		return imageFromText(text, trimFrame, createCurrentFont());
	}
	
	/**
	 * First measures the text on a scratch image, then draws it on an image of exactly that width
	 * and line height, with the baseline at the ascent. The desktop's text hints are applied when
	 * the toolkit provides them. Empty text gives zero width, so the constructor throws and null
	 * is returned; text that draws nothing trims to a negative size and also yields null.
	 */
	private BufferedImage imageFromText(String text, boolean trimFrame, Font resultFont) {
		try {
			BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			
			Toolkit tk = Toolkit.getDefaultToolkit();
			@SuppressWarnings("unchecked")
			Map desktopHints = (Map) tk.getDesktopProperty("awt.font.desktophints");
			if (desktopHints != null) {
				g2.addRenderingHints(desktopHints);
			}
			
			g2.setFont(resultFont);
			FontMetrics fm = g2.getFontMetrics();
			int width = fm.stringWidth(text);
			int height = fm.getHeight();
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			g2.dispose();

			g2 = image.createGraphics();
			if (desktopHints != null) {
				g2.addRenderingHints(desktopHints);
			}

			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.setFont(resultFont);
			fm = g2.getFontMetrics();
			int ascent = fm.getAscent();

			g2.setColor(Color.BLACK);
			g2.drawString(text, 0, ascent);

			g2.dispose();

			if (!trimFrame) {
				return image;
			}

			return trimFrame(image);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Converts the point size to pixels at the screen's resolution. Example: 10 points at 96 dpi
	 * is 13.33, rounded to 13. Kerning and underline are added through an attribute map.
	 */
	private Font createCurrentFont() {
		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		int actualFontSize = (int) Math.round(currentFontSize * screenRes / 72.0);

		Font resultFont = new Font(currentFontName, currentFontStyle, actualFontSize);
		if (currentFontKerning || currentFontUnderline) {
			Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
			if (currentFontKerning)
			map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
			if (currentFontUnderline)
			map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			resultFont = resultFont.deriveFont(map);
		}
		
		return resultFont;
	}
	
	/**
	 * Reads one line of text. It pads the capture with 20 pixels of its border colour and switches
	 * sensitivity to readSensitivity, restoring it before each later return. It then finds every
	 * glyph's matches, sorts them and chains them into text. Without character images, each
	 * readCharacters glyph is rendered and only matches on the most common y are kept. With
	 * character images, each one is matched in the current mode and all matches are kept. Returns
	 * null when nothing is found.
	 */
	public String read(BufferedImage capture) {
		Color backgroundColor = detectBackgroundColor(capture);
		// The padding gives glyphs at the edge a full border of background.
		capture = frameImage(capture, backgroundColor, 20);

		String ocrChars = readCharacters;
		int oldSensitivity = sensitivity;
		sensitivity = readSensitivity;

		List<ReadChar> readChars = new ArrayList<ReadChar>();
		if ((characters == null) || (characters.length() == 0)) {
			for (int i = 0; i < ocrChars.length(); i++) {
				char nextOcrChar = ocrChars.charAt(i);
				String nextOcrString = Character.toString(nextOcrChar);
	
				BufferedImage imageToFind = imageFromText(nextOcrString, false);
				if (imageToFind == null) {
					sensitivity = oldSensitivity;
					return null;
				}
				// Tolerant mode, no reverse check, and all matches are collected.
				List<Match> matches = findImages(capture, imageToFind, MODE_TOLERANT, false, 0, 0, true);
				
				int changes = countChanges(imageToFind);
				for (Match match: matches) {
					readChars.add(new ReadChar(nextOcrChar, match.getX(), match.getY(), imageToFind.getWidth(), changes));
				}
			}
			
			// Example: 12 glyph matches at y 20 and 3 at y 21 keep those at y 20. On a tie, the
			// first count met while enumerating the table wins.
			Hashtable<Integer, Integer> yHash = new Hashtable<Integer, Integer>();
			for (ReadChar readChar: readChars) {
				Integer currentCount = yHash.get(readChar.getY());
				if (currentCount == null) {
					yHash.put(readChar.getY(), 1);
				} else {
					yHash.put(readChar.getY(), currentCount + 1);
				}
			}
			int commonY = 0;
			int commonYCount = 0;
			Enumeration<Integer> enumerationY = yHash.keys();
			while (enumerationY.hasMoreElements()) {
				Integer nextY = enumerationY.nextElement();
				Integer nextYCount = yHash.get(nextY);
				if (nextYCount > commonYCount) {
					commonY = nextY;
					commonYCount = nextYCount;
				}
			}
			List<ReadChar> correctReadChars = new ArrayList<ReadChar>();
			for (ReadChar readChar: readChars) {
				if (readChar.getY() == commonY) {
					correctReadChars.add(readChar);
				}
			}
			readChars = correctReadChars;
	
		} else {
			for (int i = 0; i < characters.length(); i++) {
				char nextOcrChar = characters.charAt(i);
	
				BufferedImage imageToFind = characterImages.get(i);
				List<Match> matches = findImages(capture, imageToFind, mode, false, 0, 0, true);
				
				int changes = countChanges(imageToFind);
				for (Match match: matches) {
					readChars.add(new ReadChar(nextOcrChar, match.getX(), match.getY(), imageToFind.getWidth(), changes));
				}
			}
		}
		
		if (readChars.size() == 0) {
			sensitivity = oldSensitivity;
			return null;
		}
		
		Collections.sort(readChars);
		
		String text;
		if ((characters == null) || (characters.length() == 0)) {
			text = readText(capture, readChars);
		} else {
			text = readTextUsingCharacters(capture, readChars);
		}
		
		sensitivity = oldSensitivity;

		if ((text == null) || (text.length() == 0)) {
			return null;
		}
		
		// Optional check: the result, rendered as one image, must be found in the capture.
		if (verifyReadText) {
			BufferedImage imageToFind = imageFromText(text);
			Box box = new Box(0, 0, imageToFind.getWidth() - 1, imageToFind.getHeight() - 1);
			Point point = findImage(capture, imageToFind, box);
			
			if (point == null) {
				return null;
			}
		}
		
		return text;
	}
	
	/**
	 * Greedy chaining. For each glyph it renders the text so far plus that glyph and each of the
	 * next nine glyphs, with and without a space between, and scores the result at the first
	 * accepted glyph's position. The best score of at least readSensitivity wins, with ties going
	 * to the glyph with more changes. The glyph is appended, the scan jumps to its partner, and
	 * the partner is kept as pending. Example: glyphs a, b and c accepted pairwise give a, then
	 * ab, then c appended at the end.
	 */
	private String readText(BufferedImage capture, List<ReadChar> readChars) {
		if (readChars.size() == 1) {
			ReadChar c1 = readChars.get(0);
			return Character.toString(c1.getCharacter());
		}
		
		String currentText = "";
		ReadChar firstChar = null;
		ReadChar remainingChar = null;
		
		for (int index = 0; index < readChars.size(); index++) {
			ReadChar c1 = readChars.get(index);
			String bestText = null;
			double bestMatch = 0.0;
			ReadChar bestRemainingChar = null;
			int bestNextIndex = 0;
			int bestChanges = 0;
			
			for (int nextIndex = index + 1; (nextIndex < index + 10) && (nextIndex < readChars.size()); nextIndex++) {
				ReadChar c2 = readChars.get(nextIndex);

				String text = currentText + c1.getCharacter() + c2.getCharacter();
				
				int x = c1.getX();
				int y = c1.getY();
				if (firstChar != null) {
					x = firstChar.getX();
					y = firstChar.getY();
				}
				
				BufferedImage imageToFind = imageFromText(text, false);
				double match = verify(capture, imageToFind, x, y, true, MODE_TOLERANT);
				if ((match >= readSensitivity) && ((match > bestMatch) || ((match == bestMatch) && (c2.getChanges() > bestChanges)))) {
					bestText = currentText + c1.getCharacter();
					bestRemainingChar = c2;
					bestMatch = match;
					bestNextIndex = nextIndex;
					bestChanges = c2.getChanges();
				} else {
					//space could be ignored by ocr
					text = currentText + c1.getCharacter() + " " + c2.getCharacter();
					imageToFind = imageFromText(text, false);
					match = verify(capture, imageToFind, x, y, true, MODE_TOLERANT);
					if ((match >= readSensitivity) && ((match > bestMatch) || ((match == bestMatch) && (c2.getChanges() > bestChanges)))) {
						bestText = currentText + c1.getCharacter() + " ";
						bestRemainingChar = c2;
						bestMatch = match;
						bestNextIndex = nextIndex;
						bestChanges = c2.getChanges();
					}
				}
			}
			
			if (bestText != null) {
				currentText = bestText;
				remainingChar = bestRemainingChar;
				if (firstChar == null) {
					firstChar = c1;
				}
				// Minus one because the loop increments, so the partner becomes the next first
				// glyph.
				index = bestNextIndex - 1;
			}
		}

		if (remainingChar != null) {
			currentText = currentText + remainingChar.getCharacter();
		}

		return currentText;
	}
	
	/**
	 * Same chaining, but a pair is accepted as soon as findTextAI finds the text so far plus both
	 * glyphs anywhere in the capture.
	 */
	private String readTextUsingCharacters(BufferedImage capture, List<ReadChar> readChars) {
		if (readChars.size() == 1) {
			ReadChar c1 = readChars.get(0);
			return Character.toString(c1.getCharacter());
		}
		
		String currentText = "";
		ReadChar remainingChar = null;
		
		for (int index = 0; index < readChars.size(); index++) {
			ReadChar c1 = readChars.get(index);
			
			for (int nextIndex = index + 1; (nextIndex < index + 10) && (nextIndex < readChars.size()); nextIndex++) {
				ReadChar c2 = readChars.get(nextIndex);
				String text = currentText + c1.getCharacter() + c2.getCharacter();
				Point point = findTextAI(capture, text);
				if (point != null) {
					currentText = currentText + c1.getCharacter();
					remainingChar = c2;
					index = nextIndex - 1;
					break;
				}
			}
		}

		if (remainingChar != null) {
			currentText = currentText + remainingChar.getCharacter();
		}

		return currentText;
	}

	/**
	 * Cuts off border rows and columns in which every pixel equals that edge's corner colour:
	 * top-left for the top and left edges, bottom-left for the bottom, top-right for the right.
	 * The result shares pixels with the source.
	 */
	public static BufferedImage trimFrame(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();

		int topRows = countBlankTopRows(image);
		int bottomRows = countBlankBottomRows(image);
		int leftColumns = countBlankLeftColumns(image);
		int rightColumns = countBlankRightColumns(image);
		
		int newWidth = width - leftColumns - rightColumns;
		int newHeight = height - topRows - bottomRows;
		return image.getSubimage(leftColumns, topRows, newWidth, newHeight);
	}
	
	/**
	 * Counts rows from the top in which every pixel equals the top-left colour; a uniform image
	 * counts all its rows.
	 */
	private static int countBlankTopRows(BufferedImage image) {
		int count = 0;
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		int firstColor = image.getRGB(0, 0);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = image.getRGB(x, y);
				if (color != firstColor) {
					return count;
				}
			}
			count++;
		}
		
		return count;
	}

	/**
	 * Same count from the bottom row up, against the bottom-left colour.
	 */
	private static int countBlankBottomRows(BufferedImage image) {
		int count = 0;
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		int firstColor = image.getRGB(0, height - 1);
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int color = image.getRGB(x, y);
				if (color != firstColor) {
					return count;
				}
			}
			count++;
		}
		
		return count;
	}
	
	/**
	 * Counts columns from the left in which every pixel equals the top-left colour.
	 */
	private static int countBlankLeftColumns(BufferedImage image) {
		int count = 0;
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		int firstColor = image.getRGB(0, 0);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int color = image.getRGB(x, y);
				if (color != firstColor) {
					return count;
				}
			}
			count++;
		}
		
		return count;
	}
	
	/**
	 * Counts columns from the right in which every pixel equals the top-right colour.
	 */
	private static int countBlankRightColumns(BufferedImage image) {
		int count = 0;
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		int firstColor = image.getRGB(width - 1, 0);
		for (int x = width - 1; x >= 0; x--) {
			for (int y = 0; y < height; y++) {
				int color = image.getRGB(x, y);
				if (color != firstColor) {
					return count;
				}
			}
			count++;
		}
		
		return count;
	}
	
	/**
	 * Finds loaded text by glyphs. Every position of the first glyph is found without boxes, then
	 * each following glyph must be found in a window to its right. The first window starts half
	 * the first glyph's width right and half its height up, is twice the next glyph's width plus
	 * 20 wide, and twice the first glyph's height tall. Each later window starts half a glyph's
	 * width right of the glyph just found. Example: a first glyph of 8 by 12 at (100,40) gives a
	 * window from (104,34), 24 high. When several positions survive, indexPosition chooses among
	 * them, else the first is used.
	 */
	private Point findTextAI(BufferedImage capture, String textToFind) {
		try {
			List<BufferedImage> imagesToFind = textToImages(textToFind);
			if (imagesToFind.size() == 0) {
				return null;
			}
			
			BufferedImage firstImage = imagesToFind.get(0);
			List<Point> points = findImages(capture, firstImage, true);
			if (points.size() == 0) {
				return null;
			}
			
			boolean currentDoubleCheck = doubleCheck;
			doubleCheck = false;
			
			int height = firstImage.getHeight() * 2;
			List<Point> remainingPoints = new ArrayList<Point>();
			for (Point point: points) {
				int nextX = (int) point.getX() + firstImage.getWidth() / 2;
				int nextY = (int) point.getY() - firstImage.getHeight() / 2;
				
				boolean allFound = true;
				for (int i = 1; i < imagesToFind.size(); i++) {
					BufferedImage imageToFind = imagesToFind.get(i);
					int width = imageToFind.getWidth() * 2 + 20;

					BufferedImage imageCut = VizionEngine.getSubimage(capture, nextX, nextY, width, height);
					Point p = findImage(imageCut, imageToFind, 0, 0, null);
					if (p == null) {
						allFound = false;
						break;
					}
					
					nextX += (int) p.getX() + imageToFind.getWidth() / 2;
				}
				if (allFound) {
					remainingPoints.add(point);
				}
			}
			
			doubleCheck = currentDoubleCheck;
			
			if (remainingPoints.size() == 0) {
				return null;
			} else if (remainingPoints.size() == 1) {
				return remainingPoints.get(0);
			} else {
				if ((indexPosition > 0) && (indexPosition <= remainingPoints.size())) {
					return remainingPoints.get(indexPosition - 1);
				} else {
					return remainingPoints.get(0);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Maps each character to its image. Characters missing from characters, or without an image,
	 * are skipped, and no character images give an empty list.
	 */
	private List<BufferedImage> textToImages(String text) {
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		
		if ((characters == null) || (characters.length() == 0) || (text == null)) {
			return images;
		}
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int index = characters.indexOf(c);
			if ((index != -1) && (characterImages.size() > index)) {
				images.add(characterImages.get(index));
			}
		}
		
		return images;
	}

	/**
	 * Looks only at border pixels, tracking the darkest and brightest brightness and how many
	 * border pixels share each. The darkest wins only when it is more common, and ties go to the
	 * brightest. The colour returned is the first pixel seen at that brightness. Example: 300
	 * border pixels at 250 and 40 at 20 return the bright colour.
	 */
	public static Color detectBackgroundColor(BufferedImage image) {
		Color lowest = null;
		int lowestBrightness = 255;
		int noLowest = 0;
		
		Color highest = null;
		int highestBrightness = 0;
		int noHighest = 0;
		int width = image.getWidth();
		int height = image.getHeight();
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if ((y != 0) && (y != height - 1) && (x != 0) && (x != width - 1)) {
					continue;
				}
				
				Color color = new Color(image.getRGB(x, y));
				int brightness = brightness(image.getRGB(x, y));
				
				if (brightness == lowestBrightness) {
					if (lowest == null) {
						lowest = color;
					}
					noLowest++;
				} else if (brightness < lowestBrightness) {
					lowest = color;
					lowestBrightness = brightness;
					noLowest = 1;
				}
				if (brightness == highestBrightness) {
					if (highest == null) {
						highest = color;
					}
					noHighest++;
				} else if (brightness > highestBrightness) {
					highest = color;
					highestBrightness = brightness;
					noHighest = 1;
				}
			}
		}
		
		if (noLowest > noHighest) {
			return lowest;
		} else {
			return highest;
		}
	}
	
	/**
	 * Returns a new RGB image enlarged by frameWidth on each side, filled with frameColor and
	 * holding the image in the middle; alpha is dropped. Example: a 100 by 30 image with a frame
	 * of 20 gives 140 by 70.
	 */
	public BufferedImage frameImage(BufferedImage image, Color frameColor, int frameWidth) {
		int newWidth = image.getWidth() + (frameWidth * 2);
		int newHeight = image.getHeight() + (frameWidth * 2);
		BufferedImage framedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = framedImage.createGraphics();
		g.setBackground(frameColor);
		g.setColor(frameColor);
		g.fillRect(0, 0, newWidth, newHeight);	
		g.drawImage(image, frameWidth, frameWidth, image.getWidth(), image.getHeight(), null);
		
		return framedImage;
	}
	
	public int countChanges(BufferedImage image) {
		return countChanges(image, 9999);
	}

	/**
	 * True only when both the column scan and the row scan see a change, because countChanges
	 * returns the smaller count.
	 */
	public boolean containsChanges(BufferedImage image) {
		if (countChanges(image, 1) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Counts brightness steps of at least minimumContrast down each column and along each row, and
	 * returns the smaller count, capped at maxChanges. Example: one vertical black line on white
	 * has row steps but no column steps, so it scores 0. The column scan stops at the cap.
	 */
	public int countChanges(BufferedImage image, int maxChanges) {
		int noChangesVer = 0;
		int noChangesHor = 0;
		int min = minimumContrast;
		
		columns:
		for (int x = 0; x < image.getWidth(); x++) {
			int lastBrightness = brightness(image.getRGB(x, 0));
			for (int y = 1; y < image.getHeight(); y++) {
				int brightness = brightness(image.getRGB(x, y));
				if (Math.abs(lastBrightness - brightness) >= min) {
					noChangesVer++;
					if (noChangesVer >= maxChanges) {
						break columns;
					}
				}
				lastBrightness = brightness;
			}
		}
	
		for (int y = 0; y < image.getHeight(); y++) {
			int lastBrightness = brightness(image.getRGB(0, y));
			for (int x = 1; x < image.getWidth(); x++) {
				int brightness = brightness(image.getRGB(x, y));
				if (Math.abs(lastBrightness - brightness) >= min) {
					noChangesHor++;
					if (Math.min(noChangesVer, noChangesHor) >= maxChanges) {
						return maxChanges;
					}
				}
				lastBrightness = brightness;
			}
		}
		
		return Math.min(noChangesVer, noChangesHor);
	}

	/**
	 * Scores the template at (x,y) on a fresh capture, from 0 to 100; returns 0 when the capture
	 * fails.
	 */
	public double verify(BufferedImage imageToFind, int x, int y) {
		BufferedImage capture = createScreenCapture();
		if (capture == null) {
			return 0.0;
		}
		return verify(capture, imageToFind, x, y);
	}

	public double verify(BufferedImage capture, BufferedImage imageToFind, int x, int y) {
		return verify(capture, imageToFind, x, y, doubleCheck, mode);
	}
	
	/**
	 * Scores a template at a fixed position as 0..100 percent of matching samples, or the average
	 * of that and the reverse check of the capture's derivatives on the template. Scoring uses
	 * sensitivity 0, which never rejects early, so the percentage itself is the result. Too few
	 * derivatives on either side scores 0.
	 */
	private double verify(BufferedImage capture, BufferedImage imageToFind, int x, int y, boolean doubleCheck, int mode) {
		long match;
		try {
			List<Derivative> derivatives = getDerivatives(imageToFind);
			if (derivatives.size() < minDerivates) {
				return 0.0;
			}

			match = verifyPixels(x, y, derivatives, capture, mode, 0);
			if (match <= 0) {
				return 0.0;
			}
			
			if (doubleCheck) {
				// The cut is not clamped, so an area outside the capture throws and scores 0.
				BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
				List<Derivative> imageCutDerivatives = getDerivatives(imageCut);
				if (imageCutDerivatives.size() < minDerivates) {
					return 0.0;
				}
				
				long imageCutMatch = verifyPixels(0, 0, imageCutDerivatives, imageToFind, mode, 0);
				if (imageCutMatch == 0) {
					return 0.0;
				}
				match += imageCutMatch;

				// Both scores are out of 10000, so their sum divided by 200 is a percentage.
				// Example: 9600 and 9000 give 93.0.
				return match / 200.0;
			}
		} catch (Exception e) {
			return 0.0;
		}
		
		return match / 100.0;
	}

	public String getLoadedText() {
		return loadedText;
	}

	/**
	 * Non-null text, together with characters, switches findImage to glyph matching.
	 */
	public void setLoadedText(String loadedText) {
		this.loadedText = loadedText;
	}

	public String getReadCharacters() {
		return readCharacters;
	}

	public void setReadCharacters(String readCharacters) {
		this.readCharacters = readCharacters;
	}

	public String getCharacters() {
		return characters;
	}

	/**
	 * Must be kept parallel with the list of character images.
	 */
	public void setCharacters(String characters) {
		this.characters = characters;
	}

	public List<BufferedImage> getCharacterImages() {
		return characterImages;
	}

	public void setCharacterImages(List<BufferedImage> characterImages) {
		this.characterImages = characterImages;
	}

	public boolean isVerifyReadText() {
		return verifyReadText;
	}

	public void setVerifyReadText(boolean verifyReadText) {
		this.verifyReadText = verifyReadText;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * Stays set until cleared; every scan and wait loop returns early while it is true.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isDoubleCheck() {
		return doubleCheck;
	}

	public void setDoubleCheck(boolean doubleCheck) {
		this.doubleCheck = doubleCheck;
	}

	public int getIndexPosition() {
		return indexPosition;
	}

	/**
	 * Values above 1 make findImage collect all matches and pick one by position.
	 */
	public void setIndexPosition(int indexPosition) {
		this.indexPosition = indexPosition;
	}

	public int getStableScreenTimeout() {
		return stableScreenTimeout;
	}

	public void setStableScreenTimeout(int stableScreenTimeout) {
		this.stableScreenTimeout = stableScreenTimeout;
	}

	public int getStableScreenDelay() {
		return stableScreenDelay;
	}

	public void setStableScreenDelay(int stableScreenDelay) {
		this.stableScreenDelay = stableScreenDelay;
	}

	public boolean isMultithread() {
		return isMultithread;
	}

	public void setMultithread(boolean isMultithread) {
		this.isMultithread = isMultithread;
	}

	public int getMaxDelta() {
		return maxDelta;
	}

	/**
	 * Overwritten at the start of every scan.
	 */
	public void setMaxDelta(int maxDelta) {
		this.maxDelta = maxDelta;
	}

	public int getCurrentDelta() {
		return currentDelta;
	}

	public void setCurrentDelta(int currentDelta) {
		this.currentDelta = currentDelta;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Seconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getConfirmationLevel() {
		return confirmationLevel;
	}

	public void setConfirmationLevel(int confirmationLevel) {
		this.confirmationLevel = confirmationLevel;
	}

	public int getFreedomLevel() {
		return freedomLevel;
	}

	public void setFreedomLevel(int freedomLevel) {
		this.freedomLevel = freedomLevel;
	}

	public int getFreedomMin() {
		return freedomMin;
	}

	/**
	 * Raises freedomMax when needed, so the minimum never exceeds it.
	 */
	public void setFreedomMin(int freedomMin) {
		this.freedomMin = freedomMin;
		if (this.freedomMin > this.freedomMax) {
			this.freedomMax = this.freedomMin;
		}
	}

	public int getFreedomMax() {
		return freedomMax;
	}

	/**
	 * Lowers freedomMin when needed, so it never exceeds the maximum.
	 */
	public void setFreedomMax(int freedomMax) {
		this.freedomMax = freedomMax;
		if (this.freedomMax < this.freedomMin) {
			this.freedomMin = this.freedomMax;
		}
	}

	public boolean isPreventDoubleMatches() {
		return preventDoubleMatches;
	}

	public void setPreventDoubleMatches(boolean preventDoubleMatches) {
		this.preventDoubleMatches = preventDoubleMatches;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	/**
	 * Percent: 100 rejects on the first wrong sample and 0 never rejects.
	 */
	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	public int getReadSensitivity() {
		return readSensitivity;
	}

	public void setReadSensitivity(int readSensitivity) {
		this.readSensitivity = readSensitivity;
	}

	public Box getRemovedSelection() {
		return removedSelection;
	}

	/**
	 * Takes effect the next time boxes are built.
	 */
	public void setRemovedSelection(Box removedSelection) {
		this.removedSelection = removedSelection;
	}

	public void resetRemovedSelection() {
		this.removedSelection = null;
	}

	public boolean isAnimateCursor() {
		return animateCursor;
	}

	public void setAnimateCursor(boolean animateCursor) {
		this.animateCursor = animateCursor;
	}

	/**
	 * Sets every font attribute used by imageFromText at once.
	 */
	public void setFont(String fontName, int fontSize, int fontStyle, boolean fontKerning, boolean fontUnderline) {
		this.currentFontName = fontName;
		this.currentFontSize = fontSize;
		this.currentFontStyle = fontStyle;
		this.currentFontKerning = fontKerning;
		this.currentFontUnderline = fontUnderline;
	}

	public String getCurrentFontName() {
		return currentFontName;
	}

	public void setCurrentFontName(String currentFontName) {
		this.currentFontName = currentFontName;
	}

	public int getCurrentFontSize() {
		return currentFontSize;
	}

	public void setCurrentFontSize(int currentFontSize) {
		this.currentFontSize = currentFontSize;
	}

	public int getCurrentFontStyle() {
		return currentFontStyle;
	}

	public void setCurrentFontStyle(int currentFontStyle) {
		this.currentFontStyle = currentFontStyle;
	}

	public boolean isCurrentFontKerning() {
		return currentFontKerning;
	}

	public void setCurrentFontKerning(boolean currentFontKerning) {
		this.currentFontKerning = currentFontKerning;
	}

	public boolean isCurrentFontUnderline() {
		return currentFontUnderline;
	}

	public void setCurrentFontUnderline(boolean currentFontUnderline) {
		this.currentFontUnderline = currentFontUnderline;
	}

	public int getMaxPixelsDiff() {
		return maxPixelsDiff;
	}

	public void setMaxPixelsDiff(int maxPixelsDiff) {
		this.maxPixelsDiff = maxPixelsDiff;
	}

	public int getMinDerivates() {
		return minDerivates;
	}

	public void setMinDerivates(int minDerivates) {
		this.minDerivates = minDerivates;
	}

	public int getMaxDerivates() {
		return maxDerivates;
	}

	public void setMaxDerivates(int maxDerivates) {
		this.maxDerivates = maxDerivates;
	}

	public long getMaxNoMatches() {
		return maxNoMatches;
	}

	public void setMaxNoMatches(long maxNoMatches) {
		this.maxNoMatches = maxNoMatches;
	}

	public int getMinimumDerivative() {
		return minimumDerivative;
	}

	public void setMinimumDerivative(int minimumDerivative) {
		this.minimumDerivative = minimumDerivative;
	}

	public int getMinimumContrast() {
		return minimumContrast;
	}

	public void setMinimumContrast(int minimumContrast) {
		this.minimumContrast = minimumContrast;
	}

	public int getCpuUsage() {
		return cpuUsage;
	}

	/**
	 * Percent of processors; values that divide down to zero still give one thread.
	 */
	public void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public static boolean isUseBoxesCache() {
		return useBoxesCache;
	}

	/**
	 * Static, so it changes lookups for every instance.
	 */
	public static void setUseBoxesCache(boolean useBoxesCache) {
		VizionEngine.useBoxesCache = useBoxesCache;
	}

	public static int getLastX() {
		return lastX;
	}

	/**
	 * Static and shared with every instance; it moves the start of the next scan.
	 */
	public static void setLastX(int lastX) {
		VizionEngine.lastX = lastX;
	}

	public static int getLastY() {
		return lastY;
	}

	public static void setLastY(int lastY) {
		VizionEngine.lastY = lastY;
	}

	/**
	 * Makes the next scans start from the capture's top-left corner.
	 */
	public static void resetLastPosition() {
		VizionEngine.lastX = 0;
		VizionEngine.lastY = 0;
	}

	/**
	 * Returns null when the file is missing, unreadable, or in a format ImageIO can't decode.
	 */
	public BufferedImage loadImage(String filename) {
		try {
			File file = new File(filename);
			if (!file.exists()) {
				return null;
			}
			
			return ImageIO.read(file);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Compares every capture, taken 250 ms apart, with the first. Returns true on a change and
	 * also when the timeout passes; returns false on a stop or a failed capture.
	 */
	public boolean waitUntilChange() {
		BufferedImage firstCapture = createScreenCapture();
		if (firstCapture == null) {
			return false;
		}
		long startTime = System.currentTimeMillis();

		while (true) {
			try {
				sleep(250);
				
				BufferedImage capture = createScreenCapture();
				if (capture == null) {
					return false;
				}
				
				if (!isIdentical(firstCapture, capture, maxPixelsDiff)) {
					return true;
				}

				long currentTime = System.currentTimeMillis(); 
				if ((currentTime - startTime) >= (timeout * 1000)) {
					return true;
				}
				if (stop) {
					return false;
				}
			} catch (Exception e) {
				// ignored
			}
		}
	}
	
	/**
	 * Drops the character images, so read and findImage go back to rendered glyphs.
	 */
	public void clearCharacters() {
		characters = null;
		characterImages = new ArrayList<BufferedImage>();
	}
	
	public List<SearchItem> getSearchItems() {
		return searchItems;
	}

	public void setSearchItems(List<SearchItem> searchItems) {
		this.searchItems = searchItems;
	}

	public int getCurrentSearchItemIndex() {
		return currentSearchItemIndex;
	}

	public void setCurrentSearchItemIndex(int currentSearchItemIndex) {
		this.currentSearchItemIndex = currentSearchItemIndex;
	}

	public void setSearch2d(boolean search2d) {
		this.search2d = search2d;
	}

	public boolean isSearch2d() {
		return search2d;
	}
	
	public void clearSearch() {
		this.searchItems = null;
		this.currentSearchItemIndex = 0;
		this.search2d = false;
	}
	
	/**
	 * Starts a one-dimensional search list at its first item.
	 */
	public void setSearch(ArrayList<SearchItem> items) {
		this.searchItems = items;
		this.currentSearchItemIndex = 0;
		this.search2d = false;
	}
	
	/**
	 * Same as setSearch, but in 2-D mode, where odd-indexed items always advance after use.
	 */
	public void setSearch2d(ArrayList<SearchItem> items) {
		this.searchItems = items;
		this.currentSearchItemIndex = 0;
		this.search2d = true;
	}

	/**
	 * The whole desktop from the latest capture, not cropped to the region.
	 */
	public BufferedImage getLastScreenCapture() {
		return lastScreenCapture;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Percent.
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getMaxNoBoxes() {
		return maxNoBoxes;
	}

	public void setMaxNoBoxes(int maxNoBoxes) {
		this.maxNoBoxes = maxNoBoxes;
	}

	/**
	 * Splits the text into plain runs and bracketed key tokens. Plain characters are typed when
	 * typeWrite knows them and otherwise pasted one at a time, while tokens go to writeSpecial.
	 * The write delay follows each run and token.
	 */
	public void write(String text) {
		List<String> list = splitTextAndSpecial(text);
		for (String item : list) {
			if (!item.startsWith("[")) {
				for (int i = 0; i < item.length(); i++) {
					char c = item.charAt(i);
					if (!typeWrite(c)) {
						paste(String.valueOf(c));
					}
				}
			} else
				writeSpecial(item);
			writeDelayIfNeeded();
		}
	}

	/**
	 * Waits up to a second for the window to fetch the text, so that a later paste or copy can't
	 * replace it first.
	 */
	public void paste(String text) {
		CountDownLatch fetched = new CountDownLatch(1);
		// The selection counts down when the receiving application asks for the data.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text) {
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				fetched.countDown();
				return super.getTransferData(flavor);
			}
		}, null);
		pasteClipboard();
		try {
			// An interrupt ends the wait early and is swallowed.
			fetched.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// ignored
		}
	}

	/**
	 * Only places the text on the clipboard; nothing is pasted.
	 */
	public void copy(String text) {
		writeToClipboard(text);
	}

	/**
	 * A backslash makes the next character literal. A [ opens a token that ends at the next
	 * unescaped ], and a ] outside a token is plain text. Example: ab[ENTER]c\] gives ab, [ENTER]
	 * and c].
	 */
	private List<String> splitTextAndSpecial(String text) {
		List<String> list = new ArrayList<String>();
		StringBuffer buf = new StringBuffer();
		boolean inSpecial = false;
		boolean escaped = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (escaped) {
				buf.append(c);
				escaped = false;
			} else if (c == '[') {
				inSpecial = true;
				if (buf.length() > 0)
					list.add(buf.toString());
				buf = new StringBuffer();
				buf.append(c);
			} else if (c == ']' && inSpecial) {
				inSpecial = false;
				buf.append(c);
				list.add(buf.toString());
				buf = new StringBuffer();
			} else if (c == '\\' && !escaped)
				escaped = true;
			else
				buf.append(c);
		}

		if (buf.length() > 0)
			list.add(buf.toString());
		return list;
	}

	private void writeToClipboard(String s) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable transferable = new StringSelection(s);
		clipboard.setContents(transferable, null);
	}

	/**
	 * Sends Command+V when os.name starts with Mac OS X and Control+V elsewhere, with the write
	 * delay between events.
	 */
	private void pasteClipboard() {
		String osName = System.getProperty("os.name");
		boolean isOSX = osName.startsWith("Mac OS X");
		if (isOSX) {
			robot.keyPress(KeyEvent.VK_META);
			writeDelayIfNeeded();
			robot.keyPress(KeyEvent.VK_V);
			writeDelayIfNeeded();
			robot.keyRelease(KeyEvent.VK_V);
			writeDelayIfNeeded();
			robot.keyRelease(KeyEvent.VK_META);
		} else {
			robot.keyPress(KeyEvent.VK_CONTROL);
			writeDelayIfNeeded();
			robot.keyPress(KeyEvent.VK_V);
			writeDelayIfNeeded();
			robot.keyRelease(KeyEvent.VK_V);
			writeDelayIfNeeded();
			robot.keyRelease(KeyEvent.VK_CONTROL);
		}
	}

	/**
	 * Tokens must match exactly, and unknown tokens do nothing. PRESS and RELEASE tokens hold or
	 * let go of a key across the text that follows; the other tokens press and release.
	 */
	private void writeSpecial(String text) {
		try {
			if ("[ENTER]".equals(text)) {
				doType(KeyEvent.VK_ENTER);
			} else if ("[TAB]".equals(text)) {
				doType(KeyEvent.VK_TAB);
			} else if ("[ALT_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_ALT);
			} else if ("[ALT_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_ALT);
			} else if ("[SHIFT_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_SHIFT);
			} else if ("[SHIFT_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_SHIFT);
			} else if ("[CTRL_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_CONTROL);
			} else if ("[CTRL_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_CONTROL);
			} else if ("[META_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_META);
			} else if ("[META_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_META);
			} else if ("[ALT_GR_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_ALT_GRAPH);
			} else if ("[ALT_GR_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_ALT_GRAPH);
			} else if ("[DELETE]".equals(text)) {
				doType(KeyEvent.VK_DELETE);
			} else if ("[ESCAPE]".equals(text)) {
				doType(KeyEvent.VK_ESCAPE);
			} else if ("[BACKSPACE]".equals(text)) {
				doType(KeyEvent.VK_BACK_SPACE);
			} else if ("[SPACE]".equals(text)) {
				doType(KeyEvent.VK_SPACE);
			} else if ("[SPACE_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_SPACE);
			} else if ("[SPACE_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_SPACE);
			} else if ("[F1]".equals(text)) {
				doType(KeyEvent.VK_F1);
			} else if ("[F2]".equals(text)) {
				doType(KeyEvent.VK_F2);
			} else if ("[F3]".equals(text)) {
				doType(KeyEvent.VK_F3);
			} else if ("[F4]".equals(text)) {
				doType(KeyEvent.VK_F4);
			} else if ("[F5]".equals(text)) {
				doType(KeyEvent.VK_F5);
			} else if ("[F6]".equals(text)) {
				doType(KeyEvent.VK_F6);
			} else if ("[F7]".equals(text)) {
				doType(KeyEvent.VK_F7);
			} else if ("[F8]".equals(text)) {
				doType(KeyEvent.VK_F8);
			} else if ("[F9]".equals(text)) {
				doType(KeyEvent.VK_F9);
			} else if ("[F10]".equals(text)) {
				doType(KeyEvent.VK_F10);
			} else if ("[F11]".equals(text)) {
				doType(KeyEvent.VK_F11);
			} else if ("[F12]".equals(text)) {
				doType(KeyEvent.VK_F12);
			} else if ("[PAGE_UP]".equals(text)) {
				doType(KeyEvent.VK_PAGE_UP);
			} else if ("[PAGE_DOWN]".equals(text)) {
				doType(KeyEvent.VK_PAGE_DOWN);
			} else if ("[HOME]".equals(text)) {
				doType(KeyEvent.VK_HOME);
			} else if ("[END]".equals(text)) {
				doType(KeyEvent.VK_END);
			} else if ("[INSERT]".equals(text)) {
				doType(KeyEvent.VK_INSERT);
			} else if ("[PRINT_SCREEN]".equals(text)) {
				doType(KeyEvent.VK_PRINTSCREEN);
			} else if ("[UP]".equals(text)) {
				doType(KeyEvent.VK_UP);
			} else if ("[DOWN]".equals(text)) {
				doType(KeyEvent.VK_DOWN);
			} else if ("[LEFT]".equals(text)) {
				doType(KeyEvent.VK_LEFT);
			} else if ("[RIGHT]".equals(text)) {
				doType(KeyEvent.VK_RIGHT);
			} else if ("[NUMPAD0]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD0);
			} else if ("[NUMPAD1]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD1);
			} else if ("[NUMPAD2]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD2);
			} else if ("[NUMPAD3]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD3);
			} else if ("[NUMPAD4]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD4);
			} else if ("[NUMPAD5]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD5);
			} else if ("[NUMPAD6]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD6);
			} else if ("[NUMPAD7]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD7);
			} else if ("[NUMPAD8]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD8);
			} else if ("[NUMPAD9]".equals(text)) {
				doType(KeyEvent.VK_NUMPAD9);
			} else if ("[NUMPAD_ADD]".equals(text)) {
				doType(KeyEvent.VK_ADD);
			} else if ("[NUMPAD_SUBTRACT]".equals(text)) {
				doType(KeyEvent.VK_SUBTRACT);
			} else if ("[NUMPAD_MULTIPLY]".equals(text)) {
				doType(KeyEvent.VK_MULTIPLY);
			} else if ("[NUMPAD_DIVIDE]".equals(text)) {
				doType(KeyEvent.VK_DIVIDE);
			} else if ("[WINDOWS]".equals(text)) {
				doType(KeyEvent.VK_WINDOWS);
			} else if ("[WINDOWS_PRESS]".equals(text)) {
				robot.keyPress(KeyEvent.VK_WINDOWS);
			} else if ("[WINDOWS_RELEASE]".equals(text)) {
				robot.keyRelease(KeyEvent.VK_WINDOWS);
			}
		} catch (Exception e) {
			// ignored
		}
	}
	
	// [ENTER] -> \n; [TAB] -> \t; [ALT_PRESS] -> \r0; [ALT_RELEASE] -> \r1; [SHIFT_PRESS] -> \r2; [SHIFT_RELEASE] -> \r3
	// [CTRL_PRESS] -> \r4; [CTRL_RELEASE] -> \r5; [ALT_GR_PRESS] -> \r6; [ALT_GR_RELEASE] -> \r7; [DELETE] -> \r8
	// [ESCAPE] -> \r9; [BACKSPACE] -> \ra; [SPACE] -> (space); [SPACE_PRESS] -> \rL; [SPACE_RELEASE] -> \rM; [META_PRESS] -> \rN; [META_RELEASE] -> \rO
	// [F1] -> \rb; [F2] -> \rc; [F3] -> \rd; [F4] -> \re; [F5] -> \rf; [F6] -> \rg; [F7] -> \rh; [F8] -> \ri; [F9] -> \rj; [F10] -> \rk; [F11] -> \rl; [F12] -> \rm
	// [PAGE_UP] -> \rn; [PAGE_DOWN] -> \ro; [HOME] -> \rp; [END] -> \rq; [INSERT] -> \rr; [PRINT_SCREEN] -> \rs
	// [UP] -> \rt; [DOWN] -> \ru; [LEFT] -> \rv; [RIGHT] -> \rw; [WINDOWS_PRESS] -> \rP; [WINDOWS_RELEASE] -> \rQ
	// [NUMPAD0] -> \rA; [NUMPAD1] -> \rB; [NUMPAD2] -> \rC; [NUMPAD3] -> \rD; [NUMPAD4] -> \rE; [NUMPAD5] -> \rF; [NUMPAD6] -> \rG; [NUMPAD7] -> \rH; [NUMPAD8] -> \rI; [NUMPAD9] -> \rJ
	// [NUMPAD_ADD] -> \rR; [NUMPAD_SUBTRACT] -> \rS; [NUMPAD_MULTIPLY] -> \rT; [NUMPAD_DIVIDE] -> \rU
	public void type(String text) {
		// Existing carriage returns are removed first, so only the codes inserted below start with
		// one.
		text = removeChar(text, '\r');
		text = replaceAllStrings(text, "[ENTER]", "\n");
		text = replaceAllStrings(text, "[TAB]", "\t");
		text = replaceAllStrings(text, "[ALT_PRESS]", "\r0");
		text = replaceAllStrings(text, "[ALT_RELEASE]", "\r1");
		text = replaceAllStrings(text, "[SHIFT_PRESS]", "\r2");
		text = replaceAllStrings(text, "[SHIFT_RELEASE]", "\r3");
		text = replaceAllStrings(text, "[CTRL_PRESS]", "\r4");
		text = replaceAllStrings(text, "[CTRL_RELEASE]", "\r5");
		text = replaceAllStrings(text, "[ALT_GR_PRESS]", "\r6");
		text = replaceAllStrings(text, "[ALT_GR_RELEASE]", "\r7");
		text = replaceAllStrings(text, "[DELETE]", "\r8");
		text = replaceAllStrings(text, "[ESCAPE]", "\r9");
		text = replaceAllStrings(text, "[BACKSPACE]", "\ra");
		text = replaceAllStrings(text, "[SPACE]", " ");
		text = replaceAllStrings(text, "[F1]", "\rb");
		text = replaceAllStrings(text, "[F2]", "\rc");
		text = replaceAllStrings(text, "[F3]", "\rd");
		text = replaceAllStrings(text, "[F4]", "\re");
		text = replaceAllStrings(text, "[F5]", "\rf");
		text = replaceAllStrings(text, "[F6]", "\rg");
		text = replaceAllStrings(text, "[F7]", "\rh");
		text = replaceAllStrings(text, "[F8]", "\ri");
		text = replaceAllStrings(text, "[F9]", "\rj");
		text = replaceAllStrings(text, "[F10]", "\rk");
		text = replaceAllStrings(text, "[F11]", "\rl");
		text = replaceAllStrings(text, "[F12]", "\rm");
		text = replaceAllStrings(text, "[PAGE_UP]", "\rn");
		text = replaceAllStrings(text, "[PAGE_DOWN]", "\ro");
		text = replaceAllStrings(text, "[HOME]", "\rp");
		text = replaceAllStrings(text, "[END]", "\rq");
		text = replaceAllStrings(text, "[INSERT]", "\rr");
		text = replaceAllStrings(text, "[PRINT_SCREEN]", "\rs");
		text = replaceAllStrings(text, "[UP]", "\rt");
		text = replaceAllStrings(text, "[DOWN]", "\ru");
		text = replaceAllStrings(text, "[LEFT]", "\rv");
		text = replaceAllStrings(text, "[RIGHT]", "\rw");
		text = replaceAllStrings(text, "[NUMPAD0]", "\rA");
		text = replaceAllStrings(text, "[NUMPAD1]", "\rB");
		text = replaceAllStrings(text, "[NUMPAD2]", "\rC");
		text = replaceAllStrings(text, "[NUMPAD3]", "\rD");
		text = replaceAllStrings(text, "[NUMPAD4]", "\rE");
		text = replaceAllStrings(text, "[NUMPAD5]", "\rF");
		text = replaceAllStrings(text, "[NUMPAD6]", "\rG");
		text = replaceAllStrings(text, "[NUMPAD7]", "\rH");
		text = replaceAllStrings(text, "[NUMPAD8]", "\rI");
		text = replaceAllStrings(text, "[NUMPAD9]", "\rJ");
		// [WINDOWS] becomes \rK, which presses and releases the Windows key.
		text = replaceAllStrings(text, "[WINDOWS]", "\rK");
		text = replaceAllStrings(text, "[WINDOWS_PRESS]", "\rP");
		text = replaceAllStrings(text, "[WINDOWS_RELEASE]", "\rQ");
		text = replaceAllStrings(text, "[SPACE_PRESS]", "\rL");
		text = replaceAllStrings(text, "[SPACE_RELEASE]", "\rM");
		text = replaceAllStrings(text, "[META_PRESS]", "\rN");
		text = replaceAllStrings(text, "[META_RELEASE]", "\rO");
		text = replaceAllStrings(text, "[NUMPAD_ADD]", "\rR");
		text = replaceAllStrings(text, "[NUMPAD_SUBTRACT]", "\rS");
		text = replaceAllStrings(text, "[NUMPAD_MULTIPLY]", "\rT");
		text = replaceAllStrings(text, "[NUMPAD_DIVIDE]", "\rU");
		
		// A carriage return makes the next character a special code, and a trailing one is
		// ignored. The write delay runs before every character.
		int length = text.length();
		for (int i = 0; i < length; i++) {
			writeDelayIfNeeded();
			
			char character = text.charAt(i);
			if (character == '\r') {
				i++;
				if (i < length) {
					character = text.charAt(i);
					type(character, true);
				}
			} else {
				type(character, false);
			}
		}
	}
	
	/**
	 * special selects the table of codes used after \r. Otherwise the character maps to key codes,
	 * with Shift added for capitals and for the symbols on shifted US keys. Unmapped characters
	 * are skipped and robot exceptions are ignored.
	 */
	private void type(char character, boolean special) {
		try {
			if (special) {
				switch(character) {
				case '0':
					robot.keyPress(KeyEvent.VK_ALT);
					break;
				case '1':
					robot.keyRelease(KeyEvent.VK_ALT);
					break;
				case '2':
					robot.keyPress(KeyEvent.VK_SHIFT);
					break;
				case '3':
					robot.keyRelease(KeyEvent.VK_SHIFT);
					break;
				case '4':
					robot.keyPress(KeyEvent.VK_CONTROL);
					break;
				case '5':
					robot.keyRelease(KeyEvent.VK_CONTROL);
					break;
				case '6':
					robot.keyPress(KeyEvent.VK_ALT_GRAPH);
					break;
				case '7':
					robot.keyRelease(KeyEvent.VK_ALT_GRAPH);
					break;
				case '8':
					robot.keyPress(KeyEvent.VK_DELETE);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_DELETE);
					break;
				case '9':
					robot.keyPress(KeyEvent.VK_ESCAPE);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_ESCAPE);
					break;
				case 'a':
					robot.keyPress(KeyEvent.VK_BACK_SPACE);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_BACK_SPACE);
					break;
				case 'b':
					robot.keyPress(KeyEvent.VK_F1);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F1);
					break;
				case 'c':
					robot.keyPress(KeyEvent.VK_F2);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F2);
					break;
				case 'd':
					robot.keyPress(KeyEvent.VK_F3);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F3);
					break;
				case 'e':
					robot.keyPress(KeyEvent.VK_F4);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F4);
					break;
				case 'f':
					robot.keyPress(KeyEvent.VK_F5);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F5);
					break;
				case 'g':
					robot.keyPress(KeyEvent.VK_F6);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F6);
					break;
				case 'h':
					robot.keyPress(KeyEvent.VK_F7);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F7);
					break;
				case 'i':
					robot.keyPress(KeyEvent.VK_F8);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F8);
					break;
				case 'j':
					robot.keyPress(KeyEvent.VK_F9);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F9);
					break;
				case 'k':
					robot.keyPress(KeyEvent.VK_F10);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F10);
					break;
				case 'l':
					robot.keyPress(KeyEvent.VK_F11);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F11);
					break;
				case 'm':
					robot.keyPress(KeyEvent.VK_F12);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_F12);
					break;
				case 'n':
					robot.keyPress(KeyEvent.VK_PAGE_UP);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_PAGE_UP);
					break;
				case 'o':
					robot.keyPress(KeyEvent.VK_PAGE_DOWN);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_PAGE_DOWN);
					break;
				case 'p':
					robot.keyPress(KeyEvent.VK_HOME);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_HOME);
					break;
				case 'q':
					robot.keyPress(KeyEvent.VK_END);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_END);
					break;
				case 'r':
					robot.keyPress(KeyEvent.VK_INSERT);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_INSERT);
					break;
				case 's':
					robot.keyPress(KeyEvent.VK_PRINTSCREEN);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_PRINTSCREEN);
					break;
				case 't':
					robot.keyPress(KeyEvent.VK_UP);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_UP);
					break;
				case 'u':
					robot.keyPress(KeyEvent.VK_DOWN);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_DOWN);
					break;
				case 'v':
					robot.keyPress(KeyEvent.VK_LEFT);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_LEFT);
					break;
				case 'w':
					robot.keyPress(KeyEvent.VK_RIGHT);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_RIGHT);
					break;
				case 'A':
					robot.keyPress(KeyEvent.VK_NUMPAD0);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD0);
					break;
				case 'B':
					robot.keyPress(KeyEvent.VK_NUMPAD1);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD1);
					break;
				case 'C':
					robot.keyPress(KeyEvent.VK_NUMPAD2);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD2);
					break;
				case 'D':
					robot.keyPress(KeyEvent.VK_NUMPAD3);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD3);
					break;
				case 'E':
					robot.keyPress(KeyEvent.VK_NUMPAD4);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD4);
					break;
				case 'F':
					robot.keyPress(KeyEvent.VK_NUMPAD5);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD5);
					break;
				case 'G':
					robot.keyPress(KeyEvent.VK_NUMPAD6);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD6);
					break;
				case 'H':
					robot.keyPress(KeyEvent.VK_NUMPAD7);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD7);
					break;
				case 'I':
					robot.keyPress(KeyEvent.VK_NUMPAD8);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD8);
					break;
				case 'J':
					robot.keyPress(KeyEvent.VK_NUMPAD9);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_NUMPAD9);
					break;
				case 'K':
					robot.keyPress(KeyEvent.VK_WINDOWS);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_WINDOWS);
					break;
				case 'P':
					robot.keyPress(KeyEvent.VK_WINDOWS);
					break;
				case 'Q':
					robot.keyRelease(KeyEvent.VK_WINDOWS);
					break;
				case 'R':
					robot.keyPress(KeyEvent.VK_ADD);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_ADD);
					break;
				case 'S':
					robot.keyPress(KeyEvent.VK_SUBTRACT);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_SUBTRACT);
					break;
				case 'T':
					robot.keyPress(KeyEvent.VK_MULTIPLY);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_MULTIPLY);
					break;
				case 'U':
					robot.keyPress(KeyEvent.VK_DIVIDE);
					writeDelayIfNeeded();
					robot.keyRelease(KeyEvent.VK_DIVIDE);
					break;
				case 'L':
					robot.keyPress(KeyEvent.VK_SPACE);
					break;
				case 'M':
					robot.keyRelease(KeyEvent.VK_SPACE);
					break;
				case 'N':
					robot.keyPress(KeyEvent.VK_META);
					break;
				case 'O':
					robot.keyRelease(KeyEvent.VK_META);
					break;
				}
			} else {
				switch(character) {
				case '\t':
					doType(KeyEvent.VK_TAB);
					break;
				case '\n':
					doType(KeyEvent.VK_ENTER);
					break;
				case ' ':
					doType(KeyEvent.VK_SPACE);
					break;
				case '!':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_1);
					break;
				case '"':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_QUOTE);
					break;
				case '#':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_3);
					break;
				case '$':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_4);
					break;
	
				case '%':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_5);
					break;
				case '&':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_7);
					break;
				case '\'':
					doType(KeyEvent.VK_QUOTE);
					break;
				case '(':
					doType(KeyEvent.VK_LEFT_PARENTHESIS);
					break;
				case ')':
					doType(KeyEvent.VK_RIGHT_PARENTHESIS);
					break;
				case '*':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_8);
					break;
				case '+':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_EQUALS);
					break;
				case ',':
					doType(KeyEvent.VK_COMMA);
					break;
	
				case '-':
					doType(KeyEvent.VK_MINUS);
					break;
				case '.':
					doType(KeyEvent.VK_PERIOD);
					break;
				case '/':
					doType(KeyEvent.VK_SLASH);
					break;
				case '0':
					doType(KeyEvent.VK_0);
					break;
				case '1':
					doType(KeyEvent.VK_1);
					break;
				case '2':
					doType(KeyEvent.VK_2);
					break;
				case '3':
					doType(KeyEvent.VK_3);
					break;
				case '4':
					doType(KeyEvent.VK_4);
					break;
	
				case '5':
					doType(KeyEvent.VK_5);
					break;
				case '6':
					doType(KeyEvent.VK_6);
					break;
				case '7':
					doType(KeyEvent.VK_7);
					break;
				case '8':
					doType(KeyEvent.VK_8);
					break;
				case '9':
					doType(KeyEvent.VK_9);
					break;
				case ':':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_SEMICOLON);
					break;
				case ';':
					doType(KeyEvent.VK_SEMICOLON);
					break;
				case '<':
					doType(KeyEvent.VK_LESS);
					break;
	
				case '=':
					doType(KeyEvent.VK_EQUALS);
					break;
				case '>':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
					break;
				case '?':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_SLASH);
					break;
				case '@':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_2);
					break;
				case 'A':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_A);
					break;
				case 'B':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_B);
					break;
				case 'C':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_C);
					break;
	
				case 'D':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_D);
					break;
				case 'E':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_E);
					break;
				case 'F':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_F);
					break;
				case 'G':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_G);
					break;
				case 'H':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_H);
					break;
				case 'I':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_I);
					break;
				case 'J':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_J);
					break;
				case 'K':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_K);
					break;
	
				case 'L':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_L);
					break;
				case 'M':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_M);
					break;
				case 'N':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_N);
					break;
				case 'O':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_O);
					break;
				case 'P':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_P);
					break;
				case 'Q':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Q);
					break;
				case 'R':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_R);
					break;
				case 'S':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_S);
					break;
	
				case 'T':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_T);
					break;
				case 'U':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_U);
					break;
				case 'V':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_V);
					break;
				case 'W':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_W);
					break;
				case 'X':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_X);
					break;
				case 'Y':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Y);
					break;
				case 'Z':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Z);
					break;
				case '[':
					doType(KeyEvent.VK_OPEN_BRACKET);
					break;
	
				case '\\':
					doType(KeyEvent.VK_BACK_SLASH);
					break;
				case ']':
					doType(KeyEvent.VK_CLOSE_BRACKET);
					break;
				case '^':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_6);
					break;
				case '_':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_MINUS);
					break;
				case '`':
					doType(KeyEvent.VK_BACK_QUOTE);
					break;
				case 'a':
					doType(KeyEvent.VK_A);
					break;
				case 'b':
					doType(KeyEvent.VK_B);
					break;
				case 'c':
					doType(KeyEvent.VK_C);
					break;
	
				case 'd':
					doType(KeyEvent.VK_D);
					break;
				case 'e':
					doType(KeyEvent.VK_E);
					break;
				case 'f':
					doType(KeyEvent.VK_F);
					break;
				case 'g':
					doType(KeyEvent.VK_G);
					break;
				case 'h':
					doType(KeyEvent.VK_H);
					break;
				case 'i':
					doType(KeyEvent.VK_I);
					break;
				case 'j':
					doType(KeyEvent.VK_J);
					break;
				case 'k':
					doType(KeyEvent.VK_K);
					break;
	
				case 'l':
					doType(KeyEvent.VK_L);
					break;
				case 'm':
					doType(KeyEvent.VK_M);
					break;
				case 'n':
					doType(KeyEvent.VK_N);
					break;
				case 'o':
					doType(KeyEvent.VK_O);
					break;
				case 'p':
					doType(KeyEvent.VK_P);
					break;
				case 'q':
					doType(KeyEvent.VK_Q);
					break;
				case 'r':
					doType(KeyEvent.VK_R);
					break;
				case 's':
					doType(KeyEvent.VK_S);
					break;
	
				case 't':
					doType(KeyEvent.VK_T);
					break;
				case 'u':
					doType(KeyEvent.VK_U);
					break;
				case 'v':
					doType(KeyEvent.VK_V);
					break;
				case 'w':
					doType(KeyEvent.VK_W);
					break;
				case 'x':
					doType(KeyEvent.VK_X);
					break;
				case 'y':
					doType(KeyEvent.VK_Y);
					break;
				case 'z':
					doType(KeyEvent.VK_Z);
					break;
				case '{':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_OPEN_BRACKET);
					break;
	
				case '|':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SLASH);
					break;
				case '}':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_CLOSE_BRACKET);
					break;
				case '~':
					doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_QUOTE);
					break;
				// Umlauts hold the dead diaeresis key while the letter is pressed, with Shift
				// added for capitals, because doType nests all the codes it is given.
				case '\u00c4':
					doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_A);
					break;
				case '\u00c5':
					// Holds Alt while pressing three numpad digits.
					doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD3);
					break;
				case '\u00d6':
					doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_O);
					break;
				case '\u00dc':
					doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_U);
					break;
				case '\u00e4':
					doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_A);
					break;
				case '\u00e5':
					doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4);
					break;
				case '\u00f6':
					doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_O);
					break;
				case '\u00fc':
					doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_U);
					break;
				}
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Types only space, + , - . < >, digits and letters, on their US keys.
	 * Anything else returns false so write() pastes it.
	 */
	private boolean typeWrite(char character) {
		try {
			switch(character) {
			// Space breaks out of the switch and reaches the true return after it; every other
			// typed case returns directly.
			case ' ':
				doType(KeyEvent.VK_SPACE);
				break;
			case '+':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_EQUALS);
				return true;
			case ',':
				doType(KeyEvent.VK_COMMA);
				return true;
			case '-':
				doType(KeyEvent.VK_MINUS);
				return true;
			case '.':
				doType(KeyEvent.VK_PERIOD);
				return true;
			case '0':
				doType(KeyEvent.VK_0);
				return true;
			case '1':
				doType(KeyEvent.VK_1);
				return true;
			case '2':
				doType(KeyEvent.VK_2);
				return true;
			case '3':
				doType(KeyEvent.VK_3);
				return true;
			case '4':
				doType(KeyEvent.VK_4);
				return true;
			case '5':
				doType(KeyEvent.VK_5);
				return true;
			case '6':
				doType(KeyEvent.VK_6);
				return true;
			case '7':
				doType(KeyEvent.VK_7);
				return true;
			case '8':
				doType(KeyEvent.VK_8);
				return true;
			case '9':
				doType(KeyEvent.VK_9);
				return true;
			case '<':
				doType(KeyEvent.VK_LESS);
				return true;
			case '>':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
				return true;
			case 'a':
				doType(KeyEvent.VK_A);
				return true;
			case 'b':
				doType(KeyEvent.VK_B);
				return true;
			case 'c':
				doType(KeyEvent.VK_C);
				return true;
			case 'd':
				doType(KeyEvent.VK_D);
				return true;
			case 'e':
				doType(KeyEvent.VK_E);
				return true;
			case 'f':
				doType(KeyEvent.VK_F);
				return true;
			case 'g':
				doType(KeyEvent.VK_G);
				return true;
			case 'h':
				doType(KeyEvent.VK_H);
				return true;
			case 'i':
				doType(KeyEvent.VK_I);
				return true;
			case 'j':
				doType(KeyEvent.VK_J);
				return true;
			case 'k':
				doType(KeyEvent.VK_K);
				return true;
			case 'l':
				doType(KeyEvent.VK_L);
				return true;
			case 'm':
				doType(KeyEvent.VK_M);
				return true;
			case 'n':
				doType(KeyEvent.VK_N);
				return true;
			case 'o':
				doType(KeyEvent.VK_O);
				return true;
			case 'p':
				doType(KeyEvent.VK_P);
				return true;
			case 'q':
				doType(KeyEvent.VK_Q);
				return true;
			case 'r':
				doType(KeyEvent.VK_R);
				return true;
			case 's':
				doType(KeyEvent.VK_S);
				return true;
			case 't':
				doType(KeyEvent.VK_T);
				return true;
			case 'u':
				doType(KeyEvent.VK_U);
				return true;
			case 'v':
				doType(KeyEvent.VK_V);
				return true;
			case 'w':
				doType(KeyEvent.VK_W);
				return true;
			case 'x':
				doType(KeyEvent.VK_X);
				return true;
			case 'y':
				doType(KeyEvent.VK_Y);
				return true;
			case 'z':
				doType(KeyEvent.VK_Z);
				return true;
			case 'A':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_A);
				return true;
			case 'B':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_B);
				return true;
			case 'C':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_C);
				return true;
			case 'D':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_D);
				return true;
			case 'E':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_E);
				return true;
			case 'F':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_F);
				return true;
			case 'G':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_G);
				return true;
			case 'H':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_H);
				return true;
			case 'I':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_I);
				return true;
			case 'J':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_J);
				return true;
			case 'K':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_K);
				return true;
			case 'L':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_L);
				return true;
			case 'M':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_M);
				return true;
			case 'N':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_N);
				return true;
			case 'O':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_O);
				return true;
			case 'P':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_P);
				return true;
			case 'Q':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Q);
				return true;
			case 'R':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_R);
				return true;
			case 'S':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_S);
				return true;
			case 'T':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_T);
				return true;
			case 'U':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_U);
				return true;
			case 'V':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_V);
				return true;
			case 'W':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_W);
				return true;
			case 'X':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_X);
				return true;
			case 'Y':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Y);
				return true;
			case 'Z':
				doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Z);
				return true;
			default:
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Presses the codes in order and releases them in reverse, each held while the later ones are
	 * pressed. Example: Shift and A press Shift, delay, press A, delay, release A, delay, release
	 * Shift.
	 */
	private void doType(int... keyCodes) {
		doType(keyCodes, 0, keyCodes.length);
	}

	/**
	 * Single-code form, which Java chooses for calls with one argument.
	 */
	private void doType(int keyCode) {
		robot.keyPress(keyCode);
		writeDelayIfNeeded();
		robot.keyRelease(keyCode);
	}

	/**
	 * Returns false for no codes, which skips the delay before the caller's release.
	 */
	private boolean doType(int[] keyCodes, int offset, int length) {
		if (length == 0) {
			return false;
		}
		
		robot.keyPress(keyCodes[offset]);
		writeDelayIfNeeded();
		if (doType(keyCodes, offset + 1, length - 1)) {
			writeDelayIfNeeded();
		}
		robot.keyRelease(keyCodes[offset]);
		
		return true;
	}
	
	public int getWriteDelay() {
		return writeDelay;
	}

	public void setWriteDelay(int writeDelay) {
		this.writeDelay = writeDelay;
	}
	
	/**
	 * A zero or negative delay skips the sleep.
	 */
	private void writeDelayIfNeeded() {
		if (writeDelay > 0) {
			sleep(writeDelay);
		}
	}
	
	/**
	 * Replaces occurrences one at a time until none are left, for at most 1000 rounds.
	 * replaceString returns the same object when nothing was found, which the identity test relies
	 * on. Example: [TAB][TAB] becomes a tab followed by [TAB], then two tabs.
	 */
	private static String replaceAllStrings(String text, String from, String to) {
		String notReplaced = text;
		for (int i = 0; i < 1000; i++) {
			String replaced = replaceString(notReplaced, from, to);
			if (replaced == notReplaced) {
				return replaced;
			}
			notReplaced = replaced;
		}
		return notReplaced;
	}
	
	/**
	 * Replaces only the first occurrence; the end index passed on is inclusive.
	 */
	private static String replaceString(String text, String from, String to) {
		int fromPos = text.indexOf(from);
		
		if (fromPos != -1) {
			int len = from.length();
			int toPos = fromPos + len - 1;
			return replaceString(text, to, fromPos, toPos);
		}
		return text;
	}
	
	/**
	 * Both start and end are inclusive, and the text after end is kept.
	 */
	private static String replaceString(String text, String insert, int start, int end) {
		String firstPart = text.substring(0, start);
		String lastPart = "";
		if (text.length() > end + 1) {
			lastPart = text.substring(end + 1);
		}
		return firstPart + insert + lastPart;
	}

	/**
	 * Copies the text without any occurrence of c.
	 */
	private static String removeChar(String text, char c) {
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < text.length(); i++) {
			char nextChar = text.charAt(i);
			if (nextChar != c) {
				buf.append(nextChar);
			}
		}
		
		return buf.toString();
	}
}
