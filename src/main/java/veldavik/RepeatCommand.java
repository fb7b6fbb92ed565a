/*
 * Holds the parameters of a repeat command: either a repeat count or a CSV file path, plus
 * optional select and image path values. Each constructor sets one source and leaves the other at
 * 0 or null.
 */
package veldavik;

public class RepeatCommand extends Command {
	private int times = 0;
	private String csvFilePath = null;
	private String select = null;
	private String imagePath = null;
	
	public RepeatCommand() {
		// Do nothing...
	}
	
	public RepeatCommand(String csvFilePath) {
		this.csvFilePath = csvFilePath;
	}
	
	public RepeatCommand(int times) {
		this.times = times;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public String getCsvFilePath() {
		return csvFilePath;
	}

	public void setCsvFilePath(String csvFilePath) {
		this.csvFilePath = csvFilePath;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
