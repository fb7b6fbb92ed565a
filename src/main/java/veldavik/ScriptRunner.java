/*
 * Parses script text into lines, pairs the block lines once per run, and then walks the lines with
 * an instruction pointer, dispatching each line on its first word to settings, mouse, keyboard,
 * waiting, block, call and report handlers. Each handler returns true or false and records a
 * failure reason through fail. executeLine then logs the failure with a screenshot, and run
 * decides whether to stop, jump to Catch or go on. Settings live in fields of this runner and of
 * its one VizionEngine, so they persist across called scripts. {name} parameters in every line are
 * expanded from a shared Properties just before the line runs.
 */
package veldavik;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * The script interpreter. It runs script files line by line through VizionEngine and a Robot,
 * and reports each script and line to its logger (none when the logger is null).
 */
public class ScriptRunner implements ManualResponseInterface {
	private static final String PARAMETER_PROPERTIES_FILE = "settings/parameter.properties";

	/**
	 * Answer codes passed from the dialog callbacks to the script thread; NO_RESPONSE means still
	 * waiting.
	 */
	private static final int NO_RESPONSE = 0;
	private static final int PASS_RESPONSE = 1;
	private static final int FAIL_RESPONSE = 2;
	private static final int FAIL_ALL_RESPONSE = 3;

	/**
	 * Static, so a WorkingDirectory line in any runner changes getCurrentDir for the whole
	 * program, including later Start and Run lines.
	 */
	private static String currentDir = null;
	private static String remoteReport = null;
	/**
	 * Only grows in this class: once a class has been called, its simple name stays usable as a
	 * command.
	 */
	private static List<String> customClasses = new ArrayList<String>();
	/**
	 * Full class names of CallClass classes, by lowercased simple name.
	 */
	private static Hashtable<String, String> customClassNames = new Hashtable<String, String>();

	private ScriptRunnerInterface logger;
	/**
	 * One engine per runner, so ConfirmationLevel, Region, Font and the other engine settings stay
	 * in force between lines and across called scripts.
	 */
	private VizionEngine vizionEngine = new VizionEngine();
	private Robot robot = null;
	private Properties parameters = new Properties();
	private Random random = new Random();

	private int stepDelay = 0;
	/**
	 * On by default: the first failing line ends the script or jumps to its Catch.
	 */
	private boolean stopIfFailed = true;
	private boolean autoAdjustConfirmationLevel = false;
	/**
	 * The range that AutoAdjustConfirmationLevel steps through, from max down to min in steps of
	 * 5.
	 */
	private int maxConfirmationLevelPercent = 100;
	private int minConfirmationLevelPercent = 0;
	private boolean uniquePosition = false;
	/**
	 * The x and y words of RelativePosition, or null for the centre.
	 */
	private List<String> relativePosition = null;
	private boolean manualRecovery = false;
	/**
	 * Set by Fail All; every running script then stops.
	 */
	private boolean stopped = false;
	/**
	 * Nesting level of runScript calls; only the outermost call clears stopped, so Fail All inside
	 * a called script also stops its callers.
	 */
	private int depth = 0;

	/**
	 * Why the current line failed, and the image it made.
	 */
	private String reason = null;
	/**
	 * Set by Capture, Display and DisplayImageAnalysis to attach an image to a passing line; a
	 * failing line gets a screenshot instead.
	 */
	private BufferedImage lineCapture = null;

	private ManualTestDialog manualTestDialog = null;
	/**
	 * Written by respond on the Swing thread and read by waitForTester; both run under this
	 * runner's monitor.
	 */
	private int manualResponse = NO_RESPONSE;
	private String manualResult = "";

	public ScriptRunner(ScriptRunnerInterface logger) {
		this.logger = logger;
		try {
			FileInputStream in = new FileInputStream(PARAMETER_PROPERTIES_FILE);
			parameters.load(in);
			in.close();
		} catch (Exception e) {
			// No parameter file
		}
		// The default applies even without the parameter file, so image paths that use
		// {ImageFolder} still expand.
		if (parameters.getProperty("ImageFolder") == null) {
			parameters.setProperty("ImageFolder", "images");
		}
		try {
			robot = new Robot();
		} catch (Exception e) {
			// No screen: mouse commands fail
		}
	}

	/**
	 * Runs every argument that does not start with '-' as a script path, in order.
	 * @return True when all passed
	 */
	public boolean runScript(String[] args) {
		boolean passed = true;
		for (String arg : args) {
			// Every script runs even after one fails; words starting with '-' are skipped as
			// options.
			if (!arg.startsWith("-") && !runScript(arg)) {
				passed = false;
			}
		}
		return passed;
	}

