/*
 * Runs ManualTest and ManualRecovery scripts while a background thread plays the tester. The
 * thread waits for a showing ManualTestDialog, puts a result into its text area and clicks Pass,
 * Fail or Fail All with a Robot. answer starts before run, so the thread is already polling when
 * the script opens a dialog. The timeouts end a test that would otherwise wait forever. The last
 * test builds the dialog directly with a recording ManualResponseInterface to see what closing the
 * window reports.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * ManualTest and ManualRecovery, answered by clicking the buttons of ManualTestDialog.
 */
public class ManualTestTest {

	private RecordingLogger logger = new RecordingLogger();
	private ScriptRunner scriptRunner = new ScriptRunner(logger);

	private boolean run(String... lines) {
		return scriptRunner.runScript("test.txt", String.join("\n", lines), "folder");
	}

	@Test(timeout = 20000)
	public void manualTestPassesOrFailsWithTheTypedResult() {
		// Answers come in text and button pairs: "fine" with Pass for the first ManualTest, then
		// "broken" with Fail for the second.
		answer(null, "fine", "Pass", "broken", "Fail");
		assertFalse(run("StopIfFailed off", "ManualTest \"<b>Check</b> it\"", "ManualTest Again", "Log after"));
		assertTrue(logger.calls.contains("log 2 Result: fine"));
		assertTrue(logger.calls.contains("passed 2 ManualTest \"<b>Check</b> it\""));
		assertTrue(logger.calls.contains("error 3 Manual test failed: broken"));
		assertTrue(logger.calls.contains("passed 4 Log after"));
		// No ManualTestDialog may still be displayable afterwards, which shows each dialog was
		// disposed.
		for (Window window : Window.getWindows()) {
			assertFalse(window instanceof ManualTestDialog && window.isDisplayable());
		}
	}

	@Test(timeout = 20000)
	public void failAllStopsTheScript() {
		// Fail All stops the script even with StopIfFailed off: Log never does not run, and the
		// last call is "stopped test.txt".
		answer(null, "", "Fail All");
		assertFalse(run("StopIfFailed off", "ManualTest Check", "Log never"));
		assertFalse(logger.calls.toString().contains("never"));
		assertEquals("stopped test.txt", logger.calls.get(logger.calls.size() - 1));
	}

	@Test(timeout = 20000)
	public void manualRecoveryRunsTheLineAgainAfterPass() throws Exception {
		// The image from VizionEngineTest.template goes into a temporary PNG, so the Click line
		// can name it by path.
		BufferedImage image = VizionEngineTest.template();
		File file = File.createTempFile("target", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		// The tester shows the target, then presses Pass
		JFrame frame = new JFrame();
		JLabel label = new JLabel(new ImageIcon(image));
		AtomicInteger clicks = new AtomicInteger();
		label.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				clicks.incrementAndGet();
			}
		});
		frame.add(label);
		frame.setUndecorated(true);
		frame.pack();
		frame.setLocation(600, 500);
		answer(frame, "", "Pass");
		try {
			assertTrue(run("Timeout 1", "ManualRecovery on", "Click " + file.getPath()));
			// waitForIdle lets the click events be dispatched before the frame is disposed and
			// clicks is read.
			new Robot().waitForIdle();
		} finally {
			frame.dispose();
		}
		assertTrue(logger.calls.indexOf("recover") > logger.calls.indexOf("failed 3 Click " + file.getPath()));
		assertEquals("passed 3 Click " + file.getPath(), logger.calls.get(logger.calls.size() - 2));
		assertEquals(1, clicks.get());
	}

	@Test
	public void closingTheDialogFailsOnlyAnUnansweredStep() throws Exception {
		// Filled by the dialog's callbacks, which all run inside the invokeAndWait block.
		List<String> responses = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			ManualTestDialog dialog = new ManualTestDialog(new ManualResponseInterface() {
				public void handlePassResponse(String result) {
					responses.add("pass");
				}

				public void handleFailResponse(String result) {
					responses.add("fail " + result);
				}

				public void handleFailAllResponse(String result) {
					responses.add("fail all");
				}
			}, false);
			dialog.setInstruction("Check");
			((JButton) find(dialog, c -> c instanceof JButton && "Pass".equals(((JButton) c).getText()))).doClick();
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			dialog.setInstruction("Check again");
			((JTextArea) find(dialog, c -> c instanceof JTextArea)).setText("closed");
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			dialog.dispose();
		});
		// Exactly these two entries, in this order, are expected.
		assertEquals(Arrays.asList("pass", "fail closed"), responses);
	}

	/**
	 * In another thread, answers each dialog in turn: a result text, then a click on that button.
	 * The frame, if any, is shown before the first answer.
	 */
	private void answer(JFrame frame, String... answers) {
		new Thread(() -> {
			try {
				Robot robot = new Robot();
				// i steps by 2 because answers holds text and button pairs. An odd count would
				// make answers[i + 1] throw.
				for (int i = 0; i < answers.length; i += 2) {
					JButton button;
					// Polls every 100 ms until a showing dialog has an enabled button with that
					// label, which also waits for the next step's dialog.
					while ((button = button(answers[i + 1])) == null) {
						Thread.sleep(100);
					}
					JTextArea result = (JTextArea) find(button.getTopLevelAncestor(), c -> c instanceof JTextArea);
					String text = answers[i];
					// The text area and frame are changed on the event thread, as Swing requires.
					SwingUtilities.invokeAndWait(() -> {
						result.setText(text);
						if (frame != null) {
							frame.setVisible(true);
						}
					});
					// waitForIdle and 300 ms let the text and frame appear before the Robot
					// presses the centre of the button.
					robot.waitForIdle();
					robot.delay(300);
					Point point = button.getLocationOnScreen();
					robot.mouseMove(point.x + button.getWidth() / 2, point.y + button.getHeight() / 2);
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					// Waits until the button is gone, so the next pair cannot match the same
					// dialog while it is still open.
					while (button.isShowing()) {
						Thread.sleep(50);
					}
				}
			} catch (Exception e) {
				// The rethrow ends only this thread, so the test sees it as a failed assertion or
				// a timeout.
				throw new RuntimeException(e);
			}
		}).start();
	}

	/**
	 * The enabled button of that label in a showing ManualTestDialog, or null.
	 */
	private static JButton button(String label) {
		// Only the first showing ManualTestDialog is searched, and null comes back if it lacks the
		// enabled button.
		for (Window window : Window.getWindows()) {
			if (window instanceof ManualTestDialog && window.isShowing()) {
				return (JButton) find(window, c -> c instanceof JButton && label.equals(((JButton) c).getText()) && c.isEnabled());
			}
		}
		return null;
	}

	/**
	 * Depth-first search in component order that returns the first match, or null when nothing
	 * matches.
	 */
	private static Component find(Container container, Predicate<Component> test) {
		for (Component c : container.getComponents()) {
			Component found = test.test(c) ? c : c instanceof Container ? find((Container) c, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
