/*
 * Loads a whole delimited text file at construction and then hands out one row at a time through
 * hasNext and next. The first non-blank line fixes both the column names and the delimiter for
 * every later row, and only next advances the position.
 */
package veldavik;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a CSV file row by row. The first line names the columns, and each later row comes back
 * as Properties under those names. Values are separated by tabs when the header holds a tab
 * (the history files), else by commas; a value may be quoted, and "" in quotes is one quote.
 * Blank lines are skipped.
 */
public class CSVReader {
	private List<String> header;
	private List<String> lines = new ArrayList<String>();
	private char delimiter = ',';
	private int index = 0;

	public CSVReader(String filename) throws IOException {
		for (String line : Files.readAllLines(Paths.get(filename), StandardCharsets.UTF_8)) {
			// Whitespace-only lines are dropped before the header is chosen, so a leading blank
			// line never becomes the header.
			if (line.trim().length() == 0) {
				continue;
			}
			if (header == null) {
				if (line.indexOf('\t') >= 0) {
					delimiter = '\t';
				}
				header = split(line);
			} else {
				lines.add(line);
			}
		}
	}

	public boolean hasNext() {
		return index < lines.size();
	}

	/**
	 * A row with fewer values than columns leaves the missing columns unset.
	 */
	public Properties next() {
		Properties properties = new Properties();
		List<String> values = split(lines.get(index++));
		// Values beyond the last column are ignored.
		for (int i = 0; i < header.size() && i < values.size(); i++) {
			properties.setProperty(header.get(i), values.get(i));
		}
		return properties;
	}

	private List<String> split(String line) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				// Inside quotes, a doubled quote becomes one literal quote and its partner is
				// skipped; any other quote toggles quoting, so a delimiter between quotes stays in
				// the value.
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == delimiter && !quoted) {
				// Trimming happens after the quotes are removed, so spaces at the ends of a quoted
				// value are lost too.
				values.add(value.toString().trim());
				value = new StringBuilder();
			} else {
				value.append(c);
			}
		}
		// The last value has no delimiter after it, so it is added after the loop; a line of only
		// a delimiter gives two empty values.
		values.add(value.toString().trim());
		return values;
	}
}
