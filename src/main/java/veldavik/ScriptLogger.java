package veldavik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Stack;

import javax.imageio.ImageIO;

/**
 * Script logger.
 */
public class ScriptLogger implements ScriptRunnerInterface {
	
	/**
	 * The is...Command helpers match these names case-insensitively. getCommands returns this
	 * array itself.
	 */
	private static final String commands[] = {"AnimateCursor", "AutoAdjustConfirmationLevel", "Begin", "Call", "CallClass", "CallRandom", "CallRemote", "Capture",
				"Catch", "Characters", "ClearLog", "Click", "ConfirmationLevel", "Copy", "Doctor", "Display", "DisplayImageAnalysis", "DoubleCheck",
				"DoubleClick", "DragStart", "DragDrop", "End", "EndIf", "EndRepeat", "EndWhile", "GetClip", "Font", "If", "IfNot", 
				"IndexPosition", "LeftRightClick", "Log", "ManualTest", "ManualRecovery", "MiddleClick", "Mode", "MaxConfirmationLevelPercent",
				"MinConfirmationLevelPercent", "MinimumContrast", "MouseMove", "MouseMoveRelative", "MouseLeftClick",
				"MouseMiddleClick", "MouseRightClick", "MouseDoubleClick", "MouseLeftPress", "MouseMiddlePress", "MouseRightPress",
				"MouseLeftRelease", "MouseMiddleRelease", "MouseRightRelease", "MouseScroll", "Paste", "Read", "ReadCharacters",
				"ReadSensitivity", "Region", "RelativePosition", "Repeat", "RightClick", "Run", "Search", "Search2D", "Sensitivity", "Set",
				"StableScreenDelay", "StableScreenTimeout", "Start", "StartFile", "StartWeb", "StepDelay", "StopIfFailed", "Timeout", "Type", "TripleClick", "UniquePosition",
				"Verify", "VerifyNot", "Wait", "WaitNot", "WaitMouseMove", "WaitMouseMoveRandom", "WaitStableScreen", "WaitVerify", "While", "WhileNot",
				"WorkingDirectory", "Write", "WriteDelay", "WriteRandom"};
	
	private static final String moveCommands[] = {"Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove",
				"RightClick", "TripleClick", "WaitMouseMove"};

	/**
	 * These decide the mark colour and whether a bare image parameter gets a centre mark.
	 */
	private static final String waitAndVerifyCommands[] = {"Verify", "VerifyNot", "Wait", "WaitNot", "WaitVerify", "If", "IfNot", "While", "WhileNot"};
	
	private static final String selectionCommands[] = {"Capture", "Read", "Region"};
	
	private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat simpleReportDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	private static String executionLogFilename = "logs/execution_log.txt";
	private static String testLogFilename = "logs/test_log.txt";
	private static String testHistoryFilename = "logs/test_history.csv";
	private static String testStepsFilename = "logs/test_steps.csv";
	
	private int noPassed = 0;
	private int noFailed = 0;
	
	private Hashtable<String, Integer> scriptStartPassedValue = new Hashtable<String, Integer>();
	
	private Hashtable<String, Integer> scriptStartFailedValue = new Hashtable<String, Integer>();
	
	private Date logHistoryDate = new Date();
	
	private List<CommandStatus> commandStatusList; 
	
	private String reportFilename = null;
	
	private String reportImagesFolder = "reports/images";
	private String reportImagesOriginalFolder = "reports/images/original";
	private String logsFolder = "logs";
	private String imageUrl = "images";
	
	/**
	 * Maps lowercased called-script filenames to the date and time each was called.
	 */
	private CallDateAndTimeLog callDateAndTime; // Used to detect which version of a called script that was executed
	
	private boolean testRunReport = true;
	
	private Stack<CommandStatus> stepCommandStack = new Stack<>();
	
	/**
	 * Alpha below 255 keeps what lies under a mark visible. Red marks points, green marks wait and
	 * verify areas, and blue marks selections.
	 */
	private static Color moveRectangleColor = new Color(255, 0, 0, 160);
	private static Color verifyRectangleColor = new Color(0, 255, 0, 200);
	private static Color selectionRectangleColor = new Color(0, 0, 255, 160);
	
	private List<String> runningScripts = new ArrayList<String>();
	
	private Hashtable<String, Integer> lastExecutedLine = new Hashtable<String, Integer>();
	
	private static String rootFolder = null;
	
	/**
	 * Script logger.
	 */
	public ScriptLogger() {
		// Must run first, because commandStatusList and callDateAndTime have no initializer and
		// are created here.
		clearExecutionLog();
		createFolder(reportImagesFolder);
		createFolder(reportImagesOriginalFolder);
		createFolder(logsFolder);
	}
	
	/**
	 * Creates directory in current path.
	 * @param folderPath
	 */
	private void createFolder(String folderPath) {
		try {
			File folderFile = new File(folderPath);
			if ( !folderFile.exists() ) {
				// Parent folders are created too. Failures are ignored, and later writes into the
				// folder then fail without notice.
				folderFile.mkdirs();
			}
		} catch ( Exception e ) {}
	}
	