	/**
	 * Runs one script file; {parameters} in the path are replaced and a relative path is
	 * resolved under RootFolder.
	 */
	public boolean runScript(String scriptPath) {
		// Parameters expand before the path is resolved, so a path built from {ScriptFolder}
		// works, and the logged name is the expanded one.
		String name = replaceParameters(scriptPath);
		String text;
		try {
			text = new String(Files.readAllBytes(new File(resolve(name)).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			if (logger != null) {
				logger.errorLogMessage(name, "Cannot read script " + name, -1);
				logger.scriptFailed(name);
			}
			return false;
		}
		// The parent of the unresolved name becomes {ScriptFolder} for the lines of this script,
		// and '.' when the name has no folder.
		String folder = new File(name).getParent();
		return runScript(name, text, folder == null ? "." : folder);
	}

	/**
	 * Runs the text as a script named scriptFilename; scriptFolder becomes {ScriptFolder}.
	 */
	public boolean runScript(String scriptFilename, String scriptText, String scriptFolder) {
		// A stop left over from an earlier top-level run is cleared only here; nested calls keep
		// it so that a stop reaches every level.
		if (depth == 0) {
			stopped = false;
		}
		depth++;
		String oldFolder = parameters.getProperty("ScriptFolder");
		// Saved and restored in finally so a called script's folder does not leak into its caller;
		// when there was no old value, the called folder stays set.
		parameters.setProperty("ScriptFolder", scriptFolder == null ? "" : scriptFolder);
		try {
			// The -1 limit keeps trailing empty lines so indexes match the file, and \r?\n accepts
			// both line ends.
			return run(new Run(scriptFilename, scriptText.split("\r?\n", -1)));
		} finally {
			depth--;
			if (oldFolder != null) {
				parameters.setProperty("ScriptFolder", oldFolder);
			}
		}
	}

	public void setParameter(String name, String value) {
		parameters.setProperty(name, value);
	}

	/**
	 * The WorkingDirectory folder, else the working directory of the program.
	 */
	public static String getCurrentDir() {
		if (currentDir != null) {
			return currentDir;
		}
		return System.getProperty("user.dir");
	}

	/**
	 * The report path of the last CallRemote agent, or null.
	 */
	public static String getRemoteReport() {
		return remoteReport;
	}

	public static List<String> getCustomClasses() {
		return customClasses;
	}

	/**
	 * One running script: its lines, the matching line of each block line (-1 when unmatched),
	 * its Catch line and the state of its Repeat blocks.
	 */
	private class Run {
		private String name;
		private String[] lines;
		/**
		 * For each block line, the index of its partner or -1; both ends of a pair point at each
		 * other.
		 */
		private int[] match;
		private int catchLine = -1;
		/**
		 * Index of the next line to run; run sets it to the following line before each command,
		 * and block handlers overwrite it to jump.
		 */
		private int next;
		/**
		 * Keyed by the Repeat line's index, so nested and successive Repeats keep separate state.
		 */
		private Hashtable<Integer, RepeatCommand> repeats = new Hashtable<Integer, RepeatCommand>();
		private Hashtable<Integer, List<Properties>> repeatRows = new Hashtable<Integer, List<Properties>>();

		private Run(String name, String[] lines) {
			this.name = name;
			this.lines = lines;
			match = new int[lines.length];
			Arrays.fill(match, -1);
			// Stack of open block starts; a closing word pairs only with the innermost open start
			// of its kind, so an EndWhile under an open If pairs with nothing and the If stays
			// open.
			List<Integer> open = new ArrayList<Integer>();
			for (int i = 0; i < lines.length; i++) {
				String command = firstWord(lines[i]);
				if (command.equals("if") || command.equals("ifnot") || command.equals("while")
						|| command.equals("whilenot") || command.equals("repeat")) {
					open.add(i);
				} else if (command.equals("endif") || command.equals("endwhile") || command.equals("endrepeat")) {
					// Example: If, While, EndWhile, EndIf pairs indexes 1 and 2, then 0 and 3.
					if (open.size() > 0 && command.equalsIgnoreCase(endOf(firstWord(lines[open.get(open.size() - 1)])))) {
						int start = open.remove(open.size() - 1);
						match[start] = i;
						match[i] = start;
					}
				} else if (command.equals("catch") && catchLine == -1) {
					catchLine = i;
				}
			}
		}
	}

	private static String firstWord(String line) {
		String trimmed = line.trim();
		// Comment lines give an empty word, so block words inside comments are never paired or
		// dispatched.
		if (trimmed.startsWith("//")) {
			return "";
		}
		int end = trimmed.indexOf(' ');
		// Lowercased so pairing is case-insensitive; only a space ends the word.
		return (end < 0 ? trimmed : trimmed.substring(0, end)).toLowerCase();
	}

	private static String endOf(String command) {
		// The prefix test also covers IfNot and WhileNot; anything else, Repeat included, maps to
		// EndRepeat.
		if (command.startsWith("if")) {
			return "EndIf";
		} else if (command.startsWith("while")) {
			return "EndWhile";
		}
		return "EndRepeat";
	}

	private boolean run(Run run) {
		if (logger != null) {
			logger.scriptStarted(run.name);
		}
		boolean failed = false;
		int i = 0;
		// Also ends early when Fail All sets stopped, including from inside a called script.
		while (i < run.lines.length && !stopped) {
			// Parameters expand on every pass, so a Set or a Repeat row changes the text of a line
			// on its next run in a loop.
			String line = replaceParameters(run.lines[i]).trim();
			if (line.length() == 0 || line.startsWith("//")) {
				i++;
				continue;
			}
			// Reaching Catch without a failure ends the script; with StopIfFailed off, an earlier
			// failure lets the lines after Catch run as well.
			if (firstWord(line).equals("catch")) {
				// Lines after Catch run only after a failure
				if (!failed) {
					break;
				}
				i++;
				continue;
			}
			// The default next line is set before the command runs, so block handlers can replace
			// it.
			run.next = i + 1;
			// The line number passed on is one-based; handlers index the match table with lineNo -
			// 1.
			if (!executeLine(run, line, i + 1)) {
				failed = true;
				if (stopped) {
					break;
				}
				if (stopIfFailed) {
					// Jumps only forward, to a Catch after the failing line; a failure at or after
					// Catch, or with no Catch, ends the script.
					if (run.catchLine > i) {
						i = run.catchLine + 1;
						continue;
					}
					break;
				}
			}
			// StepDelay follows every line that did not end the script, block lines and tolerated
			// failures included.
			vizionEngine.wait(stepDelay);
			i = run.next;
		}
		if (logger != null) {
			if (stopped) {
				logger.scriptStopped(run.name);
			} else if (failed) {
				logger.scriptFailed(run.name);
			} else {
				logger.scriptCompleted(run.name);
			}
		}
		// A stopped run reports false even if every line it ran passed.
		return !failed && !stopped;
	}

	/**
	 * Runs and logs one line; with ManualRecovery on, a failed line is offered to the tester.
	 */
	private boolean executeLine(Run run, String line, int lineNo) {
		List<String> words = split(line);
		// Loops only when the tester passes a failed line under ManualRecovery, which runs the
		// same line again.
		while (true) {
			if (logger != null) {
				logger.executionLogMessage(run.name, line, lineNo);
			}
			// Cleared on every attempt so that a reason or image from an earlier line is never
			// reported with this one.
			reason = null;
			lineCapture = null;
			boolean passed;
			try {
				passed = runCommand(run, words, line, lineNo);
			} catch (Exception e) {
				// Any exception from a handler, such as an I/O error from a CSV file or a started
				// program, becomes a failure with its text as the reason.
				passed = fail(e.toString());
			}
			BufferedImage capture = lineCapture;
			if (!passed) {
				// The screenshot replaces any line image, so a failing line always logs the
				// screen; it is null when capturing fails.
				capture = screenshot();
				if (logger != null) {
					logger.errorLogMessage(run.name, reason, lineNo);
				}
			}
			if (logger != null) {
				logger.stepExecutionStatus(run.name, line, lineNo, passed, capture);
			}
			if (passed || !manualRecovery || stopped) {
				return passed;
			}
			int response = askTester(line + "<br>" + reason);
			if (response == FAIL_ALL_RESPONSE) {
				stopped = true;
			}
			// Fail and Fail All end the line as failed; only Pass logs the recovery and loops to
			// retry.
			if (response != PASS_RESPONSE) {
				return false;
			}
			if (logger != null) {
				logger.recover(run.name);
			}
		}
	}

	private BufferedImage screenshot() {
		try {
			return vizionEngine.createFullScreenCapture();
		} catch (Exception e) {
			return null;
		}
	}

	private boolean fail(String message) {
		reason = message;
		return false;
	}

	private void log(Run run, String message, int lineNo) {
		if (logger != null) {
			logger.executionLogMessage(run.name, message, lineNo);
		}
	}

	private boolean runCommand(Run run, List<String> words, String line, int lineNo) throws Exception {
		// Dispatch ignores case; words keeps the original case for arguments and messages.
		String command = words.get(0).toLowerCase();
		int size = words.size();
		// The raw text after the first word, for commands taking free text such as Type, Write,
		// Paste and Log.
		String rest = rest(line, words.get(0));
		switch (command) {
			// Settings
			case "animatecursor":
				// Every setting takes exactly one value; setOnOff and setNumber fail with a reason
				// for any other count.
				return setOnOff(words, value -> vizionEngine.setAnimateCursor(value));
			case "doublecheck":
				return setOnOff(words, value -> vizionEngine.setDoubleCheck(value));
			case "autoadjustconfirmationlevel":
				return setOnOff(words, value -> autoAdjustConfirmationLevel = value);
			case "uniqueposition":
				return setOnOff(words, value -> uniquePosition = value);
			case "stopiffailed":
				return setOnOff(words, value -> stopIfFailed = value);
			case "manualrecovery":
				return setOnOff(words, value -> manualRecovery = value);
			case "confirmationlevel":
				return setNumber(words, value -> vizionEngine.setConfirmationLevel(value));
			case "indexposition":
				return setNumber(words, value -> vizionEngine.setIndexPosition(value));
			case "minimumcontrast":
				return setNumber(words, value -> vizionEngine.setMinimumContrast(value));
			case "sensitivity":
				return setNumber(words, value -> vizionEngine.setSensitivity(value));
			case "readsensitivity":
				return setNumber(words, value -> vizionEngine.setReadSensitivity(value));
			case "timeout":
				return setNumber(words, value -> vizionEngine.setTimeout(value));
			case "stablescreendelay":
				return setNumber(words, value -> vizionEngine.setStableScreenDelay(value));
			case "stablescreentimeout":
				return setNumber(words, value -> vizionEngine.setStableScreenTimeout(value));
			case "writedelay":
				return setNumber(words, value -> vizionEngine.setWriteDelay(value));
			case "stepdelay":
				return setNumber(words, value -> stepDelay = value);
			case "maxconfirmationlevelpercent":
				return setNumber(words, value -> maxConfirmationLevelPercent = value);
			case "minconfirmationlevelpercent":
				return setNumber(words, value -> minConfirmationLevelPercent = value);
			case "mode":
				// Only the two named modes are accepted, in any case.
				if (size == 2 && words.get(1).equalsIgnoreCase("fast")) {
					vizionEngine.setMode(VizionEngine.MODE_FAST);
				} else if (size == 2 && words.get(1).equalsIgnoreCase("tolerant")) {
					vizionEngine.setMode(VizionEngine.MODE_TOLERANT);
				} else {
					return fail("Mode is fast or tolerant");
				}
				return true;
			case "relativeposition":
				// RelativePosition with nothing after it restores the centre as the default point.
				if (size == 1) {
					relativePosition = null;
					return true;
				}
				if (size != 3 || !isInt(words.get(1)) || !isInt(words.get(2))) {
					return fail("RelativePosition needs x and y");
				}
				// Kept as words so that target can read them as pixel offsets or percentages,
				// against each target's own size.
				relativePosition = words.subList(1, 3);
				return true;
			case "region":
				return region(words);
			case "font":
				return font(words);
			case "characters":
				return characters(words);
			case "readcharacters":
				if (size != 2) {
					return fail("ReadCharacters needs the characters");
				}
				vizionEngine.setReadCharacters(words.get(1));
				return true;
			case "search":
			case "search2d":
				return search(words, command.equals("search2d"));
			case "set":
				if (size < 3) {
					return fail("Set needs a name and a value");
				}
				// The value is the remaining words joined by single spaces, so runs of spaces
				// between them collapse.
				parameters.setProperty(words.get(1), String.join(" ", words.subList(2, size)));
				return true;
			case "workingdirectory":
				if (size != 2 || !new File(resolve(words.get(1))).isDirectory()) {
					return fail("No such folder");
				}
				// Stored absolute and static, so later Start and Run lines in every runner start
				// there.
				currentDir = new File(resolve(words.get(1))).getAbsolutePath();
				return true;

			// Mouse
			case "click":
				return moveAndClick(words, true, InputEvent.BUTTON1_DOWN_MASK, 1);
			case "doubleclick":
				return moveAndClick(words, true, InputEvent.BUTTON1_DOWN_MASK, 2);
			case "tripleclick":
				return moveAndClick(words, true, InputEvent.BUTTON1_DOWN_MASK, 3);
			case "rightclick":
				return moveAndClick(words, true, InputEvent.BUTTON3_DOWN_MASK, 1);
			case "middleclick":
				return moveAndClick(words, true, InputEvent.BUTTON2_DOWN_MASK, 1);
			case "leftrightclick":
				return moveAndClick(words, true, InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK, 1);
			case "waitmousemove":
				// Button mask 0 with count 0 moves without clicking; WaitMouseMove waits for the
				// target, MouseMove looks only once.
				return moveAndClick(words, true, 0, 0);
			case "mousemove":
				return moveAndClick(words, false, 0, 0);
			case "dragstart":
				if (!moveAndClick(words, true, 0, 0)) {
					return false;
				}
				// The button stays pressed until a DragDrop line, or a release command, lets it
				// go.
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				return true;
			case "dragdrop":
				if (!moveAndClick(words, true, 0, 0)) {
					return false;
				}
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				return true;
			case "waitmousemoverandom":
				if (size < 2) {
					return fail("WaitMouseMoveRandom needs a target");
				}
				List<BufferedImage> images = targetImages(words);
				if (images == null) {
					return false;
				}
				// The engine returns null when no target appears; the || turns that into a failure
				// with a reason.
				return vizionEngine.waitMouseMoveRandom(images.toArray(new BufferedImage[0])) != null || fail("Target not found");
			case "mousemoverelative":
				if (size != 3 || !isInt(words.get(1)) || !isInt(words.get(2))) {
					return fail("MouseMoveRelative needs dx and dy");
				}
				vizionEngine.mouseMoveRelative(toInt(words.get(1)), toInt(words.get(2)));
				return true;
			case "mouseleftclick":
				return click(InputEvent.BUTTON1_DOWN_MASK, 1);
			case "mousemiddleclick":
				return click(InputEvent.BUTTON2_DOWN_MASK, 1);
			case "mouserightclick":
				return click(InputEvent.BUTTON3_DOWN_MASK, 1);
			case "mousedoubleclick":
				return click(InputEvent.BUTTON1_DOWN_MASK, 2);
			case "mouseleftpress":
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				return true;
			case "mouseleftrelease":
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				return true;
			case "mousemiddlepress":
				robot.mousePress(InputEvent.BUTTON2_DOWN_MASK);
				return true;
			case "mousemiddlerelease":
				robot.mouseRelease(InputEvent.BUTTON2_DOWN_MASK);
				return true;
			case "mouserightpress":
				robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
				return true;
			case "mouserightrelease":
				robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
				return true;
			case "mousescroll":
				if (size != 2 || !isInt(words.get(1))) {
					return fail("MouseScroll needs a number of steps");
				}
				// Robot's wheel treats positive steps as toward the user and negative ones as
				// away.
				robot.mouseWheel(toInt(words.get(1)));
				return true;

			// Waiting and checking
			case "wait":
				// A single number waits that many milliseconds; two or more words that do not end
				// in an area are all targets, and any one of them ends the wait; one target, alone
				// or with x y w h, goes through find.
				if (size == 2 && isInt(words.get(1))) {
					vizionEngine.wait(toInt(words.get(1)));
					return true;
				}
				if (size > 2 && !isArea(words, 2)) {
					List<BufferedImage> targets = targetImages(words);
					return targets != null && (vizionEngine.wait(targets) || fail("None of the targets found"));
				}
				return find(words, 1, true) != null;
			case "waitnot":
				return waitNot(words);
			case "verify":
				return find(words, 1, false) != null;
			case "verifynot":
				return verifyNot(words);
			case "waitverify":
				// Waits for the target, lets the screen settle, then looks once more, so a target
				// seen mid-redraw must still be there.
				if (find(words, 1, true) == null) {
					return false;
				}
				vizionEngine.waitStableScreen();
				return find(words, 1, false) != null;
			case "waitstablescreen":
				vizionEngine.waitStableScreen();
				return true;

			// Keyboard and clipboard
			case "type":
				vizionEngine.type(rest);
				return true;
			case "write":
				vizionEngine.write(rest);
				return true;
			case "writerandom":
				if (size < 2) {
					return fail("WriteRandom needs a text");
				}
				// Picks one of the words after the command with equal chance; size - 1 counts
				// them.
				vizionEngine.write(words.get(1 + random.nextInt(size - 1)));
				return true;
			case "paste":
				vizionEngine.paste(rest);
				return true;
			case "copy":
				vizionEngine.copy(rest);
				return true;
			case "getclip":
				if (size != 2) {
					return fail("GetClip needs a parameter name");
				}
				// getData throws when the clipboard holds no text, and executeLine reports the
				// exception as the failure.
				parameters.setProperty(words.get(1), (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
				return true;
			case "read":
				return read(run, words, lineNo);

			// Blocks
			case "if":
			case "ifnot":
			case "while":
			case "whilenot":
				// lineNo is one-based, so lineNo - 1 indexes the match table.
				if (run.match[lineNo - 1] < 0) {
					return fail(words.get(0) + " without " + endOf(command));
				}
				Boolean found = isFound(words);
				if (found == null) {
					return false;
				}
				// Skips past the matching end when If or While finds nothing, or when IfNot or
				// WhileNot finds the target; in those cases found equals the not suffix.
				if (found == command.endsWith("not")) {
					run.next = run.match[lineNo - 1] + 1;
				}
				return true;
			case "endif":
				return run.match[lineNo - 1] >= 0 || fail("EndIf without If");
			case "endwhile":
				if (run.match[lineNo - 1] < 0) {
					return fail("EndWhile without While");
				}
				// Jumps back to the While line itself, which tests the target again and either
				// enters the body or skips past EndWhile.
				run.next = run.match[lineNo - 1];
				return true;
			case "repeat":
				return repeat(run, words, lineNo - 1);
			case "endrepeat":
				if (run.match[lineNo - 1] < 0) {
					return fail("EndRepeat without Repeat");
				}
				// The decision uses the state stored under the Repeat line's index.
				return nextRound(run, run.match[lineNo - 1]);

			// Scripts, classes and programs
			case "call":
				if (size != 2) {
					return fail("Call needs a script");
				}
				// The called script runs in this runner, so its Set lines and settings stay in
				// force after it returns.
				return runScript(words.get(1)) || fail("Called script failed");
			case "callrandom":
				if (size < 2) {
					return fail("CallRandom needs a script");
				}
				return runScript(words.get(1 + random.nextInt(size - 1))) || fail("Called script failed");
			case "callclass":
				if (size < 2) {
					return fail("CallClass needs a class name");
				}
				return callClass(words.get(1), words.subList(2, size));
			case "callremote":
				if (size != 2) {
					return fail("CallRemote needs a URL");
				}
				return callRemote(words.get(1));
			case "start":
			case "run":
				if (size < 2) {
					return fail(words.get(0) + " needs a program");
				}
				// The words after the command are the program and its arguments, started in the
				// WorkingDirectory and sharing this process's console; Start returns at once,
				// while Run waits and fails on a nonzero exit code.
				Process process = new ProcessBuilder(words.subList(1, size)).directory(new File(getCurrentDir())).inheritIO().start();
				if (command.equals("run")) {
					int exitCode = process.waitFor();
					if (exitCode != 0) {
						return fail("Exit code " + exitCode);
					}
				}
				return true;
			case "startfile":
			case "startweb":
				if (size != 2) {
					return fail(words.get(0) + " needs a file or URL");
				}
				return open(words.get(1), command.equals("startweb"));

			// Logs and reports
			case "log":
				log(run, rest, lineNo);
				return true;
			case "clearlog":
				// Only a ScriptLogger can clear its log; any other logger leaves it alone.
				if (logger instanceof ScriptLogger) {
					((ScriptLogger) logger).clearExecutionLog();
				}
				return true;
			// No action; both pass, so their logged statuses can bracket a step.
			case "begin":
			case "end":
				return true;
			case "capture":
				return capture(words);
			case "display":
				if (size != 2) {
					return fail("Display needs an image");
				}
				// loadImage has already set the reason when the file cannot be loaded.
				lineCapture = loadImage(words.get(1));
				return lineCapture != null;
			case "displayimageanalysis":
				return imageAnalysis(words);
			case "doctor":
				return doctor(run, words, lineNo);

			// Manual testing
			case "manualtest":
				int response = askTester(rest);
				// The tester's typed result is logged for every answer, before pass or fail is
				// decided.
				log(run, "Result: " + manualResult, lineNo);
				if (response == FAIL_ALL_RESPONSE) {
					stopped = true;
				}
				return response == PASS_RESPONSE || fail("Manual test failed: " + manualResult);
			default:
				// The lowercased simple name of a class called before with CallClass works as a
				// command of its own, and the remaining words are its arguments.
				String className = customClassNames.get(command);
				if (className != null) {
					return callClass(className, words.subList(1, size));
				}
				return fail("Unknown command " + words.get(0));
		}
	}

	/**
	 * The line after its first word, without surrounding quotes.
	 */
	private static String rest(String line, String command) {
		// Cuts after the first occurrence of the command word; Math.min keeps the cut inside the
		// line. Example: Type "Hello world" gives Hello world.
		String rest = line.substring(Math.min(line.length(), line.indexOf(command) + command.length())).trim();
		// length > 1 keeps a lone quote from being stripped away.
		if (rest.length() > 1 && rest.startsWith("\"") && rest.endsWith("\"")) {
			rest = rest.substring(1, rest.length() - 1);
		}
		return rest;
	}

	private interface BooleanSetter {
		void set(boolean value);
	}

	private interface NumberSetter {
		void set(int value);
	}

	private boolean setOnOff(List<String> words, BooleanSetter setter) {
		// Exactly one value word: on or true, off or false, in any case; anything else fails.
		Boolean value = words.size() == 2 ? toBoolean(words.get(1)) : null;
		if (value == null) {
			return fail(words.get(0) + " is on or off");
		}
		setter.set(value);
		return true;
	}

	private boolean setNumber(List<String> words, NumberSetter setter) {
		if (words.size() != 2 || !isInt(words.get(1))) {
			return fail(words.get(0) + " needs a whole number");
		}
		setter.set(toInt(words.get(1)));
		return true;
	}

	private static Boolean toBoolean(String word) {
		if (word.equalsIgnoreCase("on") || word.equalsIgnoreCase("true")) {
			return true;
		} else if (word.equalsIgnoreCase("off") || word.equalsIgnoreCase("false")) {
			return false;
		}
		return null;
	}

	private static boolean isInt(String word) {
		// An optional sign followed by digits only; a value beyond int range passes here and makes
		// toInt throw, which executeLine reports as the failure.
		return word.matches("[+-]?\\d+");
	}

	private static int toInt(String word) {
		return Integer.parseInt(word.startsWith("+") ? word.substring(1) : word);
	}

	private static boolean isImage(String word) {
		String lower = word.toLowerCase();
		// Only these extensions mark a file; any other word becomes an image made from its text by
		// the engine.
		return lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg");
	}

	/**
	 * True when the four words from index are whole numbers and end the line.
	 */
	private static boolean isArea(List<String> words, int index) {
		// With index 2, the line must have exactly six words, as in Capture target 0 0 50 20.
		if (words.size() != index + 4) {
			return false;
		}
		for (int i = index; i < index + 4; i++) {
			if (!isInt(words.get(i))) {
				return false;
			}
		}
		return true;
	}

	private String replaceParameters(String text) {
		return ReportGenerator.replaceParameters(text, parameters);
	}

	private String resolve(String path) {
		return ReportGenerator.addRootFolder(path, parameters);
	}

	private static List<String> split(String line) {
		return ScriptLogger.splitString(line, ' ', '"', '"', false, false, true);
	}

	private BufferedImage loadImage(String path) {
		BufferedImage image = vizionEngine.loadImage(resolve(path));
		// Sets the reason but returns null, so callers just return false or null.
		if (image == null) {
			fail("Cannot load image " + path);
		}
		return image;
	}

	/**
	 * A target of a line: its template, its text when it is not an image file, the area that
	 * must match, and the point in it that moves go to.
	 */
	private static class ScriptTarget {
		private BufferedImage image;
		private String text = null;
		private Box area = null;
		/**
		 * Point inside the found match that mouse moves aim at, relative to its top left; defaults
		 * to the template's centre.
		 */
		private int x;
		private int y;
	}

	/**
	 * Reads the target at words[index] and the point or area words after it, up to end.
	 * @return null, with the reason set, when a file is missing or the words are malformed
	 */
	private ScriptTarget target(List<String> words, int index, int end) {
		if (index >= words.size()) {
			fail("A target is needed");
			return null;
		}
		ScriptTarget target = new ScriptTarget();
		String word = words.get(index);
		if (isImage(word)) {
			target.image = loadImage(word);
		} else {
			target.text = word;
			// Remembered so the search can be told that this template came from text.
			target.image = vizionEngine.imageFromText(word);
		}
		if (target.image == null) {
			return null;
		}
		// The words between the target and end say where to point; when there are none,
		// RelativePosition applies if set.
		List<String> position = words.subList(index + 1, end);
		if (position.size() == 0 && relativePosition != null) {
			position = relativePosition;
		}
		int width = target.image.getWidth();
		int height = target.image.getHeight();
		// Rounded down: a 41-pixel-wide template points at 20.
		target.x = width / 2;
		target.y = height / 2;
		// Two numbers give a point inside the template: for a 40x20 template, 50 50 gives 20,10
		// and +5 -3 gives 25,7.
		if (position.size() == 2 && isInt(position.get(0)) && isInt(position.get(1))) {
			Integer x = offset(position.get(0), width);
			Integer y = offset(position.get(1), height);
			if (x == null || y == null) {
				fail("A percentage is from 0 to 100");
				return null;
			}
			target.x = x;
			target.y = y;
		} else if (position.size() == 4 && isArea(position, 0)) {
			int x = toInt(position.get(0));
			int y = toInt(position.get(1));
			int w = toInt(position.get(2));
			int h = toInt(position.get(3));
			// Inclusive corners, so w 10 from x 5 ends at 14.
			target.area = new Box(x, y, x + w - 1, y + h - 1);
			target.x = x + w / 2;
			target.y = y + h / 2;
		} else if (position.size() != 0) {
			fail("Expected x y or x y w h after the target");
			return null;
		}
		return target;
	}

	/**
	 * A signed value is pixels from the centre, an unsigned one a percentage of size.
	 */
	private static Integer offset(String word, int size) {
		int value = toInt(word);
		// The sign is checked on the text, so +0 means the centre while 0 means the left or top
		// edge.
		if (word.startsWith("+") || word.startsWith("-")) {
			return size / 2 + value;
		}
		if (value > 100) {
			return null;
		}
		// A percentage of the size, truncated: 33 of 40 gives 13.
		return (int) (size * (value / 100.0));
	}

	/**
	 * Finds the target of words[index..] on the screen, waiting up to Timeout when wait is set.
	 * @return The target's top left corner (relative to the region), or null with the reason set
	 */
	private Point find(List<String> words, int index, boolean wait) {
		// Every word after index belongs to the target, so a point or area must end the line.
		ScriptTarget target = target(words, index, words.size());
		if (target == null) {
			return null;
		}
		Point point = find(target, wait);
		if (point == null) {
			fail("Target not found: " + words.get(index));
		}
		return point;
	}

	private Point find(ScriptTarget target, boolean wait) {
		// The text is set only for this search and cleared in finally, so a later image search is
		// not treated as text.
		vizionEngine.setLoadedText(target.text);
		try {
			Point point = wait ? vizionEngine.waitAndFindImage(target.image, target.area) : vizionEngine.findImage(target.image, target.area);
			if (point == null && autoAdjustConfirmationLevel) {
				int confirmationLevel = vizionEngine.getConfirmationLevel();
				// Each level gets one look without waiting: max 100 and min 80 try 100, 95, 90, 85
				// and 80, after which the script's own level is restored.
				for (int level = maxConfirmationLevelPercent; point == null && level >= minConfirmationLevelPercent; level -= 5) {
					vizionEngine.setConfirmationLevel(level);
					point = vizionEngine.findImage(target.image, target.area);
				}
				vizionEngine.setConfirmationLevel(confirmationLevel);
			}
			return point;
		} finally {
			vizionEngine.setLoadedText(null);
		}
	}

	/**
	 * Every place the target is on the screen now; null when no boxes can be built for it.
	 */
	private List<Point> findAll(ScriptTarget target) {
		vizionEngine.setLoadedText(target.text);
		try {
			return vizionEngine.findImages(target.image, target.area);
		} finally {
			vizionEngine.setLoadedText(null);
		}
	}

	/**
	 * The templates of the targets after the command, or null when one cannot be loaded.
	 */
	private List<BufferedImage> targetImages(List<String> words) {
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		// Every word after the command is a target; no point or area is read here.
		for (String word : words.subList(1, words.size())) {
			BufferedImage image = isImage(word) ? loadImage(word) : vizionEngine.imageFromText(word);
			if (image == null) {
				return null;
			}
			images.add(image);
		}
		return images;
	}

	/**
	 * Looks once for the target of an If or While line.
	 * @return null when the target cannot be read
	 */
	private Boolean isFound(List<String> words) {
		ScriptTarget target = target(words, 1, words.size());
		if (target == null) {
			return null;
		}
		// Never waits, so If, While and Repeat test the screen as it is at that moment.
		return find(target, false) != null;
	}

	private boolean waitNot(List<String> words) {
		ScriptTarget target = target(words, 1, words.size());
		if (target == null) {
			return false;
		}
		vizionEngine.setLoadedText(target.text);
		try {
			// The engine waits until the target is gone; the text is cleared in any case.
			return vizionEngine.waitNot(target.image, target.area) || fail("Target still shown: " + words.get(1));
		} finally {
			vizionEngine.setLoadedText(null);
		}
	}

	private boolean verifyNot(List<String> words) {
		Boolean found = isFound(words);
		if (found == null) {
			return false;
		}
		// A found target fails; the single look never waits.
		return !found || fail("Target shown: " + words.get(1));
	}

	/**
	 * Moves to the target's point, then clicks the buttons count times (no click for count 0).
	 */
	private boolean moveAndClick(List<String> words, boolean wait, int buttons, int count) {
		ScriptTarget target = target(words, 1, words.size());
		if (target == null) {
			return false;
		}
		Point point = find(target, wait);
		if (point == null) {
			return fail("Target not found: " + words.get(1));
		}
		// Looks again for all matches after the first was found; a null list does not fail.
		if (uniquePosition) {
			List<Point> points = findAll(target);
			if (points != null && points.size() > 1) {
				return fail("Target found " + points.size() + " times: " + words.get(1));
			}
		}
		// Example: a match at 100,200 with a 40x20 template and no point moves to 120,210.
		vizionEngine.mouseMove((int) point.getX() + target.x, (int) point.getY() + target.y);
		return click(buttons, count);
	}

	private boolean click(int buttons, int count) {
		// Each click presses and releases every button in the mask together, with no pause between
		// repeats.
		for (int i = 0; i < count; i++) {
			robot.mousePress(buttons);
			robot.mouseRelease(buttons);
		}
		return true;
	}

	/**
	 * The rectangle x y w h at the target found at words[1], cut from a capture of the region.
	 */
	private BufferedImage selection(List<String> words, int end) {
		// Only the first end words are checked, so Read can pass six and keep its parameter name
		// as a seventh word.
		if (end != 6 || !isArea(words.subList(0, end), 2)) {
			fail(words.get(0) + " needs a target and x y w h");
			return null;
		}
		// Only the target word itself, so the numbers after it form the offset rectangle, not a
		// point.
		ScriptTarget target = target(words, 1, 2);
		if (target == null) {
			return null;
		}
		Point point = find(target, true);
		if (point == null) {
			fail("Target not found: " + words.get(1));
			return null;
		}
		// A capture of the current region, matching the region-relative point from find.
		BufferedImage capture = vizionEngine.createScreenCapture();
		int x = (int) point.getX() + toInt(words.get(2));
		int y = (int) point.getY() + toInt(words.get(3));
		// Width and height are clipped at the capture's right and bottom edges; an offset outside
		// the capture fails just below.
		int width = Math.min(toInt(words.get(4)), capture.getWidth() - x);
		int height = Math.min(toInt(words.get(5)), capture.getHeight() - y);
		if (x < 0 || y < 0 || width <= 0 || height <= 0) {
			fail("The rectangle is outside the screen");
			return null;
		}
		return capture.getSubimage(x, y, width, height);
	}

	private boolean capture(List<String> words) {
		// Capture alone takes the whole region; with a target and x y w h it takes only that
		// rectangle.
		if (words.size() == 1) {
			lineCapture = vizionEngine.createScreenCapture();
		} else {
			lineCapture = selection(words, words.size());
		}
		return lineCapture != null;
	}

	private boolean read(Run run, List<String> words, int lineNo) {
		if (words.size() != 6 && words.size() != 7) {
			return fail("Read needs a target, x y w h and a parameter name");
		}
		BufferedImage image = selection(words, 6);
		if (image == null) {
			return false;
		}
		String text = vizionEngine.read(image);
		if (text == null || text.length() == 0) {
			return fail("No text read");
		}
		log(run, "Read: " + text, lineNo);
		// The read text is stored as a parameter, so later lines can use it as {Read} or under the
		// given name.
		parameters.setProperty(words.size() == 7 ? words.get(6) : "Read", text);
		return true;
	}

	private boolean region(List<String> words) {
		int size = words.size();
		if (size == 1) {
			vizionEngine.setRegion();
		} else if (size == 2 && isInt(words.get(1))) {
			vizionEngine.setRegion(toInt(words.get(1)));
		} else if (isArea(words, 1)) {
			vizionEngine.setRegion(toInt(words.get(1)), toInt(words.get(2)), toInt(words.get(3)), toInt(words.get(4)));
		} else if (isArea(words, 2)) {
			ScriptTarget target = target(words, 1, 2);
			if (target == null) {
				return false;
			}
			Point point = find(target, true);
			if (point == null) {
				return fail("Target not found: " + words.get(1));
			}
			// The found point is relative to the current region
			java.awt.Rectangle region = vizionEngine.getRegion();
			// Converts to screen coordinates, with a negative region origin counted as 0. Example:
			// a region at 100,50, a target found at 10,20 and offset 5 5 give a region at 115,75.
			int x = (int) point.getX() + Math.max(0, region.x) + toInt(words.get(2));
			int y = (int) point.getY() + Math.max(0, region.y) + toInt(words.get(3));
			vizionEngine.setRegion(x, y, toInt(words.get(4)), toInt(words.get(5)));
		} else {
			return fail("Region takes a screen number, x y w h, or a target and x y w h");
		}
		return true;
	}

	private boolean font(List<String> words) {
		int size = words.size();
		if (size < 3 || !isInt(words.get(2))) {
			return fail("Font needs a name and a size");
		}
		int style = Font.PLAIN;
		boolean kerning = false;
		boolean underline = false;
		// Later style words override earlier ones; Kerning and Underline take the next word as on
		// or off and consume it.
		for (int i = 3; i < size; i++) {
			String word = words.get(i).toLowerCase();
			if (word.equals("plain")) {
				style = Font.PLAIN;
			} else if (word.equals("bold")) {
				style = Font.BOLD;
			} else if (word.equals("italic")) {
				style = Font.ITALIC;
			} else if (word.equals("bolditalic")) {
				style = Font.BOLD | Font.ITALIC;
			} else if ((word.equals("kerning") || word.equals("underline")) && i + 1 < size && toBoolean(words.get(i + 1)) != null) {
				if (word.equals("kerning")) {
					kerning = toBoolean(words.get(++i));
				} else {
					underline = toBoolean(words.get(++i));
				}
			} else {
				return fail("Unknown font option " + words.get(i));
			}
		}
		vizionEngine.setFont(words.get(1), toInt(words.get(2)), style, kerning, underline);
		return true;
	}

	private boolean characters(List<String> words) {
		if (words.size() == 1) {
			vizionEngine.clearCharacters();
			return true;
		}
		String characters = words.get(1);
		// One image per character, in order, as in Characters abc a.png b.png c.png.
		if (characters.length() != words.size() - 2) {
			return fail(characters.length() + " characters need as many images, not " + (words.size() - 2));
		}
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		for (String word : words.subList(2, words.size())) {
			BufferedImage image = loadImage(word);
			if (image == null) {
				return false;
			}
			images.add(image);
		}
		// Set only after every image has loaded, so a missing file leaves the previous set in
		// place.
		vizionEngine.setCharacters(characters);
		vizionEngine.setCharacterImages(images);
		return true;
	}

	private boolean search(List<String> words, boolean search2d) {
		if (words.size() == 1) {
			vizionEngine.clearSearch();
			return true;
		}
		ArrayList<SearchItem> items = new ArrayList<SearchItem>();
		for (String word : words.subList(1, words.size())) {
			// Each word becomes an image item, a number item or a text item, kept in the order
			// given.
			if (isImage(word)) {
				BufferedImage image = loadImage(word);
				if (image == null) {
					return false;
				}
				items.add(new SearchItem(image));
			} else if (isInt(word)) {
				items.add(new SearchItem(toInt(word)));
			} else {
				items.add(new SearchItem(word));
			}
		}
		if (search2d) {
			vizionEngine.setSearch2d(items);
		} else {
			vizionEngine.setSearch(items);
		}
		return true;
	}

	/**
	 * Repeat n [target] or Repeat data.csv [column=value]: sets up the block and starts its first
	 * round.
	 */
	private boolean repeat(Run run, List<String> words, int index) throws Exception {
		// index is zero-based here, unlike lineNo.
		if (run.match[index] < 0) {
			return fail("Repeat without EndRepeat");
		}
		int size = words.size();
		RepeatCommand repeatCommand;
		// Repeat n, optionally with an image that ends the loop early once it is found.
		if (size >= 2 && isInt(words.get(1)) && size <= 3) {
			repeatCommand = new RepeatCommand(toInt(words.get(1)));
			if (size == 3) {
				repeatCommand.setImagePath(words.get(2));
			}
		} else if (size >= 2 && size <= 3 && words.get(1).toLowerCase().endsWith(".csv")) {
			repeatCommand = new RepeatCommand(words.get(1));
			List<Properties> rows = new ArrayList<Properties>();
			String column = null;
			String value = null;
			if (size == 3) {
				int equals = words.get(2).indexOf('=');
				// Also rejects =value, which has an empty column name.
				if (equals < 1) {
					return fail("A select is column=value");
				}
				repeatCommand.setSelect(words.get(2));
				column = words.get(2).substring(0, equals);
				value = words.get(2).substring(equals + 1);
			}
			CSVReader csvReader = new CSVReader(resolve(words.get(1)));
			while (csvReader.hasNext()) {
				Properties row = csvReader.next();
				// Rows are selected once when the Repeat starts, and the value must match exactly,
				// case included.
				if (column == null || value.equals(row.getProperty(column))) {
					rows.add(row);
				}
			}
			// The number of rounds is the number of selected rows, so zero rows skip the block.
			repeatCommand.setTimes(rows.size());
			run.repeatRows.put(index, rows);
		} else {
			return fail("Repeat needs a number or a .csv file");
		}
		// Starting again from the Repeat line replaces any earlier state, so a Repeat inside a
		// While starts fresh on each pass.
		run.repeats.put(index, repeatCommand);
		return nextRound(run, index);
	}

	/**
	 * Starts the next round of the Repeat at index, or ends the block.
	 */
	private boolean nextRound(Run run, int index) {
		RepeatCommand repeatCommand = run.repeats.get(index);
		// Rounds count from 0, so Repeat 3 runs rounds 1 to 3 and the fourth check ends the block.
		boolean more = repeatCommand.getRound() < repeatCommand.getTimes();
		if (more && repeatCommand.getImagePath() != null) {
			// The image is checked before each round without waiting; once it is found, the loop
			// ends even with rounds left.
			Boolean found = isFound(Arrays.asList("Repeat", repeatCommand.getImagePath()));
			if (found == null) {
				return false;
			}
			more = !found;
		}
		if (!more) {
			// The state is dropped and flow continues after EndRepeat.
			run.repeats.remove(index);
			run.next = run.match[index] + 1;
			return true;
		}
		if (repeatCommand.getCsvFilePath() != null) {
			// Copies this round's row into the parameters before the body runs, so round 0 uses
			// the first row; the values stay after the loop ends.
			parameters.putAll(run.repeatRows.get(index).get(repeatCommand.getRound()));
		}
		repeatCommand.setRound(repeatCommand.getRound() + 1);
		// Enters the body at the line after Repeat.
		run.next = index + 1;
		return true;
	}

	/**
	 * Runs main(String[]) of a class from the class path; its simple name becomes a command.
	 */
	private boolean callClass(String className, List<String> args) {
		Class<?> customClass;
		try {
			// Throwable is caught so that linkage errors from a broken class also become a
			// failure.
			customClass = Class.forName(className);
		} catch (Throwable e) {
			return fail("Cannot load class " + className);
		}
		String simpleName = customClass.getSimpleName();
		// Registered on the first call only; from then on, the simple name works as a command.
		if (!customClasses.contains(simpleName)) {
			customClasses.add(simpleName);
			customClassNames.put(simpleName.toLowerCase(), className);
		}
		try {
			// The cast passes the array as one argument instead of spreading it as varargs.
			customClass.getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside main arrive wrapped, so the cause is reported.
			return fail(className + " failed: " + e.getCause());
		} catch (Exception e) {
			return fail(className + " has no public static main(String[])");
		}
		return true;
	}

	/**
	 * Asks the agent at the URL to run its script. The agent answers passed or failed on its first
	 * line, then its report path (starting with /) and, on failure, its reason.
	 */
	private boolean callRemote(String url) {
		List<String> answer = new ArrayList<String>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			String answerLine;
			while ((answerLine = in.readLine()) != null) {
				answer.add(answerLine);
			}
			in.close();
		} catch (Exception e) {
			return fail("CallRemote failed: " + e);
		}
		String failure = "Remote script failed";
		// Skips the status line; a line starting with / is kept as the report path, and the last
		// other nonblank line becomes the reason.
		for (String answerLine : answer.subList(Math.min(1, answer.size()), answer.size())) {
			if (answerLine.startsWith("/")) {
				remoteReport = answerLine;
			} else if (answerLine.trim().length() > 0) {
				failure = answerLine;
			}
		}
		// Only an exact passed on the first line, trimmed and case-sensitive, counts as success.
		return (answer.size() > 0 && answer.get(0).trim().equals("passed")) || fail(failure);
	}

	/**
	 * Opens a file or browses a URL with the desktop, else with xdg-open.
	 */
	private boolean open(String target, boolean web) throws Exception {
		File file = new File(resolve(target));
		// A file must exist; a web target is a URL and is not checked.
		if (!web && !file.exists()) {
			return fail("No such file " + target);
		}
		Desktop.Action action = web ? Desktop.Action.BROWSE : Desktop.Action.OPEN;
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
			try {
				if (web) {
					Desktop.getDesktop().browse(new URI(target));
				} else {
					Desktop.getDesktop().open(file);
				}
				return true;
			} catch (IOException e) {
				// No desktop session to open it
			}
		}
		// Used when the desktop cannot open the target; the process is started but not waited for,
		// so the line passes once it starts.
		new ProcessBuilder("xdg-open", web ? target : file.getPath()).inheritIO().start();
		return true;
	}

	private boolean imageAnalysis(List<String> words) {
		int size = words.size();
		// The word must be an image file, alone or followed by x y w h; a point is not accepted.
		if ((size != 2 && !isArea(words, 2)) || !isImage(words.get(1))) {
			return fail("DisplayImageAnalysis needs an image and maybe x y w h");
		}
		ScriptTarget target = target(words, 1, size);
		if (target == null) {
			return false;
		}
		lineCapture = vizionEngine.createImageAnalysis(target.image, target.area);
		return lineCapture != null || fail("No boxes for the image");
	}

	/**
	 * Logs what the engine sees in a target and where it finds it now.
	 */
	private boolean doctor(Run run, List<String> words, int lineNo) {
		ScriptTarget target = target(words, 1, words.size());
		if (target == null) {
			return false;
		}
		// Logs the counts first, then each box, then each match, so the log shows what the engine
		// saw even when nothing is found.
		log(run, "Derivatives: " + vizionEngine.getNoDerivatives(target.image) + ", changes: " + vizionEngine.countChanges(target.image), lineNo);
		List<Box> boxes = vizionEngine.createBoxes(target.image, target.area);
		if (boxes != null) {
			for (Box box : boxes) {
				log(run, "Box: " + box.getX() + " " + box.getY() + " " + box.getWidth() + " " + box.getHeight() + ", changes: " + box.getNoChanges(), lineNo);
			}
		}
		List<Point> points = findAll(target);
		if (points == null || points.size() == 0) {
			return fail("Target not found: " + words.get(1));
		}
		for (Point point : points) {
			log(run, "Found at: " + (int) point.getX() + " " + (int) point.getY(), lineNo);
		}
		return true;
	}

	/**
	 * Shows the manual test dialog, waits for the tester's answer and disposes the dialog.
	 */
	private int askTester(String instruction) {
		int response = waitForTester(instruction);
		try {
			// Gone from the screen before the next line looks at it
			SwingUtilities.invokeAndWait(() -> manualTestDialog.disposeDialog());
		} catch (Exception e) {
			// Interrupted: it is disposed later
		}
		return response;
	}

	private synchronized int waitForTester(String instruction) {
		// Reset before the dialog opens, so an answer from an earlier test is never reused.
		manualResponse = NO_RESPONSE;
		manualResult = "";
		// The dialog is built on the Swing thread; this thread only waits for its answer.
		SwingUtilities.invokeLater(() -> {
			manualTestDialog = new ManualTestDialog(this, false);
			manualTestDialog.showDialog(instruction);
		});
		// The loop guards against wakeups without an answer; wait releases the monitor so that
		// respond can run.
		while (manualResponse == NO_RESPONSE) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt counts as Fail and ends the wait.
				manualResponse = FAIL_RESPONSE;
			}
		}
		return manualResponse;
	}

	private synchronized void respond(int response, String result) {
		manualResult = result;
		manualResponse = response;
		// Wakes the script thread blocked in waitForTester.
		notifyAll();
	}

	public void handlePassResponse(String result) {
		respond(PASS_RESPONSE, result);
	}

	public void handleFailResponse(String result) {
		respond(FAIL_RESPONSE, result);
	}

	public void handleFailAllResponse(String result) {
		respond(FAIL_ALL_RESPONSE, result);
	}
}
