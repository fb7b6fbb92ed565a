/*
 * Checks that CSVReader takes its keys from the file's first line and returns each later line as a
 * Properties row. It covers tab and comma separators, quoted fields with doubled quotes, CRLF
 * endings and rows shorter than the header. Each test writes its text to a temporary UTF-8 file
 * through reader, then pulls rows with next and hasNext.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class CSVReaderTest {

	/**
	 * The file is removed when the JVM exits, so every call leaves nothing behind.
	 */
	private static CSVReader reader(String text) throws Exception {
		File file = File.createTempFile("veldavik", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return new CSVReader(file.getPath());
	}

	@Test
	public void readsQuotedTabSeparatedHistory() throws Exception {
		CSVReader csvReader = reader("Script\tDate\tPassed\r\n\"my scripts/a b.txt\"\t2026-12-15\t7\r\n\r\n");
		Properties row = csvReader.next();
		assertEquals("my scripts/a b.txt", row.getProperty("Script"));
		assertEquals("7", row.getProperty("Passed"));
		// The trailing empty CRLF line is not a row, so one next uses up the reader.
		assertFalse(csvReader.hasNext());
	}

	@Test
	public void readsCommaSeparatedRowsWithQuotesAndMissingColumns() throws Exception {
		CSVReader csvReader = reader("title,script,image\n\"Say \"\"hi\"\", then go\",scripts/a.txt\n");
		Properties row = csvReader.next();
		assertEquals("Say \"hi\", then go", row.getProperty("title"));
		assertEquals("scripts/a.txt", row.getProperty("script"));
		// The row has only two fields, so the third header key has no property at all rather than
		// an empty one.
		assertNull(row.getProperty("image"));
	}
}
