/*
 * Holds the two strings as given; nothing here parses or checks them.
 */
package veldavik;

/**
 * A date (yyyy-MM-dd) and a time (HH:mm:ss), kept as the strings they were logged as.
 */
public class DateAndTime {
	private String date;
	private String time;

	public DateAndTime(String date, String time) {
		this.date = date;
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}
}