    /**
     * Adds status for executed step.
     * @param scriptFilename Script source identifier
     * @param message Message (script line)
     * @param lineNo Line no
     * @param passed Passed (true) or failed (false) status
     * @param capture Image capture
     */
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo,
			boolean passed, BufferedImage capture) {
		
		if ( passed ) {
			noPassed++;
		} else {
			noFailed++;
		}
		
		List<String> commandLine = splitString(message, ' ', '"', '"', false, false, true);
		
		String captureFilename = null;
		
		// The step count keeps apart the names of captures made in the same second.
		if ( capture != null ) {
			String captureDateTimeString = simpleReportDateTime.format(new Date());
			captureFilename = "screenshot_" + captureDateTimeString + "_" + (noPassed + noFailed) + ".png";
			savePngImage(capture, reportImagesFolder + "/" + captureFilename);
		}
		
		if ( isCall(message) ) {
			Date date = new Date();
			String currentDateString = simpleDate.format(date);
			String currentTimeString = simpleTime.format(date);
			// Each .txt argument is stored with the current date and time under its lowercased
			// filename; getTestStat uses this later to pick the matching history row.
			for ( String param : commandLine ) {
				String trimmedParam = param.trim().toLowerCase();
				if ( trimmedParam.endsWith(".txt") ) {
					String filename = getFilename(trimmedParam);
					callDateAndTime.put(filename, new DateAndTime(currentDateString, currentTimeString));
				}
			}
		}
		
		commandStatusList.add(new CommandStatus(scriptFilename, message, passed, lineNo, captureFilename));
	}
	
	/**
	 * Recovers number of failed tests to state when execution was started.
	 * @param scriptFilename
	 */
	public void recover(String scriptFilename) {
		// Only noFailed is restored; noPassed keeps its count. Without a prior scriptStarted for
		// this name, nothing changes.
		if ( scriptFilename != null && scriptStartFailedValue.get(scriptFilename) != null ) {
			noFailed = scriptStartFailedValue.get(scriptFilename);
		}
	}

	/**
	 * Logs message to execution log file.
	 * @param scriptFilename
	 * @param message Message (script line)
	 * @param lineNo Line no
	 */
	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		if ( scriptFilename != null ) {
			lastExecutedLine.put(scriptFilename, lineNo);
		}
		executionLog(message);
	}
	
	/**
	 * Adds error message to execution log file.
	 * @param scriptFilename
	 * @param message Message (script line)
	 * @param lineNo
	 */
	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		// A lineNo of -1 means no line, so the suffix is left out.
		if ( lineNo == -1 ) {
			executionLog(message);
		} else {
			executionLog(message + " in line: " + lineNo);
		}
	}
	
	/**
	 * Adds script started to test log.
	 * @param scriptFilename
	 */
	public void scriptStarted(String scriptFilename) {
		if ( scriptFilename != null && !"".equals(scriptFilename) ) {
			testLog("Script \"" + scriptFilename + "\" started");
		} else {
			testLog("Script started");
		}
		// Snapshots of the shared counters, used for per-run differences in logHistory and by
		// recover. Without a name there is nothing to keep them under.
		if ( scriptFilename != null ) {
			scriptStartPassedValue.put(scriptFilename, noPassed);
			scriptStartFailedValue.put(scriptFilename, noFailed);
		}
		
		// Clear old data for scriptFilename
		List<CommandStatus> newCommandStatusList = new ArrayList<>();
		// Earlier statuses with the same name are dropped so the report shows only this run. The
		// match is case-sensitive, unlike removeRunningScript.
		for ( int i = 0; i < commandStatusList.size(); i++ ) {
			CommandStatus commandStatus = commandStatusList.get(i);
			String statusScriptFilename = commandStatus.getScriptFilename();
			if ( !Objects.equals(statusScriptFilename, scriptFilename) ) {
				newCommandStatusList.add(commandStatus);
			}
		}
		this.commandStatusList = newCommandStatusList;
		
		// A script started twice is listed twice, and each finish removes one entry.
		if ( scriptFilename != null ) {
			runningScripts.add(scriptFilename);
		}
	}
	
	/**
	 * Adds script failed to test log.
	 * @param scriptFilename
	 */
	public void scriptFailed(String scriptFilename) {
		if ( scriptFilename != null && !"".equals(scriptFilename) ) {
			testLog("Script \"" + scriptFilename + "\" failed");
		} else {
			testLog("Script failed");
		}
		removeRunningScript(scriptFilename);
		// Same order as in scriptCompleted: history before report.
		logHistory(scriptFilename, noPassed, noFailed);
		if ( testRunReport ) {
			createTestRunReport(scriptFilename);
		}
	}

	/**
	 * Adds script completed to test log.
	 * @param scriptFilename Script filename
	 */
	public void scriptCompleted(String scriptFilename) {
		if ( scriptFilename != null && !"".equals(scriptFilename) ) {
			testLog("Script \"" + scriptFilename + "\" completed");
		} else {
			testLog("Script completed");
		}
		removeRunningScript(scriptFilename);
		// History is written first because it sets logHistoryDate, which names the report, and
		// adds the row that the report reads back through loadTestHistory.
		logHistory(scriptFilename, noPassed, noFailed);
		if ( testRunReport ) {
			createTestRunReport(scriptFilename);
		}
	}
	
	/**
	 * Adds script stopped to test log.
	 * @param scriptFilename Script filename
	 */
	public void scriptStopped(String scriptFilename) {
		if ( scriptFilename != null && !"".equals(scriptFilename) ) {
			testLog("Script \"" + scriptFilename + "\" stopped");
		} else {
			testLog("Script stopped");
		}
		removeRunningScript(scriptFilename);
		// Same order as in scriptCompleted: history before report.
		logHistory(scriptFilename, noPassed, noFailed);
		if ( testRunReport ) {
			createTestRunReport(scriptFilename);
		}
	}
	
	/**
	 * Writes text to execution log file (append).
	 * @param message
	 */
	private void executionLog(String message) {
		log(executionLogFilename, message);
	}
	
	/**
	 * Clears execution log.
	 */
	public void clearExecutionLog() {
		// The counters, start snapshots and lastExecutedLine survive a clear.
		this.commandStatusList = new ArrayList<CommandStatus>();
		stepCommandStack = new Stack<CommandStatus>();
		this.callDateAndTime = new CallDateAndTimeLog();
		this.runningScripts = new ArrayList<String>();
	}
	
	/**
	 * Adds message to test log.
	 * @param message
	 */
	private void testLog(String message) {
		// Test log messages are also copied to the execution log.
		log(testLogFilename, message);
		executionLog(message);
	}
	
	/**
	 * Adds message to log (append).
	 * @param filename Log filename
	 * @param message Log message
	 */
	private void log(String filename, String message) {
		String currentDateString = simpleDateTime.format(new Date());
		// Two spaces separate the timestamp from the message.
		String logMessage = currentDateString + "  " + message;
		writeLine(filename, logMessage, true);
	}
	
	/**
	 * Saves historical data for script execution.
	 * @param scriptFilename Script filename
	 * @param noPassed Number of passed commands/steps
	 * @param noFailed Number of failed commands/steps
	 */
	private void logHistory(String scriptFilename, int noPassed, int noFailed) {
		// Nothing is written unless scriptStarted recorded snapshots under this exact name.
		if ( scriptFilename != null && !"".equals(scriptFilename.trim()) && 
				scriptStartPassedValue.get(scriptFilename) != null && scriptStartFailedValue.get(scriptFilename) != null ) {
			logHistoryDate = new Date();
			int startNoPassed = scriptStartPassedValue.get(scriptFilename);
			int startNoFailed = scriptStartFailedValue.get(scriptFilename);
			// The counters are shared by all scripts; subtracting the snapshot isolates this run.
			// For example, 12 passed now against 5 at start logs 7.
			int diffNoPassed = noPassed - startNoPassed;
			int diffNoFailed = noFailed - startNoFailed;
			String currentDateString = simpleDate.format(logHistoryDate);
			String currentTimeString = simpleTime.format(logHistoryDate);
			String logMessage = quote(scriptFilename) + "\t" + currentDateString + "\t" + currentTimeString + "\t" + diffNoPassed + "\t" + diffNoFailed;
			File file = new File(testHistoryFilename);
			// The header is written only when the file is missing or empty. Its column names are
			// the keys loadTestHistory reads, and columns are tab-separated despite the .csv name.
			if ( !file.exists() || file.length() == 0 ) {
				String header = "Script\tDate\tTime\tPassed\tFailed";
				writeLine(testHistoryFilename, header, false);
			}
			writeLine(testHistoryFilename, logMessage, true);
		}
	}
	
	/**
	 * Saves historical data for command/step execution.
	 * @param scriptFilename Script filename
	 * @param stepCommand Command that was executed
	 * @param duration Duration of executed command (in ms)
	 */
	private void logStep(String scriptFilename, String stepCommand, long duration) {
		if ( scriptFilename != null && !"".equals(scriptFilename.trim()) ) {
			Date logDate = new Date();
			String currentDateString = simpleDate.format(logDate);
			String currentTimeString = simpleTime.format(logDate);
			String logMessage = quote(scriptFilename) + "\t" + quote(stepCommand) + "\t" 
					+ currentDateString + "\t" + currentTimeString + "\t" + duration;
			File file = new File(testStepsFilename);
			// Same header rule as the history file.
			if ( !file.exists() || file.length() == 0 ) {
				String header = "Script\tStep\tDate\tTime\tDuration";
				writeLine(testStepsFilename, header, false);
			}
			writeLine(testStepsFilename, logMessage, true);
		}
	}
	
	/**
	 * Writes line of text to file (append).
	 * @param filename Filename
	 * @param text Text line
	 * @param append Append (true) or overwrite (false)
	 */
	private void writeLine(String filename, String text, boolean append) {
		// Each line ends with \r\n. Bytes use the platform default charset, and write errors are
		// dropped silently.
		String logMessage = text + "\r\n";
		File file = new File(filename);
		try ( FileOutputStream out = new FileOutputStream(file, append) ) {
			out.write(logMessage.getBytes());
		} catch ( Exception e ) {}
	}
	
	public Date getLogHistoryDate() {
		return logHistoryDate;
	}
	
	/**
	 * Adds state for script execution to test run report file.
	 * @param scriptFilename
	 * @return Success (true) or failure (false)
	 */
	public boolean createTestRunReport(String scriptFilename) {
		return createTestRunReport(scriptFilename, commandStatusList, getLogHistoryDate());
	}
	
	/**
	 * Creates test run report.
	 * @param scriptPath Script path
	 * @param commandStatusList List with status information for executed commands/steps
	 * @param logHistoryDate Date/time for execution step
	 * @return Success (true) or failure (false)
	 */
	private boolean createTestRunReport(String scriptPath, List<CommandStatus> commandStatusList, Date logHistoryDate) {
		// No report for an empty path. The method also returns false when the history file or the
		// template cannot be read.
		if ( scriptPath == null || scriptPath.length() == 0 ) return false;
		final String PASSED_TAG_START = "<td class=\"green\">";
		final String FAILED_TAG_START = "<td class=\"red\">";
		String currentDateTimeString = simpleReportDateTime.format(logHistoryDate);
		String currentDateString = simpleDate.format(logHistoryDate);
		String currentTimeString = simpleTime.format(logHistoryDate);
		Hashtable<String,ScriptStat> testHistory = loadTestHistory();
		if ( testHistory == null ) return false;
		int lineNo = 0;
		StringBuffer table = new StringBuffer();
		CommandStatus commandStatus;
		// Only this script's statuses are rendered, and lineNo counts only those rows.
		for ( int row = 0; row < commandStatusList.size(); row++ ) {
			commandStatus = commandStatusList.get(row);
			if ( commandStatus.getScriptFilename() == null || !commandStatus.getScriptFilename().equals(scriptPath) ) {
				continue;
			}
			lineNo++;
			List<String> commandLine = splitString(commandStatus.getMessage(), ' ', '"', '"', false, false, true);
			String td;
			if ( commandStatus.isPassed() ) {
				td = PASSED_TAG_START;
			} else {
				td = FAILED_TAG_START;
			}
			// Begin and End lines are paired through stepCommandStack, and the timestamps of each
			// pair give the duration written to the steps file. An End with an empty stack is
			// shown but not timed.
			if ( "begin".equalsIgnoreCase(commandLine.get(0)) ) {
				stepCommandStack.push(commandStatus);
			} else if ( "end".equalsIgnoreCase(commandLine.get(0)) && stepCommandStack.size() > 0 ) {
				CommandStatus beginCommandStatus = stepCommandStack.pop();
				String stepCommand = beginCommandStatus.getMessage();
				long beginTimestamp = beginCommandStatus.getTimestamp();
				// A length above 5 means there is text after "Begin". substring(6) skips "Begin"
				// and one space, so "Begin Login" logs the step "Login".
				if ( stepCommand != null && stepCommand.trim().length() > 5 ) {
					long duration = commandStatus.getTimestamp() - beginTimestamp; 
					String stepName = stepCommand.substring(6).trim(); 
					logStep(scriptPath, stepName, duration);
				}
			}
			String line = "";
			for ( String param : commandLine ) {
				if ( line.length() > 0 ) {
					line += " ";
				}
				String trimmedParam = param.trim().toLowerCase();
				if ( isImage(trimmedParam) ) {
					// The left operand is a long, so the timestamp and lineNo are added as numbers
					// before the filename is appended. At 1700000000000 ms on row 3, "a.png"
					// becomes "1700000000003a.png".
					String imageFilename = System.currentTimeMillis() + lineNo + getFilename(trimmedParam);
					line += "<img src=\"" + imageUrl + "/" + imageFilename + "\"/>";
					// The image is loaded using the parameter in its original case; only the names
					// derived from it are lowercased.
					BufferedImage image = loadImage(addRootFolder(param));
					if ( image != null ) {
						// The unmarked original is saved before drawCircle paints into the same
						// image object. The marked version is then saved under the unique name the
						// img tag uses.
						savePngImage(image, reportImagesOriginalFolder + "/" + getFilename(trimmedParam));
						drawCircle(commandLine, image);
						savePngImage(image, reportImagesFolder + "/" + imageFilename);
					}
				} else if ( trimmedParam.endsWith(".txt") ) {
					// A local path, or any path when no remote report is set, links to the called
					// script's own local report.
					if ( (!trimmedParam.startsWith("http://") && !trimmedParam.startsWith("https://")) || ScriptRunner.getRemoteReport() == null ) {
						String scriptFilename = getFilename(trimmedParam);
						ScriptStat scriptStat = testHistory.get(scriptFilename.toLowerCase());
						if ( scriptStat != null ) {
							List<TestStat> testStatHistory = scriptStat.getTestStatHistory();
							if ( testStatHistory != null && testStatHistory.size() > 0 ) {
								TestStat testStat = getTestStat(testStatHistory, scriptFilename, commandStatus.getLineNo());
								// Rebuilds the report name format: a history time of 12:30:05
								// becomes 12-30-05, matching the HH-mm-ss part of
								// simpleReportDateTime.
								String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':', '-');
								String link = scriptStat.getScriptFilename() + "_" + dateTime + ".htm";
								line += "<a href=\"" + link + "\"/>" + param + "</a>";
							} else {
								line += "\"" + param + "\"";
							}
						} else {
							line += "\"" + param + "\"";
						}
					} else {
						String report = ScriptRunner.getRemoteReport();
						int endHost = trimmedParam.indexOf('/', trimmedParam.indexOf("://") + 3);
						if ( endHost >= 0 ) {
							String remoteHost = trimmedParam.substring(0, endHost);
							String url = remoteHost + report;
							line += "<a href=\"" + url + "\"/>" + param + "</a>";
						} else {
							line += "\"" + param + "\"";
						}
					}
				} else {
					// The first word is the command and is shown in bold. Later words that contain
					// spaces lost their quotes during splitting, so they are quoted again.
					if ( line.length() == 0 ) {
						line += "<b>" + param + "</b>";
					} else if ( param.indexOf(' ') >= 0 ) {
						line += "\"" + param + "\"";
					} else {
						line += param;
					}
				}
			}
			table.append("<tr>");
			table.append(td + line + "</td>");
			String status;
			if ( commandStatus.isPassed() ) {
				status = "Passed";
			} else {
				status = "Failed";
			}
			String captureFilename = commandStatus.getCaptureFilename();
			if ( captureFilename != null && captureFilename.trim().length() > 0 ) {
				String link = "<a href=\"" + imageUrl + "/" + captureFilename + "\"/>Screenshot</a>";
				table.append(td + status + "<br>" + link + "</td>");
			} else {
				table.append(td + status + "</td>");
			}
			table.append("</tr>");
		}
		// The page calls toLocalDate and toLocalTime, so the template has to define them.
		String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\"" + currentDateString + "\"));</script>";
		String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\"" + currentTimeString + "\"));</script>";
		String scriptFilename = getFilename(scriptPath);
		// Load template
		String template = loadTextFile("report_templates/test_run_template.htm");
		if ( template == null ) return false;
		String testRunReport = replaceAllStrings(template, "ID_REPORT_FILENAME", scriptFilename);
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TABLE_ROWS", table.toString());
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_DATE", localDate);
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TIME", localTime);
		// One report per script per second; a second report for the same script in the same second
		// overwrites the first.
		reportFilename = "reports/" + scriptFilename + "_" + currentDateTimeString + ".htm";
		saveTextFile(reportFilename, testRunReport);
		return true;
	}
	
	/**
	 * Checks if file contains an image.
	 * @param text Filename
	 * @return Success (true) or failure (false)
	 */
	private static boolean isImage(String text) {
		// Quotes and case are ignored, and only .png, .gif and .jpg count as images.
		String unquotedText = unquote(text.trim().toLowerCase());
		if ( unquotedText.endsWith(".png") || unquotedText.endsWith(".gif") || unquotedText.endsWith(".jpg") ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Load test history from file.
	 * @return Test history stored in a hash table
	 */
	private Hashtable<String,ScriptStat> loadTestHistory() {
		try {
			Hashtable<String,ScriptStat> testHistory = new Hashtable<String,ScriptStat>();
			CSVReader csvReader = new CSVReader(testHistoryFilename);
			while ( csvReader.hasNext() ) {
				Properties properties = csvReader.next();
				String scriptPath = properties.getProperty("Script", "");
				String scriptFilename = getFilename(scriptPath);
				String date = properties.getProperty("Date", "");
				String time = properties.getProperty("Time", "");
				int passed = Integer.parseInt(properties.getProperty("Passed", "0"));
				int failed = Integer.parseInt(properties.getProperty("Failed", "0"));
				TestStat testStat = new TestStat(scriptPath, scriptFilename, date, time, passed, failed);
				// History is keyed by the lowercased bare filename, so scripts with the same name
				// in different folders share one entry. Rows keep file order, so the newest is
				// last.
				String scriptFilenameLower = scriptFilename.toLowerCase();
				ScriptStat scriptStat = testHistory.get(scriptFilenameLower);
				// Check if new script
				if ( scriptStat == null ) {
					scriptStat = new ScriptStat(scriptFilename);
					testHistory.put(scriptFilenameLower, scriptStat);
				}
				scriptStat.addTestStat(testStat);
			}
			return testHistory;
		} catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Returns the list of words found from splitting the given string which is
	 * delimited by a certain character. For example, if the delimiter is ' ',
	 * then "Now is the time for all good men" would return a list of eight
	 * strings: "Now", "is", "the", "time", "for", "all" and "good" and "men".
	 *
	 * @param s - the original string
	 * @param delimiter - the character to split on
	 * @param protectDelimiter - delimiter which indicates start of unsplit-able string
	 * @param endProtectDelimiter - delimiter which indicates end of unsplit-able string
	 * @param addEmpty - add empty strings to list (if two splits are next to each other)
	 * @param addProtection - add protection characters to returned list
	 * @return the list of words
	 */
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection) {
		return splitString(s, delimiter,  protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter);
	}

	static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, boolean escapeProtector) {
		return splitString(s, delimiter,  protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter, escapeProtector);
	}
	
	/**
	* Special version where you can use e.g. parantheses too.
	* Returns the list of words found from splitting the given string which is
	* delimited by a certain character. For example, if the delimiter is ' ',
	* then "Now is the time for all good men" would return a list of eight
	* strings: "Now", "is", "the", "time", "for", "all" and "good" and "men".
	*
	* @param s The original string.
	* @param delimiter The character to split on.
	* @param protectDelimiter Deliminator which indicates start of unsplit-able string.
	* @param endProtectDelimiter Deliminator which indicates end of unsplit-able string.
	* @param addEmpty Add empty strings to list (if two splits are next to each other).
	* @param addProtection Add protection characters to returned list.
	* @param subProtectDelimiter Sub protection character
	* @param subEndProtectDelimiter Sub end protection character
	* @return The list of words.
	**/
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, subProtectDelimiter, subEndProtectDelimiter, false);
	}
		
	/**
	 * Main splitter. Outside protection each delimiter ends a word, and runs of delimiters give
	 * empty words only when addEmpty is set. With escapeProtector set, a backslash before the
	 * delimiter or a protect character yields that character and drops the backslash; before any
	 * other character the backslash is kept. With the arguments this class uses, Click "my
	 * image.png" 10 20 gives Click, my image.png, 10 and 20.
	 */
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter, boolean escapeProtector) {
		List<String> parts = new ArrayList<String>();
		StringBuffer buffer = new StringBuffer();
		int isProtected = 0;
		int isSubProtected = 0;
		boolean escapeProtectorActive = false;
		for (int i = 0; i < s.length(); i++) {
			char nextChar = s.charAt(i);
			if ( escapeProtector ) {
				if ( escapeProtectorActive ) {
					if ( nextChar != delimiter && nextChar != protectDelimiter && nextChar != endProtectDelimiter ) {
						buffer.append('\\');
					}
					buffer.append(nextChar);
					escapeProtectorActive = false;
					continue;
				} else if ( nextChar == '\\' ) {
					escapeProtectorActive = true;
					continue;
				}
			}
			if ( isProtected == 0 && isSubProtected == 0 && nextChar == delimiter ) {
				if ( buffer.length() == 0 ) {
					if ( addEmpty ) {
						parts.add(buffer.toString());
						buffer = new StringBuffer();
					}
				} else {
					parts.add(buffer.toString());
					buffer = new StringBuffer();
				}
			} else if ( protectDelimiter == endProtectDelimiter && nextChar == protectDelimiter && isSubProtected == 0 ) {
				if ( isProtected == 0 ) {
					isProtected = 1;
				} else {
					isProtected = 0;
				}
				if ( addProtection ) buffer.append(nextChar);
			} else if ( nextChar == protectDelimiter && isSubProtected == 0 ) {
				isProtected++;
				if ( addProtection ) buffer.append(nextChar);
			} else if ( nextChar == endProtectDelimiter && isSubProtected == 0 ) {
				// An unmatched end protector is ignored instead of driving the count below zero.
				if ( isProtected > 0 ) {
					isProtected--;
				}
				if ( addProtection ) buffer.append(nextChar);
			} else if ( nextChar == subProtectDelimiter ) {
				isSubProtected++;
				buffer.append(nextChar);
			} else if ( nextChar == subEndProtectDelimiter ) {
				if ( isSubProtected > 0 ) {
					isSubProtected--;
				}
				buffer.append(nextChar);
			} else {
				buffer.append(nextChar);
			}
		}
		// The last word has no delimiter after it, so it is added here.
		if ( buffer.length() == 0 ) {
			if ( addEmpty ) parts.add(buffer.toString());	
		} else {
			parts.add(buffer.toString());
		}
		return parts;
	}
    
    /**
     * Parses filename from a path string.
     * @param path Path containing a filename
     * @return The filename taken from the last part of the path string or
     * the whole input string if none was found.
     */
    private static String getFilename(String path) {
        if (path == null)
            return "";
        int i = dirSepIndex(path);
        if (i == -1)
            return path;
        return path.substring(i + 1);
    }
    
    /**
     * Parses index position for the last slash (/, \ or :) in a string.
     */
    private static int dirSepIndex(String path) {
        for(int i = path.length()-1; i >= 0; i--) {
            char ch = path.charAt(i);
            if (ch == '\\' || ch == '/' || ch == ':')
                return i;
        }
        return -1;
    }
    
    /**
     * Saves image as PNG file.
     * @param image
     * @param filepath
     * @return Success (true) or failure (false)
     */
    private boolean savePngImage(BufferedImage image, String filepath) {
    	try {
	    	ImageIO.write(image, "png", new File(filepath));
	    	return true;
		} catch ( Exception e ) {
			System.out.println("Failed to save image: " + e.toString());
			return false;
		}
    }
    
	/**
	 * Loads text from file.
	 * @return Text string
	 */
	private static String loadTextFile(String filePath) {
		File file = new File(filePath);
		if ( file == null ) return null;
		StringBuffer buf = new StringBuffer();
		try {
			// Lines are rejoined with \n, so any line endings come back as \n, plus a trailing
			// one.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"));
			String str;
			while ( (str = in.readLine()) != null ) {
				buf.append(str);
				buf.append('\n');
			}
			in.close();
			return buf.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Replaces a sub string in a string. Replacement is done one single
	 * occurance at a time.
	 * 
	 * @param text          Text
	 * @param from          String to replace
	 * @param to            Replaced string
	 * @return The replaced string
	 */
	private static String replaceAllStrings(String text, String from, String to) {
		String notReplaced = text, replaced;
		// Each pass replaces the first occurrence, with at most 1000 replacements. The test is by
		// reference, which works because replaceString returns its own argument when nothing was
		// found.
		for ( int i = 0; i < 1000; i++ ) {
			replaced = replaceString(notReplaced, from, to);
			if ( replaced == notReplaced) {
				return replaced;
			} else {
				notReplaced = replaced;
			}
		}
		return notReplaced;
	}
	
	/**
	 * Writes to text file. <b>Brute force write, on error exception is "eaten
	 * up" and returned value will be false.</b>
	 * 
	 * @param filename Filename (full path) to save
	 * @param text     Text to save
	 * @return Successful (true), or failure (false)
	 */
	private boolean saveTextFile(String filename, String text) {
		if ( text == null ) return false;
		FileOutputStream out = null;
		// Brute force write, on error exception is "eaten up" and returned
		// value will be false
		try {
			out = new FileOutputStream(filename, false);
			// Flush and sync put the report on disk before true is returned.
			FileDescriptor fd = out.getFD();
			out.write(addCarrigeReturns(text).getBytes("UTF-8"));
			out.flush();
			fd.sync();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Replaces a sub string in a string. Replaces only first occurrence.
	 * 
	 * @param text String
	 * @param from String to replace
	 * @param to String to insert
	 * @return Replaced row
	 */
	private static String replaceString(String text, String from, String to) {
		int fromPos = text.indexOf(from);
		if (fromPos != -1) {
			int len = from.length();
			// The end index is inclusive: replacing "XY" in "aXYb" cuts positions 1 to 2 and gives
			// "a" + to + "b".
			int toPos = fromPos + len - 1;
			return replaceString(text, to, fromPos, toPos);
		} else {
			return text;
		}
	}

	/**
	 * Replaces a sub string in a string.
	 * 
	 * @param text String
	 * @param insert String to insert
	 * @param start Start cut position
	 * @param end End cut position
	 */
	private static String replaceString(String text, String insert, int start, int end) {
		String firstPart = text.substring(0, start);
		String lastPart = "";
		// When the cut reaches the end of text, there is no tail.
		if (text.length() > end + 1) {
			lastPart = text.substring(end + 1);
		}
		return firstPart + insert + lastPart;
	}
	
	/**
	 * Adds carriage return (\r) to a string.
	 * 
	 * @param s Text string
	 * @return Text string with new row(s) including carriage return
	 */
	private static String addCarrigeReturns(String s) {
		StringBuffer buf = new StringBuffer();
		int i;
		// Every \r is dropped and every \n becomes \r\n, so "a\r\nb\nc" yields "a\r\nb\r\nc" with
		// no doubled returns.
		for (i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			switch (c) {
			case '\r':
				break;
			case '\n':
				buf.append("\r\n");
				break;
			default:
				buf.append( (char) c);
			}
		}
		return buf.toString();
	}
	
	public String getReportFilename() {
		return reportFilename;
	}
	
	/**
	 * Un-quotes string containing text.
	 * @param text Text
	 * @return Un-quoted string
	 */
	private static String unquote(String text) {
		// At least two characters are needed, so a lone quote is returned unchanged.
		if ( text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}
	
	public String getImageFolder() {
		return reportImagesFolder;
	}

	public void setImageFolder(String imageFolder) {
		this.reportImagesFolder = imageFolder;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Checks if line contains a call command.
	 * @param line Command line
	 * @return Success (true) or failure (false)
	 */
	private boolean isCall(String line) {
		// This is a case-insensitive prefix test, so CallClass, CallRandom and CallRemote also
		// match. A line with a leading space does not.
		if ( line.length() >= 4 && line.substring(0, 4).toLowerCase().equals("call") ) {
			return true; 
		} else {
			return false;
		}
	}

	/**
	 * Returns relevant test stats for called scripts. A test may be called
	 * from other test(s) and/or from different lines. That means that several
	 * TestStat objects may be present for one single test in the same report. 
	 * @param testStatHistory List with test stats
	 * @param scriptFilename Filename of called script
	 * @param lineNo Line number for called call command
	 * @return TestStat object containing relevant data
	 */
	private TestStat getTestStat(List<TestStat> testStatHistory, String scriptFilename, int lineNo) {
		// Keys are the lowercased filenames recorded when a call line was logged in
		// stepExecutionStatus. The caller guarantees testStatHistory is not empty.
		DateAndTime dateAndTime = callDateAndTime.get(scriptFilename);
		if ( dateAndTime == null ) {
			return testStatHistory.get(testStatHistory.size() - 1);
		}
		// Walks the history from newest to oldest and takes the first row that is not later than
		// the call. Date and time are compared as one string; this orders correctly because
		// yyyy-MM-dd and HH:mm:ss are zero-padded.
		for ( int i = testStatHistory.size() - 1; i >= 0; i-- ) {
			TestStat testStat = testStatHistory.get(i);
			if ( (testStat.getDate() + " " + testStat.getTime()).compareTo(dateAndTime.getDate() + " " + dateAndTime.getTime()) <= 0 ) {
				return testStat;
			}
		}
		// When no row is old enough, this falls back to the newest row, as it does when no call
		// time was recorded.
		return testStatHistory.get(testStatHistory.size() - 1);
	}

	public boolean isTestRunReport() {
		return testRunReport;
	}

	public void setTestRunReport(boolean testRunReport) {
		this.testRunReport = testRunReport;
	}

	/**
	 * Adds quotes to string containing text.
	 * @param text Text string
	 * @return Quoted string
	 */
	private String quote(String text) {
		// Text that is already quoted is not quoted twice.
		if ( text.startsWith("\"") && text.endsWith("\"") ) {
			return text;
		}
		return "\"" + text + "\"";
	}
	
	/**
	 * Draws circles for click etc. commands.
	 * @param commandLine Command line parameters as a list of strings
	 * @param image Image to draw circle on
	 * @return Success (true) or failure (false)
	 */
	public static boolean drawCircle(List<String> commandLine, BufferedImage image) {
		if ( !isValidParameters(commandLine) ) {
			return false;
		}
		// isValidParameters has already ensured that word 1 is an image and that the numeric words
		// are integer strings.
		String currentCommand = commandLine.get(0);
		int currentX = image.getWidth() / 2;
		int currentY = image.getHeight() / 2;
		// A bare image parameter on an image smaller than 150 by 100 gets no centre mark.
		boolean small = image.getWidth() < 150 && image.getHeight() < 100;
		// For a bare image parameter the centre is marked, but only for commands that act on a
		// point; wait, verify and selection commands draw nothing.
		if ( commandLine.size() == 2 && !small ) {
			if ( !isWaitOrVerifyCommand(currentCommand) && !isSelectionCommand(currentCommand) ) {
				drawOval(image, currentX, currentY, moveRectangleColor, 40, 30, 4.0f); // Normal center image
			} else {
				return false;
			}
		} else if ( commandLine.size() == 4 ) {
			String xs = commandLine.get(2);
			String ys = commandLine.get(3);
			// The relative test comes first because isIntString also accepts a sign. A signed
			// value is a pixel offset from the centre; an unsigned one is a percentage from 0 to
			// 100. With width 200, "25" gives rel 50, so X = 100 + 50 - 100 = 50, while "+10"
			// gives 110.
			if ( isRelativeIntString(xs) ) {
				int rel = string2Int(xs);
				currentX += rel;
			} else if ( isIntString(xs) ) {
				int percentX = string2Int(xs);
				if ( percentX < 0 || percentX > 100 ) {
					return false;
				}
				double rel = image.getWidth() * (percentX / 100.0);
				currentX += (int)rel - image.getWidth() / 2;
			}
			if ( isRelativeIntString(ys) ) {
				int rel = string2Int(ys);
				currentY += rel;
			} else if ( isIntString(ys) ) {
				int percentY = string2Int(ys);
				if ( percentY < 0 || percentY > 100 ) {
					return false;
				}
				double rel = image.getHeight() * (percentY / 100.0);
				currentY += (int)rel - image.getHeight() / 2;
			}
			drawOval(image, currentX, currentY, moveRectangleColor, 40, 30, 4.0f);
		} else if ( commandLine.size() == 6 ) {
			// Six words describe an absolute rectangle: x, y, width and height in image pixels,
			// coloured by command kind.
			int x = string2Int(commandLine.get(2));
			int y = string2Int(commandLine.get(3));
			int width = string2Int(commandLine.get(4));
			int height = string2Int(commandLine.get(5));
			Color color = getCommandColor(currentCommand);
        	drawRectangle(image, x, y, width, height, 5, color, 4.0f, 10);
		} else {
			return false;
		}
		return true;
	}
	
	private static Color getCommandColor(String currentCommand) {
		Color color;
		if ( isWaitOrVerifyCommand(currentCommand) ) {
			color = verifyRectangleColor;
		} else if ( isSelectionCommand(currentCommand) ) {
			color = selectionRectangleColor;
		} else {
			color = moveRectangleColor;
		}
		return color;
	}

	/**
	 * Draws a circle and a cross on an image.
	 * @param x Center X
	 * @param y Center Y 
	 * @param radiusX Radius X
	 * @param radiusY Radius Y
	 */
	public static BufferedImage drawOval(BufferedImage image, int centerX, int centerY, Color color, int radiusX, int radiusY, float stroke) {
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
		g2.setColor(color);
		// The cross is drawn before setStroke and the antialias hint, so it stays one pixel wide
		// and aliased; only the oval uses the stroke.
		g2.drawLine(centerX - radiusX, centerY, centerX + radiusX, centerY);
		g2.drawLine(centerX, centerY - radiusY, centerX, centerY + radiusY);
		g2.setStroke(new BasicStroke(stroke));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawOval(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
		g2.dispose();
		return image;
	}

	/**
	 * Draws rectangle on an image.
	 * @param image Image to draw rectangle on
	 * @param x Start X
	 * @param y Start Y 
	 * @param width Rectangle width
	 * @param height Rectangle height
	 * @param margin Margin for second rectangle
	 * @param color Rectangle color
	 * @param stroke Stroke thickness in pixels
	 * @param arc Round edge arc width
	 */
	public static BufferedImage drawRectangle(BufferedImage image, int x, int y, int width, int height, int margin, Color color, float stroke, int arc) {
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
		g2.setColor(color);
		// The thin rectangle marks the exact area, and the thicker rounded one sits margin pixels
		// outside it.
		g2.drawRect(x, y, width, height);
		g2.setStroke(new BasicStroke(stroke));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawRoundRect(x - margin, y - margin, width + margin * 2, height + margin * 2, arc, arc);
		g2.dispose();
		return image;
	}
	
	/**
	 * Checks if a command has valid parameters.
	 * @param commandLine Command line parameters as a list of strings
	 * @return Valid (true) or invalid (false)
	 */
	public static boolean isValidParameters(List<String> commandLine) {
		// Only 2, 4 or 6 words are valid, with an image as the second word and integer strings
		// after it.
		if ( commandLine.size() == 2 ) {
			if ( isImage(commandLine.get(1)) ) {
				return true;
			}
		} else if ( commandLine.size() == 4 ) {
			if ( isImage(commandLine.get(1)) && isIntString(commandLine.get(2)) && isIntString(commandLine.get(3)) ) {
				return true;
			}
		} else if ( commandLine.size() == 6 ) {
			if ( isImage(commandLine.get(1)) && isIntString(commandLine.get(2)) && isIntString(commandLine.get(3))
					&& isIntString(commandLine.get(4)) && isIntString(commandLine.get(5)) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if string is an integer string.
	 * @param s String
	 * @return True or false
	 */
	private static boolean isIntString(String s) {
		// A blank string passes because the loop never runs. A sign is allowed only as the first
		// character.
		String text = s.trim();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i == 0) {
				if ( !Character.isDigit(c) && c != '-' && c != '+') return false;
			} else {
				if ( !Character.isDigit(c) ) return false;
			}
		}
		return true;
	}

	private static boolean isValidCommand(String checkCommand) {
		for ( String command : commands ) {
			if ( command.equalsIgnoreCase(checkCommand) ) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isMoveCommand(String checkCommand) {
		for ( String command : moveCommands ) {
			if ( command.equalsIgnoreCase(checkCommand) ) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isWaitOrVerifyCommand(String checkCommand) {
		for ( String command : waitAndVerifyCommands ) {
			if ( command.equalsIgnoreCase(checkCommand) ) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isSelectionCommand(String checkCommand) {
		for ( String command : selectionCommands ) {
			if ( command.equalsIgnoreCase(checkCommand) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if string is a relative (signed) integer string.
	 * @param s String
	 * @return True or false
	 */
	private static boolean isRelativeIntString(String s) {
		// The first character must be a sign. A lone "+" or "-" passes, and string2Int then
		// returns 0 for it.
		String text = s.trim();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i == 0) {
				if ( c != '-' && c != '+') return false;
			} else {
				if ( !Character.isDigit(c) ) return false;
			}
		}
		return true;
	}
	
	private static int string2Int(String s) {
		return string2Int(s, 0);
	}
	
	private static int string2Int(String s, int otherwise) {
		String text = s.trim();
		if ( text.length() == 0 ) return 0;
		char c = text.charAt(0);
		// A leading '+' is removed before parsing; text that does not parse returns otherwise,
		// which is 0 in the one-argument form.
		if ( c == '+' ) text = text.substring(1);
		try {
			return Integer.parseInt(text);
		} catch ( Exception e ) {
			return otherwise;
		}
	}
	
	/**
	 * Loads image from file.
	 * @param filename
	 * @return Image or null if error occurred 
	 */
	public BufferedImage loadImage(String filename) {
		if ( isImage(filename) ) {
			try {
				File file = new File(filename);
				if (!file.exists()) return null;
				return ImageIO.read(file);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	public static String[] getCommands() {
		return commands;
	}
	
	private void removeRunningScript(String scriptFilename) {
		for ( String runningScript : runningScripts ) {
			if ( runningScript.equalsIgnoreCase(scriptFilename) ) {
				// Returning right after remove stops the for-each from touching the changed list,
				// which would throw ConcurrentModificationException. Only the first
				// case-insensitive match is removed.
				runningScripts.remove(runningScript);
				return;
			}
		}
	}
	
	public boolean isScriptRunning(String scriptFilename) {
		for ( String runningScript : runningScripts ) {
			if ( runningScript.equalsIgnoreCase(scriptFilename) ) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Returns number for last executed line for a script. Used for recovery.
	 * @param scriptFilename
	 * @return Line number
	 */
	public int getLastExecutedLine(String scriptFilename) {
		// Returns -1 when no line was logged for this script.
		Integer lineNo = scriptFilename == null ? null : lastExecutedLine.get(scriptFilename);
		if ( lineNo == null ) {
			return -1;
		} else {
			return lineNo;
		}
	}
	
	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		// rootFolder is static, so setting it on one logger changes it for every instance.
		ScriptLogger.rootFolder = rootFolder;
	}
	
    /**
     * Checks if path contains a locations. If path does not represent a full
     * location and if root folder is set, this root folder is added to the path.
     * @param filepath File path to check and maybe add root folder
     * @return The file path probably including root folder
     */
    private static String addRootFolder(String filepath) {
		// Absolute paths are returned unchanged; relative ones are resolved under rootFolder when
		// it is set.
		if ( new File(filepath).isAbsolute() ) {
			return filepath;
		} else {
			if ( rootFolder == null ) return filepath;
			File file = new File(rootFolder, filepath);
			return file.getPath();
		}
    }
}
