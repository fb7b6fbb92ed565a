/*
 * JUnit tests that run small scripts through ScriptRunner and check the calls a recording listener
 * saw, strings such as "log 2 Anna in Oslo" with the script line number after the kind. They cover
 * Repeat, If, IfNot and While blocks, unmatched block lines, CallClass, Run and Start in a working
 * directory, and StartFile and StartWeb in a separate JVM.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/**
 * Blocks, classes and programs.
 */
public class BlocksAndProgramsTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh logger and runner.
	 */
	private RecordingLogger logger = new RecordingLogger();
	private ScriptRunner scriptRunner = new ScriptRunner(logger);
	/**
	 * Static so that Greeter.main, a static method, can hand its arguments back to the test.
	 */
	private static String[] greeted;

	/**
	 * A class for CallClass.
	 */
	public static class Greeter {
		public static void main(String[] args) {
			greeted = args;
		}
	}

	/**
	 * Joins the lines with newlines into one script named blocks.txt and returns the runner's
	 * overall result.
	 */
	private boolean run(String... lines) {
		return scriptRunner.runScript("blocks.txt", String.join("\n", lines), ".");
	}

	/**
	 * Counts exact matches, so each pass of a loop that records the same call adds one.
	 */
	private long count(String call) {
		return logger.calls.stream().filter(call::equals).count();
	}

	@Test
	public void repeatsOverDataRowsAndCounts() throws Exception {
		File data = File.createTempFile("people", ".csv");
		data.deleteOnExit();
		Files.write(data.toPath(), "name,city\nAnna,Oslo\nBo,Lund\nCai,Oslo\n".getBytes("UTF-8"));
		assertTrue(run("Repeat " + data.getPath(), "Log {name} in {city}", "EndRepeat",
				"Repeat " + data.getPath() + " city=Oslo", "Log Oslo: {name}", "EndRepeat",
				"Repeat 2", "Repeat 3", "Log inner", "EndRepeat", "EndRepeat"));
		assertTrue(logger.calls.containsAll(Arrays.asList("log 2 Anna in Oslo", "log 2 Bo in Lund", "log 2 Cai in Oslo",
				"log 5 Oslo: Anna", "log 5 Oslo: Cai")));
		assertEquals(0, count("log 5 Oslo: Bo"));
		assertEquals(6, count("log 9 inner"));
	}

	@Test
	public void ifAndWhileFollowAWindow() throws Exception {
		JLabel label = new JLabel("Busy");
		JFrame frame = new JFrame("Blocks");
		SwingUtilities.invokeAndWait(() -> {
			// 25 pixels is Font "DejaVu Sans" 18 at 100 dpi
			label.setFont(new Font("DejaVu Sans", Font.PLAIN, 25));
			frame.setLayout(new FlowLayout());
			frame.add(label);
			frame.setBounds(100, 100, 300, 120);
			frame.setVisible(true);
			// After 2500 ms the label turns to Done, which ends the While loop in the script.
			Timer timer = new Timer(2500, event -> label.setText("Done"));
			timer.setRepeats(false);
			timer.start();
		});
		Thread.sleep(500);
		try {
			assertTrue(run("Font \"DejaVu Sans\" 18", "If Busy", "Log if ran", "EndIf", "IfNot Busy", "Log ifnot ran", "EndIf",
					"While Busy", "Wait 500", "EndWhile", "Verify Done"));
			assertEquals(1, count("log 3 if ran"));
			assertEquals(0, count("log 6 ifnot ran"));
			assertTrue(count("passed 9 Wait 500") >= 2);
		} finally {
			// Disposed in finally so a failed assertion does not leave the window on screen.
			frame.dispose();
		}
	}

	@Test
	public void unmatchedBlockLinesFail() {
		assertFalse(run("EndIf"));
		assertTrue(logger.calls.contains("error 1 EndIf without If"));
		assertFalse(run("Repeat 2", "If x", "EndRepeat"));
		assertTrue(logger.calls.contains("error 1 Repeat without EndRepeat"));
		assertFalse(run("While x", "EndWhile", "EndWhile"));
		assertTrue(logger.calls.contains("error 3 EndWhile without While"));
	}

	@Test
	public void callClassRunsMainAndBecomesACommand() {
		// A nested class is named with $; after it runs, its simple name is registered as a
		// command, which the next run calls in lower case.
		assertTrue(run("CallClass veldavik.BlocksAndProgramsTest$Greeter a b"));
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(greeted));
		assertTrue(ScriptRunner.getCustomClasses().contains("Greeter"));
		assertTrue(run("greeter c"));
		assertEquals(Arrays.asList("c"), Arrays.asList(greeted));
		assertFalse(run("CallClass veldavik.NoSuchClass"));
	}

	@Test
	public void runsProgramsInTheWorkingDirectory() throws Exception {
		File folder = Files.createTempDirectory("veldavik").toFile();
		// Wait 500 gives the program launched by Start time to create its file before the check.
		assertTrue(run("WorkingDirectory " + folder.getPath(), "Run touch made.txt", "Start touch started.txt", "Wait 500"));
		assertEquals(folder.getAbsolutePath(), ScriptRunner.getCurrentDir());
		assertTrue(new File(folder, "made.txt").exists() && new File(folder, "started.txt").exists());
		// false exits with code 1, which fails the script and is logged as an error against its
		// first line.
		assertFalse(run("Run false"));
		assertTrue(logger.calls.contains("error 1 Exit code 1"));
	}

	@Test
	public void startFileAndStartWebHandOnToTheOpener() throws Exception {
		File folder = Files.createTempDirectory("veldavik").toFile();
		File browser = new File(folder, "browser.sh");
		// Shell script that appends its first argument to opened.txt; it is set as BROWSER for the
		// child process below.
		Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" >> " + folder + "/opened.txt\n").getBytes("UTF-8"));
		browser.setExecutable(true);
		File data = new File(folder, "data.vvk");
		Files.write(data.toPath(), new byte[] {0, 1, 2});
		File script = new File(folder, "open.txt");
		Files.write(script.toPath(), ("StartFile " + data + "\nStartWeb http://localhost:1/page\nWait 2000\n").getBytes("UTF-8"));
		// Runs VeldaVik's main in a separate JVM with the same class path, inside the temp folder;
		// both StartFile and StartWeb are expected to reach BROWSER, and Wait 2000 lets it write
		// before the run exits.
		ProcessBuilder processBuilder = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "veldavik.VeldaVik",
				script.getPath(), "-l").directory(folder);
		processBuilder.environment().put("BROWSER", browser.getPath());
		assertEquals(0, processBuilder.start().waitFor());
		String opened = new String(Files.readAllBytes(new File(folder, "opened.txt").toPath()), "UTF-8");
		assertTrue(opened.contains(data.getPath()) && opened.contains("http://localhost:1/page"));
	}
}
