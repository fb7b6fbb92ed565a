/*
 * Types into a real Swing text field and reads a label off the screen, so it needs a display and a
 * java.awt.Robot. Before each test a window with the field and a "Total 4096" label is shown, and
 * the field is clicked to take focus. Every script starts with WriteDelay 10 and ends with Wait
 * 300, which gives queued key events time to land before the field is read. Assertions check the
 * field's text or the RecordingLogger lines.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Typing, the clipboard and reading text, on a window of this test.
 */
public class KeyboardAndReadTest {
	private JFrame frame;
	/**
	 * Created with the test instance, so the set-up lambda and the assertions share one field.
	 */
	private JTextField field = new JTextField(30);
	private RecordingLogger logger = new RecordingLogger();
	private ScriptRunner scriptRunner = new ScriptRunner(logger);

	@Before
	public void showWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Keyboard");
			frame.setLayout(new FlowLayout());
			// 25 pixels is Font "DejaVu Sans" 18 at 100 dpi
			field.setFont(new Font("DejaVu Sans", Font.PLAIN, 25));
			JLabel label = new JLabel("Total 4096");
			label.setFont(new Font("DejaVu Sans", Font.PLAIN, 25));
			// The label is opaque on white, so its text is read against a plain background instead
			// of the frame's colour.
			label.setOpaque(true);
			label.setBackground(Color.WHITE);
			frame.add(field);
			frame.add(label);
			frame.setBounds(50, 50, 600, 200);
			frame.setVisible(true);
		});
		// The sleep lets the window appear before getLocationOnScreen and the click. The later 300
		// ms sleep lets focus settle.
		Thread.sleep(500);
		Robot robot = new Robot();
		Point point = field.getLocationOnScreen();
		// A click 20,10 inside the field gives it keyboard focus for Type, Write and Paste.
		robot.mouseMove(point.x + 20, point.y + 10);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(300);
	}

	@After
	public void closeWindow() {
		frame.dispose();
	}

	private boolean run(String... lines) {
		return scriptRunner.runScript("keyboard.txt", "WriteDelay 10\n" + String.join("\n", lines) + "\nWait 300", ".");
	}

	@Test
	public void typesTextCapitalsSymbolsAndSpecialKeys() {
		// In Type, bracketed names are keys: BACKSPACE removes the x, and between SHIFT_PRESS and
		// SHIFT_RELEASE "ok" comes out as "OK". Write then appends its quoted text, leading space
		// included.
		assertTrue(run("Type Hello World 1.5 (50%)?x[BACKSPACE][SHIFT_PRESS]ok[SHIFT_RELEASE]",
				"Write \" a@b.c! #1\""));
		assertEquals("Hello World 1.5 (50%)?OK a@b.c! #1", field.getText());
	}

	@Test
	public void typesAndWritesEveryPrintableCharacter() {
		// "a b" plus every character from '!' to '~', so Type covers the space and all printable
		// ASCII symbols.
		StringBuilder printable = new StringBuilder("a b");
		for (char c = '!'; c <= '~'; c++) {
			printable.append(c);
		}
		// With no delay, a pasted character must be fetched before the next one replaces it
		assertTrue(run("Type " + printable, "WriteDelay 0", "Write +>!@#$%^&*()_"));
		assertEquals(printable + "+>!@#$%^&*()_", field.getText());
	}

	@Test
	public void pastesAndReadsTheClipboard() {
		assertTrue(run("Paste \"pasted text\"", "Copy copied text", "GetClip Clip", "Log Clip is {Clip}"));
		assertEquals("pasted text", field.getText());
		assertTrue(logger.calls.contains("log 5 Clip is copied text"));
	}

	@Test
	public void readsTextIntoAParameter() {
		assertTrue(run("Font \"DejaVu Sans\" 18", "Timeout 2", "Read Total 70 -5 100 40", "Log Sum {Read}"));
		assertTrue(logger.calls.contains("log 4 Read: 4096"));
		assertTrue(logger.calls.contains("log 5 Sum 4096"));

		assertFalse(run("Font \"DejaVu Sans\" 18", "Read Total 0 60 100 40 Blank"));
		assertTrue(logger.calls.contains("error 3 No text read"));
	}

	@Test
	public void charactersNeedOneImagePerCharacter() {
		assertFalse(run("Characters 01 images/zero.png"));
		assertTrue(logger.calls.contains("error 2 2 characters need as many images, not 1"));
	}
}
