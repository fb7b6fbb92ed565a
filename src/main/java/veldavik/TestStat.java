/*
 * Holds one script run's path, filename, date, time and pass and fail counts, all set once by the
 * constructor; only the date, time and counts can be read back.
 */
package veldavik;

/**
 * One run of a script, as one row of the test history.
 */
public class TestStat {
	private String scriptPath;
	private String scriptFilename;
	/**
	 * Date and time are plain strings, stored as given.
	 */
	private String date;
	private String time;
	private int noPassed;
	private int noFailed;

	public TestStat(String scriptPath, String scriptFilename, String date, String time, int noPassed, int noFailed) {
		this.scriptPath = scriptPath;
		this.scriptFilename = scriptFilename;
		this.date = date;
		this.time = time;
		this.noPassed = noPassed;
		this.noFailed = noFailed;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public int getNoPassed() {
		return noPassed;
	}

	public int getNoFailed() {
		return noFailed;
	}
}
