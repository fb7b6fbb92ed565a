/*
 * Runs VeldaVik as a user would, with paths relative to the working directory. The tests check the
 * log, history, step and report files it writes, a script run with no name, and the exit code of a
 * failing run in a separate JVM.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The command-line start, run as a user runs it.
 */
public class VeldaVikTest {

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void runsExampleWithReports() throws Exception {
		// Deleting first means the check at 114 can only pass if this run wrote the summary.
		new File("reports/test_summary.htm").delete();
		new VeldaVik(new String[] {"scripts/Example.txt", "-r"});

		assertTrue(read("logs/execution_log.txt").contains("Called with Hello from VeldaVik"));
		assertTrue(read("logs/test_log.txt").contains("Script \"scripts/Example.txt\" completed"));
		assertTrue(read("logs/test_history.csv").contains("\"scripts/Example.txt\""));
		assertTrue(read("logs/test_steps.csv").contains("\"Example step\""));
		assertTrue(read("reports/test_summary.htm").contains("<a href=\"Example.txt.htm\">Example.txt</a>"));
		assertTrue(read("reports/test_step_duration.htm").contains("<td>Example step</td>"));
		// Only checks that at least one report per run with the Example.txt_ prefix exists.
		File[] runReports = new File("reports").listFiles((folder, name) -> name.startsWith("Example.txt_"));
		assertTrue(runReports.length > 0);
	}

	@Test
	public void logsAScriptWithoutAName() throws Exception {
		// A null first argument, with the script text given directly, must still be logged without
		// a name.
		assertTrue(new ScriptRunner(new ScriptLogger()).runScript(null, "Log unnamed", "."));
		assertTrue(read("logs/test_log.txt").contains("Script completed"));
	}

	@Test
	public void failingScriptWithoutLogsExitsOne() throws Exception {
		File folder = Files.createTempDirectory("veldavik").toFile();
		// The script path is made absolute because the child JVM runs in the empty temporary
		// folder.
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "veldavik.VeldaVik",
				new File("scripts/ExampleFailing.txt").getAbsolutePath(), "-l").directory(folder).redirectErrorStream(true).start();
		// The output is read before waitFor so the child cannot block on a full pipe; stderr is
		// merged into it.
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");

		assertEquals(1, process.waitFor());
		assertTrue(output.contains("Script failed"));
		assertFalse(new File(folder, "logs").exists());
	}
}
