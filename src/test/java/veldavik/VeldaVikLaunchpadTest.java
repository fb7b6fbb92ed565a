/*
 * Opens the Launchpad on a CSV of buttons in a temporary folder, finds its window by title, and
 * checks two things. A click on a button must run the button's script, which the test sees in the
 * execution log. A size set before closing must come back when the next window opens on the same
 * settings.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * The Launchpad window, opened on its own settings files in a temporary folder.
 */
public class VeldaVikLaunchpadTest {

	/**
	 * Created on the first open and kept for the rest of the test, so every window a test opens
	 * reads the same launchpad.properties.
	 */
	private File folder;

	private JFrame open(String title, String csv) throws Exception {
		if (folder == null) {
			folder = Files.createTempDirectory("launchpad").toFile();
		}
		Files.write(new File(folder, "launchpad.csv").toPath(), csv.getBytes("UTF-8"));
		new VeldaVikLaunchpad(title, new File(folder, "launchpad.properties").getPath(),
				new File(folder, "launchpad.csv").getPath()).setExitOnClose(false);
		for (Frame frame : Frame.getFrames()) {
			// Both the title and visibility must match, so another window left open cannot be
			// returned. The constructor must have shown the window before it returns, or this
			// throws.
			if (frame.getTitle().equals(title) && frame.isVisible()) {
				return (JFrame) frame;
			}
		}
		throw new AssertionError("No window " + title);
	}

	private static boolean logged(String text) throws Exception {
		// The path is relative to the working directory; a missing log counts as not logged.
		File log = new File("logs/execution_log.txt");
		return log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text);
	}

	@Test
	public void buttonRunsItsScript() throws Exception {
		File script = File.createTempFile("Launch", ".txt");
		// nanoTime makes the text unique, so an entry left in the log by an earlier run cannot
		// pass this test.
		String marker = "Launched " + System.nanoTime();
		Files.write(script.toPath(), ("Log " + marker).getBytes("UTF-8"));
		JFrame frame = open("Buttons", "title,script,image\nExample,scripts/Example.txt,icons/blank.png\n"
				+ "No art," + script.getPath() + ",icons/missing.png\n");

		Component[] buttons = frame.getContentPane().getComponents();
		assertEquals(2, buttons.length);
		// The second row names an image that does not exist but must still give a button with its
		// title.
		assertEquals("No art", ((JButton) buttons[1]).getText());
		((JButton) buttons[1]).doClick();
		// Polls for up to 5 seconds (50 tries of 100 ms), so the test passes whether the script
		// runs during the click or later.
		for (int i = 0; i < 50 && !logged(marker); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged(marker));
		frame.dispose();
	}

	@Test
	public void reopensAtTheSizeItWasClosedAt() throws Exception {
		JFrame frame = open("Size", "title,script,image\n");
		// The window's first placement by the X server must not undo the new size
		Robot robot = new Robot();
		robot.waitForIdle();
		frame.setSize(300, 200);
		robot.waitForIdle();
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertFalse(frame.isVisible());
		frame.dispose();

		// Same folder, so this window reads the size saved by the first one. The new title keeps
		// the lookup off the first frame.
		JFrame reopened = open("Size again", "title,script,image\n");
		assertEquals(300, reopened.getWidth());
		assertEquals(200, reopened.getHeight());
		reopened.dispose();
	}
}
