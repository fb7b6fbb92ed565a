/*
 * Runs test scripts from the command line. Flags -l (no ScriptLogger) and -r (write HTML reports)
 * are checked in the arguments, the logger's root folder comes from the parameter properties file,
 * and ScriptRunner runs the scripts. After that the two reports are optionally saved with CRLF
 * line endings, and the process exits with status 1 if the run failed.
 */
package veldavik;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class VeldaVik {

	/**
	 * Arguments for VeldaVik, which can only specified in the command
	 * line are as follows:
	 * 
	 * VeldaVik testscript.htm
	 * VeldaVik testscript.htm -r // generate reports
	 * VeldaVik testscript.htm -l // do not write logs
	 * VeldaVik testscript.htm testscript.htm
	 * ...etc...
	 */
	
	private static final String PARAMETER_PROPERTIES_FILE = "settings/parameter.properties";
	/**
	 * Relative paths, resolved against the working directory.
	 */
	private static String testSummaryFilename = "reports/test_summary.htm";
	private static String testStepDurationFilename = "reports/test_step_duration.htm";

	
	public VeldaVik(String[] args) {		
		ScriptLogger scriptLogger = null;
		
		// With -l the logger stays null and ScriptRunner is built without one.
		if (!doNotLog(args)) {
			// Log Script output and errors...
			scriptLogger = new ScriptLogger();
		}

		// Read Properties file...
	    try {
			// A missing or unreadable properties file is ignored, and setRootFolder is then not
			// called.
			Properties parameterProperties = new Properties();
			FileInputStream in = new FileInputStream(PARAMETER_PROPERTIES_FILE);
			parameterProperties.load(in);
			in.close();
		    
			if (scriptLogger != null) {
				scriptLogger.setRootFolder(parameterProperties.getProperty("RootFolder"));
			}
	    } catch (Exception e) {
	    	// Ignore...
	    }
	    
		// Run Script(s)...
		ScriptRunner scriptRunner = new ScriptRunner(scriptLogger);
		// The whole argument array, flags included, is passed on.
		boolean executedOk = scriptRunner.runScript(args);
		
		if (generateReports(args)) {
			// create reports...
			ReportGenerator reportGenerator = new ReportGenerator();
			
			String report = reportGenerator.createTestSummaryReport(false);
			// A null report is skipped, and nothing is written for it.
			if (report != null) {
				saveTextFile(testSummaryFilename, report);
			}
			
			report = reportGenerator.createTestStepDurationReport(false);
			if (report != null) {
				saveTextFile(testStepDurationFilename, report);
			}
		}
		
		if (!executedOk) {
			System.out.println("Script failed, see the logs folder for details");
			// Exit status 1 signals failure to the calling shell; on success main simply returns.
			System.exit(1);
		}
	}

	public boolean saveTextFile(String filename, String text) {
		if (text == null) {
			return false;
		}
		File file = new File(filename);
		// An existing read-only file returns false without any attempt to write.
		if (file != null && file.exists() && !file.canWrite()) {
			return false;
		}
		
		FileOutputStream o = null;
		try {
			// false means overwrite rather than append.
			o = new FileOutputStream(filename, false);
			FileDescriptor fd = o.getFD();
			o.write(addCarrigeReturns(text).getBytes("UTF-8"));
			o.flush(); 
			// Forces the bytes to disk before the stream is closed.
			fd.sync();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (o != null) {
					o.close();
				}
			} catch (Exception e) {}
		}
		return true;
	}	

	/**
	 * Turns every line ending into CRLF and drops any other carriage return: "a\r\nb\n" becomes
	 * "a\r\nb\r\n", and "a\rb" becomes "ab".
	 */
	public static String addCarrigeReturns(String s) {
		StringBuffer buf = new StringBuffer();
		
		for (int i=0; i<s.length(); i++) {
			final int c = s.charAt(i);
			
			switch (c) {
				case '\n':
					buf.append("\r\n");
					break;
				case '\r':
					// Do Nothing...
					break;
				default:
					buf.append((char)c);
					break;
			}
		}
		
		return buf.toString();
	}
	
	private boolean generateReports(String[] args) {
		for (String arg : args) {
			// Case-insensitive and at any position, so "-R" after the script names also counts.
			if (arg.equalsIgnoreCase("-r")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean doNotLog(String[] args) {
		for (String arg : args) {
			if (arg.equalsIgnoreCase("-l")) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) {
		new VeldaVik(args);
	}
}
