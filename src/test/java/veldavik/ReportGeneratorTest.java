/*
 * Writes scripts, a CSV and an image into a temporary folder, runs ReportGenerator on them, and
 * reads back the HTML it writes under the working directory's reports folder. It covers the steps
 * report of a script with Click, Call and Repeat, links between scripts that call each other, the
 * history report of one script, and resetting the history and steps CSVs into backups. The
 * filename setters must be called before the report or reset that uses those files.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * ReportGenerator's history, steps, backup and reset calls on the shipped templates.
 */
public class ReportGeneratorTest {

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static File write(File folder, String name, String text) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void writesHistoryStepsBackupAndReset() throws Exception {
		File folder = Files.createTempDirectory("reports").toFile();
		ReportGenerator reportGenerator = new ReportGenerator();
		// A blank 50 by 50 PNG for the Click line to name, which the steps report copies under
		// reports/images.
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "button.png"));
		write(folder, "StepsCalled.txt", "Log called\n");
		write(folder, "rows.csv", "name\nworld\n");
		// {ScriptFolder} becomes the temporary folder, as the link text checked below shows, so
		// Click, Call and Repeat reach the files written above. The tab-indented Log sits inside
		// the Repeat block.
		File script = write(folder, "StepsCheck.txt", "// steps\nClick {ScriptFolder}/button.png 10 10\n"
				+ "Call {ScriptFolder}/StepsCalled.txt\nRepeat {ScriptFolder}/rows.csv\n\tLog {name}\nEndRepeat\n");
		reportGenerator.createTestStepsReport(script.getPath(), new Properties());
		String steps = read(new File("reports/StepsCheck.txt_steps.htm"));
		// Pulls the path after "reports/" from the last img src ending in button.png. Without a
		// match, replaceAll returns the whole page and the exists check fails.
		String image = steps.replaceAll("(?s).*<img src=\"reports/(images/[^\"]*button.png)\".*", "$1");
		assertTrue(new File("reports/" + image).exists());
		assertTrue(steps.contains("<b>Call</b> <a href=\"reports/StepsCalled.txt_steps.htm\">" + folder + "/StepsCalled.txt</a>"));
		assertTrue(new File("reports/StepsCalled.txt_steps.htm").exists());
		// The Repeat CSV is copied into reports unchanged.
		assertEquals("name\nworld\n", read(new File("reports/rows.csv")));
		// Scripts that call each other link each other's reports
		File ping = new File(folder, "Ping.txt");
		write(folder, "Pong.txt", "Call " + ping + "\n");
		write(folder, "Ping.txt", "Call " + folder + "/Pong.txt\n");
		reportGenerator.createTestStepsReport(ping.getPath(), new Properties());
		assertTrue(read(new File("reports/Pong.txt_steps.htm")).contains("<a href=\"Ping.txt_steps.htm\">" + ping + "</a>"));

		// The history rows are tab-separated with a quoted script path. The report is then asked
		// for "historycheck.txt", which differs in case from the file name in the CSV.
		File history = write(folder, "history.csv", "Script\tDate\tTime\tPassed\tFailed\n"
				+ "\"scripts/HistoryCheck.txt\"\t2026-12-15\t12:30:05\t3\t1\n");
		reportGenerator.setTestHistoryFilename(history.getPath());
		reportGenerator.setTestHistoryBackupFilename(folder + "/history_backup.csv");
		reportGenerator.createTestHistoryReport("historycheck.txt");
		String report = read(new File("reports/HistoryCheck.txt.htm"));
		assertTrue(report.contains("<title>Test history: HistoryCheck.txt</title>"));
		// The run with 1 failed step is shown red and links to a per-run page named from the
		// script, date and time, with the time's colons turned into dashes.
		assertTrue(report.contains("<td class=\"red\"><a href=\"HistoryCheck.txt_2026-12-15_12-30-05.htm\">"));

		// Reset copies the history into its backup and empties the file. The steps file is reset
		// the same way once both of its filenames are set.
		assertTrue(reportGenerator.resetTestHistory());
		assertEquals(0, history.length());
		assertTrue(read(new File(folder, "history_backup.csv")).contains("HistoryCheck.txt"));
		reportGenerator.setTestStepsFilename(folder + "/steps.csv");
		reportGenerator.setTestStepsBackupFilename(folder + "/steps_backup.csv");
		write(folder, "steps.csv", "Script\tStep\tDate\tTime\tDuration\n\"a.txt\"\t\"Login\"\t2026-12-15\t12:30:05\t510\n");
		assertTrue(reportGenerator.resetTestSteps());
		assertTrue(read(new File(folder, "steps_backup.csv")).contains("Login"));
		assertEquals(0, new File(folder, "steps.csv").length());
	}
}
