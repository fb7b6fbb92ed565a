package veldavik;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * This class generates reports of the test history and test steps.
 */
public class ReportGenerator
{
  /**
   * Relative to the working directory, like every path in this class.
   */
  private final static String PARAMETER_PROPERTIES_FILE = "settings/parameter.properties";
  /**
   * Static, so it is shared by all instances. It supplies the {parameter} values for steps
   * reports.
   */
  private static Properties parameterProperties = null;
  
  private String testHistoryFilename = "logs/test_history.csv";
  private String testHistoryBackupFilename = "logs/test_history_backup.csv";
  private String testStepsFilename = "logs/test_steps.csv";
  private String testStepsBackupFilename = "logs/test_steps_backup.csv";
  private String testSummaryTemplateFilename = "report_templates/test_summary_template.htm";
  private String offlineTestSummaryTemplateFilename = "report_templates/offline_test_summary_template.htm";
  private String testStepDurationTemplateFilename = "report_templates/test_step_duration_template.htm";
  private String offlineTestStepDurationTemplateFilename = "report_templates/offline_test_step_duration_template.htm";
  private String testHistoryTemplateFilename = "report_templates/test_history_template.htm";
  private String imageFolder = "images";
  private int maxNoHistoryItems = 25; // Max number of item for a test to show
  private List<String> stepsReportsInProgress = new ArrayList<String>();

  /**
   * Creates test summary report for all the scripts that have created test statistics in the test history.
   * 
   * @param online True if displaying reports online in browser, false if displaying offline.
   * @return The text of the test summary report.
   */
  public String createTestSummaryReport(boolean online)
  {
    // Load test history
    Hashtable<String, ScriptStat> testHistory = loadTestHistory();
    if (testHistory == null) return null;
    
    StringBuffer table = new StringBuffer();
    
    // Sort test history
    List<ScriptStat> scriptStatList = new ArrayList<ScriptStat>();
    Enumeration<ScriptStat> scriptStatEnum = testHistory.elements();
    while (scriptStatEnum.hasMoreElements()) scriptStatList.add(scriptStatEnum.nextElement());
    // Sorted by ScriptStat's own ordering, since Hashtable enumeration has no fixed order.
    Collections.sort(scriptStatList);
    
    for (ScriptStat scriptStat : scriptStatList)
    {
      // Rows whose Script column was missing or blank are skipped.
      if ("".equals(scriptStat.getScriptFilename().trim())) continue;
      
      // Must match the name createTestHistoryReport saves under reports/. The online page sits one
      // folder above reports, hence the prefix.
      String link = scriptStat.getScriptFilename() + ".htm";
      if (online) link = "reports/" + link;
      
      table.append("<tr>");
      table.append("<td><a href=\"" + link + "\">" + scriptStat.getScriptFilename() + "</a></td>");
      table.append("<td>" + scriptStat.getNoTests() + "</td>");
      table.append("<td>" + scriptStat.getNoTestsPassed() + "</td>");
      table.append("<td>" + scriptStat.getNoTestsFailed() + "</td>");
      
      if (scriptStat.isLatestTestPassed())
      {
        table.append("<td class=\"green\">Passed</td>");
      }
      else
      {
        table.append("<td class=\"red\">Failed</td>");
      }
      table.append("</tr>");
      
      // Every listed script also gets its history report written. The return value, including null
      // from a missing template, is ignored.
      createTestHistoryReport(scriptStat);
    }
    
    String templateFilename;
    if (online)
    {
      templateFilename = testSummaryTemplateFilename;
    }
    else
    {
      templateFilename = offlineTestSummaryTemplateFilename;
    }
    
    String template = loadTextFile(templateFilename);
    if (template == null) return null;
    
    return replaceAllStrings(template, "ID_REPORT_TABLE_ROWS", table.toString());
  }
  
  /**
   * Creates a test history report for the given script.
   *
   * @param script The script name to create the test history report for.
   * @return The text of the test history report.
   */
  public String createTestHistoryReport(String script)
  {
    // Load test history
    Hashtable<String, ScriptStat> testHistory = loadTestHistory();
    if (testHistory == null) return null;
    
    // Keys are lower-cased file names without folders, so script must be given the same way. Case
    // does not matter.
    ScriptStat scriptStat = testHistory.get(script.toLowerCase());
    if (scriptStat == null) return null;
    
    return createTestHistoryReport(scriptStat);
  }
  
  /**
   * Creates the test history report for a specific script.
   *
   * @param scriptStat Test statistics for the script.
   * @return The text of the test history report.
   */
  private String createTestHistoryReport(ScriptStat scriptStat)
  {
    String template = loadTextFile(testHistoryTemplateFilename);
    if (template == null) return null;
    
    StringBuffer table = new StringBuffer();

    // Get the latest test history items
    List<TestStat> testStatHistory = scriptStat.getTestStatHistory(maxNoHistoryItems);
    
    // Holds at most maxNoHistoryItems entries, as selected by ScriptStat.
    for (TestStat testStat : testStatHistory)
    {
      int noPassed = testStat.getNoPassed();
      int noFailed = testStat.getNoFailed();
      String td;
      
      // The row is red when any step failed, however many passed.
      if (noFailed > 0)
      {
        td = "<td class=\"red\">";
      }
      else
      {
        td = "<td class=\"green\">";
      }
    
      // Create link to the test steps
      String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\"" + testStat.getDate() + "\"));</script>";
      // Date and time go raw into toLocalDate and toLocalTime calls, which the template must
      // define.
      String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\"" + testStat.getTime() + "\"));</script>";
      // Colons become hyphens so the time can sit in a file name: 12:30:05 becomes 12-30-05.
      String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':', '-');
      String url = scriptStat.getScriptFilename() + "_" + dateTime + ".htm";
      String link = "<a href=\"" + url + "\">";
      
      table.append("<tr>");
      table.append(td + link + localDate + "</a></td>");
      table.append(td + link + localTime + "</a></td>");
      table.append(td + noPassed + "</td>");
      table.append(td + noFailed + "</td>");
      table.append("</tr>");
    }
    
    // The report is saved as reports/<name>.htm, the name the summary rows link to.
    String testHistoryReport = replaceAllStrings(template, "ID_REPORT_FILENAME", scriptStat.getScriptFilename());
    testHistoryReport = replaceAllStrings(testHistoryReport, "ID_REPORT_TABLE_ROWS", table.toString());
    
    // Save the test history report
    saveTextFile("reports/" + scriptStat.getScriptFilename() + ".htm", testHistoryReport);
    
    return testHistoryReport;
  }
  
  /**
   * Loads the test history statistics. Test history is saved in a file with CSV file format.
   *
   * @return A Hashtable with test statistics for each script. NULL if errors occured.
   */
  private Hashtable<String, ScriptStat> loadTestHistory()
  {
    try
    {
      Hashtable<String, ScriptStat> testHistory = new Hashtable<String, ScriptStat>();
      CSVReader csvReader = new CSVReader(testHistoryFilename);
  
      while (csvReader.hasNext())
      {
        Properties p = csvReader.next();
        
        String scriptPath = p.getProperty("Script", "");
        String scriptFilename = getFilename(scriptPath);
        String date = p.getProperty("Date", "");
        String time = p.getProperty("Time", "");
        // A missing Passed or Failed counts as 0. A non-numeric value throws, and the whole load
        // returns null, as does any other exception, including one from CSVReader.
        int passed = Integer.parseInt(p.getProperty("Passed", "0"));
        int failed = Integer.parseInt(p.getProperty("Failed", "0"));
        TestStat testStat = new TestStat(scriptPath, scriptFilename, date, time, passed, failed);
        // Scripts are keyed by lower-cased file name without folder. Rows for the same name in
        // different folders or in different case merge into one ScriptStat, which keeps the first
        // spelling seen.
        String scriptFilenameLower = scriptFilename.toLowerCase();
        ScriptStat scriptStat = testHistory.get(scriptFilenameLower);
        
        if (scriptStat == null)
        {
          scriptStat = new ScriptStat(scriptFilename);
          testHistory.put(scriptFilenameLower, scriptStat);
        }
        
        scriptStat.addTestStat(testStat);
      }
      
      return testHistory;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Creates a test step duration report for all the scripts that have been executed and have statistics in the test steps file.
   * 
   * @param online True if displaying reports online in browser, false if displaying offline.
   * @return The text of the test step duration report.
   */
  public String createTestStepDurationReport(boolean online)
  {
    // Load test steps
    List<StepStat> testSteps = loadTestSteps();
    if (testSteps == null) return null;
    
    StringBuffer table = new StringBuffer();
    // Sorted by StepStat's own ordering.
    Collections.sort(testSteps);
    
    for (StepStat testStep : testSteps)
    {
      if ("".equals(testStep.getScriptFilename().trim())) continue;
      
      String link = testStep.getScriptFilename() + ".htm";
      if (online) link = "reports/" + link;
      
      table.append("<tr>");
      table.append("<td><a href=\"" + link + "\">" + testStep.getScriptFilename() + "</a></td>");
      table.append("<td>" + testStep.getStep() + "</td>");
      table.append("<td>" + testStep.getNoDurations() + "</td>");
      table.append("<td>" + testStep.getMinDuration() + "</td>");
      table.append("<td>" + testStep.getAverageDuration() + "</td>");
      table.append("<td>" + testStep.getMaxDuration() + "</td>");
      table.append("</tr>");
    }
    
    String templateFilename;
    if (online)
    {
      templateFilename = testStepDurationTemplateFilename;
    }
    else
    {
      templateFilename = offlineTestStepDurationTemplateFilename;
    }
    
    String template = loadTextFile(templateFilename);
    if (template == null) return null;
    
    return replaceAllStrings(template, "ID_REPORT_TABLE_ROWS", table.toString());
  }
  
  /**
   * Loads test steps statistics.
   *
   * @return A list of test steps statistics. NULL if errors occured.
   */
  private List<StepStat> loadTestSteps()
  {
    try
    {
      // The table finds an existing entry by lower-cased file name joined to the step, while the
      // list keeps first-seen order for the caller to sort. Later rows only add their duration;
      // date and time come from the first row. A non-numeric Duration makes the whole load return
      // null.
      Hashtable<String, StepStat> testStepsHashtable = new Hashtable<String, StepStat>();
      List<StepStat> testSteps = new ArrayList<StepStat>();
      CSVReader csvReader = new CSVReader(testStepsFilename);
  
      while (csvReader.hasNext())
      {
        Properties p = csvReader.next();
        
        String scriptPath = p.getProperty("Script", "");
        String scriptFilename = getFilename(scriptPath);
        String step = p.getProperty("Step", "");
        String date = p.getProperty("Date", "");
        String time = p.getProperty("Time", "");
        long duration = Long.parseLong(p.getProperty("Duration", "0"));
        String compareString = scriptFilename.toLowerCase() + step.toLowerCase();
        StepStat existingStep = testStepsHashtable.get(compareString);
        
        if (existingStep == null)
        {
          StepStat stat = new StepStat(scriptPath, scriptFilename, step, date, time, duration);
          testStepsHashtable.put(compareString, stat);
          testSteps.add(stat);
        }
        else
        {
          existingStep.addDuration(duration);
        }
      }
      
      return testSteps;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Load a text file into a single string.
   * 
   * @param filePath The name of the text file.
   * @return The text stored in the text file.
   */
  private static String loadTextFile(String filePath)
  {
    File file = new File(filePath);
    
    if (file == null) return null;
    
    StringBuffer buf = new StringBuffer();
    
    // Load UTF8 encoded files:
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8")))
    {
      String str;
      
      // readLine strips LF, CR or CRLF, and each line gets one \n back, including the last. The
      // result therefore ends with \n unless the file is empty. Any failure returns null.
      while ((str = in.readLine()) != null)
      {
        buf.append(str);
        buf.append('\n');
      }
      
      return buf.toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Saves a text file.
   * 
   * @param filename The name of the text file to save.
   * @param text The text to save into the text file.
   * @return True if text file was successfully saved.
   */
  private boolean saveTextFile(String filename, String text)
  {
    if (text == null) return false;
    
    File file = new File(filename);
    
    // An existing file that cannot be written is rejected up front, so the method returns false
    // rather than throwing. A missing file is created.
    if (file != null && file.exists())
    {
      if (!file.canWrite()) return false;
    }
    
    FileOutputStream o = null;
    
    try
    {
      // Overwrites rather than appends. The text has its line endings turned into CRLF and is
      // encoded as UTF-8. sync after flush forces the bytes to the device before true is returned.
      o = new FileOutputStream(filename, false);
      FileDescriptor fd = o.getFD();
      o.write(addCarrigeReturns(text).getBytes("UTF-8"));
      o.flush();
      fd.sync();
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if (o != null)
        {
          o.close();
        }
      }
      catch (Exception e)
      {
      }
    }
    
    return true;
  }

  /**
   * Adds carriage returns to a string.
   *
   * @param s The string to add carriage returns to.
   * @return String with added carriage returns.
   */
  private static String addCarrigeReturns(String s)
  {
    StringBuffer buf = new StringBuffer();
    int c;
    
    for (int i=0;i<s.length();i++)
    {
      c = s.charAt(i);
      
      // Every CR is dropped and every LF becomes CRLF, so LF, CRLF and mixed input all come out as
      // CRLF: "a\r\nb\nc" becomes "a\r\nb\r\nc". A lone CR is removed without replacement.
      switch (c)
      {
        case '\r': break;
        case '\n': buf.append("\r\n"); break;
        default: buf.append((char)c);
      }
    }
    
    return buf.toString();
  }

  /**
   * Replaces instances of a string with another string.
   *
   * @param text The text to replace instances in.
   * @param from The string to look for to replace.
   * @param to The string to replace with.
   * @return The text with instances of the from string replaced with the to string.
   */
  public static String replaceAllStrings(String text, String from, String to)
  {
    return text.replace(from, to);
  }
  
  /**
   * Backups the test history to a backup file, creating an empty test
   * history file first if none exists.
   * @return True if successfully backed up the test history.
   */
  public boolean backupTestHistory()
  {
    // Create an empty test history file if there is none
    if (!new File(testHistoryFilename).exists()) saveTextFile(testHistoryFilename, "");
    
    // Copy test statistics file to the test statistics backup file
    return copy(testHistoryFilename, testHistoryBackupFilename);
  }
  
  /**
   * Resets the test history backing up prior test history.
   * @return True if successfully reset the test history.
   */
  public boolean resetTestHistory()
  {
    // Backup prior test history
    if (backupTestHistory()) return saveTextFile(testHistoryFilename, "");    
    // Reached when the backup fails, so the history file is left as it is rather than cleared
    // without a copy.
    return false;
  }
  
  /**
   * Backups the test steps history to a backup file.
   * @return True if successfully backed up the test steps history.
   */
  public boolean backupTestSteps()
  {
    // Copy test steps file to the test steps backup file
    return copy(testStepsFilename, testStepsBackupFilename);
  }
  
  /**
   * Resets the test steps history backing up prior test steps history.
   * @return True if successfully reset the test steps history.
   */
  public boolean resetTestSteps()
  {
    // Backup prior test steps  
    if (backupTestSteps()) return saveTextFile(testStepsFilename, "");
    // Also reached when no test steps file exists. copy refuses a missing source, and unlike the
    // history, no empty file is created first.
    return false;
  }
  
  /**
   * Copies one file to another file
   *
   * @param from_name The source filepath.
   * @param to_name The destination filepath.
   * @return True if copying from source to destination was successful.
   */
  private static boolean copy(String from_name, String to_name)
  {
    try
    {
      File from_file = new File(from_name);
      File to_file = new File(to_name);
      
      // Copying a file onto itself is refused before any stream opens, because opening the
      // FileOutputStream would truncate the source before it is read. Canonical paths make a.csv
      // and ./a.csv compare equal.
      if (from_file.getCanonicalPath().equals(to_file.getCanonicalPath())) return false;
      
      if (!from_file.exists()) return false;
      if (!from_file.isFile()) return false;
      if (!from_file.canRead()) return false;
      
      FileInputStream from = null;
      FileOutputStream to = null;
      
      try
      {
        from = new FileInputStream(from_file);
        // The destination is created or overwritten, and data moves in 4096-byte blocks. Any
        // exception reaches the outer catch and returns false.
        to = new FileOutputStream(to_file);
        byte[] buffer = new byte[4096];
        int bytes_read;
        
        while ((bytes_read = from.read(buffer)) != -1)
        {
          to.write(buffer, 0, bytes_read); // write
        }
        
        // Both streams are still closed in finally after returning true. Close failures are
        // ignored and do not change the result.
        return true;
      }
      finally
      {
        if (from != null)
        {
          try
          {
            from.close();
          }
          catch (IOException e) {}
        }
        
        if (to != null)
        {
          try
          {
            to.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * Create a report file with instructions from the script file specified.
   *
   * @param scriptFilename The script filename.
   * @param parameterProperties The parameter properties containing parameters within the script and any report parameters such as ScriptFolder.
   * @return The text of the test steps report, NULL if it could not be created.
   */
  public String createTestStepsReport(String scriptFilename, Properties parameterProperties)
  {
    // The argument hides the static parameterProperties. A null argument is replaced, for this
    // call only, by properties loaded from settings/parameter.properties, and any read failure
    // returns null. The argument supplies RootFolder for resolving files. {parameter} substitution
    // in getReplaceParameters uses the static field.
    if (parameterProperties == null)
    {
      try
      {
        parameterProperties = new Properties();
        FileInputStream in = new FileInputStream(PARAMETER_PROPERTIES_FILE);
        parameterProperties.load(in);
        in.close();
      }
      catch (Exception e)
      {
        return null;
      }
    }
    
    // Before any logged run there is no reports/images folder to write into
    new File("reports/images").mkdirs();
    
    // Load script text
    String filePath = addRootFolder(scriptFilename, parameterProperties);
    String scriptText = loadTextFile(filePath);
    
    if (scriptText == null) return null;
    
    return createTestStepsReport(filePath, scriptText, parameterProperties);
  }
  
  /**
   * Create a report file with instructions from the script text.
   *
   * @param filename The script filename.
   * @param text The script contents.
   * @param parameterProperties The parameter properties containing parameters within the script and any report parameters such as ScriptFolder.
   * @return The text of the test steps report, NULL if it could not be created.
   */
  private String createTestStepsReport(String filename, String text, Properties parameterProperties)
  {
    return createTestStepsReport(filename, text, true, parameterProperties);
  }
  
  /**
   * Create a report file with instructions from the script text.
   * 
   * @param filename The name of the file being reported on.
   * @param text The script contents.
   * @param addReportsToLink True if displaying links as "reports/filename".
   *        False if displaying links as "filename" for when instructions are
   *        reported on as in test history reports etc.
   * @param parameterProperties The parameter properties containing parameters
   *          within the script and any report parameters such as ScriptFolder.
   * @return The text of the test steps report, NULL if it could not be created.
   */
  private String createTestStepsReport(String filename, String text, boolean addReportsToLink, Properties parameterProperties)
  {
    StringBuffer table = new StringBuffer();
    Properties scriptParameters = getReplaceParameters(filename);
    // A limit of -1 keeps trailing empty strings. Because loadTextFile ends every line with \n,
    // the last element is empty and, like blank lines, produces no row.
    String[] lines = text.split("\n", -1);
    
    for (int lineNo = 0; lineNo < lines.length; lineNo++)
    {
      String nextLine = lines[lineNo];
      // Comment lines are shown as written in italics and never scanned for commands, images or
      // links.
      boolean comment = nextLine.trim().startsWith("//");
      
      // Split the line into parameters, skipping empty ones and keeping the
      // protectors.
      List<String> commandLine = splitString(nextLine.trim(), ' ', '"', '"',
          false, true, true);
      
      String command = null;
      String line = "";
      String initialWhitespace = getInitialWhitespace(nextLine);

      // Indent the line
      for (int i = 0; i < initialWhitespace.length(); i++)
      {
        char c = initialWhitespace.charAt(i);
        // A tab counts as three non-breaking spaces and a space as one, so a tab plus two spaces
        // gives five. Only leading whitespace counts.
        if (c == '\t')
        {
          line += "&nbsp;&nbsp;&nbsp;";
        }
        else
        {
          line = line + "&nbsp;";
        }
      }
      
      if (comment)
      {
        line = line + "<i>" + nextLine + "</i>";
      }
      else
      {
        // Every token, even an empty quoted one, is followed by a space. The trailing space is
        // trimmed before the row is added.
        for (String parameter : commandLine)
        {
          String trimmedParameter = unquote(parameter.trim()).trim();
          
          // Until a command is found, every token is tested as one, so leading non-command tokens
          // do not stop a later command from being bolded. After the first match, no later token
          // is bolded. A quoted token never matches, since isCommand gets it with its quotes.
          if (command == null)
          {
            String possibleCommand = parameter.trim();
            command = isCommand(possibleCommand);
            
            // If command found then embolden it and get the next parameters
            if (command != null)
            {
              line += "<b>" + trimmedParameter + "</b>";
            }
            else
            {
              // If no command found but there is a parameter
              if (trimmedParameter.length() > 0)
              {
                // If it is an image
                if (isImage(trimmedParameter))
                {
                  // currentTimeMillis()+lineNo is long addition done before the string
                  // concatenation, because + is evaluated left to right. At 5000 ms on line 3 with
                  // a.png, the name is 5003a.png. The prefix lets several references to same-named
                  // images sit side by side in reports/images. The img tag and savePngImage must
                  // use this same name.
                  String filepath = replaceParameters(trimmedParameter, scriptParameters);
                  // Filepath without any protectors
                  String imageFilename = System.currentTimeMillis()+lineNo + getFilename(filepath);
                  
                  if (addReportsToLink)
                  {
                    line += "<img src=\"reports/images/" + imageFilename + "\"/>";
                  }
                  else
                  {
                    line += "<img src=\"images/" + imageFilename + "\"/>";
                  }
                  
                  BufferedImage image = loadImage(addRootFolder(filepath, parameterProperties));
                  
                  if (image != null)
                  {
                    // Only images wider than 40 or at least 30 high are passed to
                    // ScriptLogger.drawCircle, along with the line's tokens with quotes removed. A
                    // 40x29 image is saved unchanged, while 41x10 or 10x30 are drawn on first.
                    if (image.getWidth() > 40 || image.getHeight() >= 30)
                    {
                      List<String> trimmedCommandLine = splitString(nextLine.trim(), ' ', '"', '"', false, false, true);
                      ScriptLogger.drawCircle(trimmedCommandLine, image);
                    }
                    
                    // Written as PNG whatever the source extension, and always into
                    // reports/images. addReportsToLink only changes the src, relative to where the
                    // page sits.
                    savePngImage(image, "reports/images/" + imageFilename);
                  }
                }
                else if (isScript(trimmedParameter) || isData(trimmedParameter) || isUrl(trimmedParameter))
                {
                  // Check if it has protectors and add without the protectors
                  if (parameter.startsWith("\"") && parameter.endsWith("\""))
                  {
                    // The quotes are moved outside the anchor, so the href and link text carry
                    // none while the shown line still displays them.
                    String link = parameter.substring(1, parameter.length() - 1);
                    line += "\"" + createStepLink(link, scriptParameters, addReportsToLink, parameterProperties) + "\"";
                  }
                  else
                  {
                    line += createStepLink(parameter, scriptParameters, addReportsToLink, parameterProperties);
                  }
                }
                else
                {
                  line += parameter;
                }
              }
            }
          }
          else
          {
            // If there is a parameter
            if (trimmedParameter.length() > 0)
            {
              // If it is an image
              if (isImage(trimmedParameter))
              {
                String filepath = replaceParameters(trimmedParameter, scriptParameters);
                // Filepath without any protectors
                String imageFilename = System.currentTimeMillis()+lineNo + getFilename(filepath);
                
                if (addReportsToLink)
                {
                  line += "<img src=\"reports/images/" + imageFilename + "\"/>";
                }
                else
                {
                  line += "<img src=\"images/" + imageFilename + "\"/>";
                }
                
                BufferedImage image = loadImage(addRootFolder(filepath, parameterProperties));
                
                if (image != null)
                {
                  if (image.getWidth() > 40 || image.getHeight() >= 30)
                  {
                    List<String> trimmedCommandLine = splitString(nextLine.trim(), ' ', '"', '"', false, false, true);
                    ScriptLogger.drawCircle(trimmedCommandLine, image);
                  }
                  
                  savePngImage(image, "reports/images/" + imageFilename);
                }
              }
              else if (isScript(trimmedParameter) || isData(trimmedParameter) || isUrl(trimmedParameter))
              {
                // Check if it has protectors and add without the protectors
                if (parameter.startsWith("\"") && parameter.endsWith("\""))
                {
                  String link = parameter.substring(1, parameter.length() - 1);
                  line += "\"" + createStepLink(link, scriptParameters, addReportsToLink, parameterProperties) + "\"";
                }
                else
                {
                  line += createStepLink(parameter, scriptParameters, addReportsToLink, parameterProperties);
                }
              }
              else
              {
                line += parameter;
              }
            }
          }
          
          line += " ";
        }
      }

      // Lines that render as nothing add no row, so blank lines disappear from the report.
      if (line.trim().length() > 0)
      {
        table.append("<tr>");
        table.append("<td>" + line.trim() + "</td>");
        table.append("</tr>");
      }
    }
    
    String template = loadTextFile("report_templates/test_steps_template.htm");
    if (template == null) return null;

    // Only the file name, not its folder, names the report, so same-named scripts in different
    // folders write to the same steps report.
    String filenameOnly = getFilename(filename);
    String testStepsReport = replaceAllStrings(template, "ID_REPORT_FILENAME", filenameOnly);
    testStepsReport = replaceAllStrings(testStepsReport, "ID_REPORT_TABLE_ROWS", table.toString());
    
    // Save the report
    String reportFilename = "reports/" + filenameOnly + "_steps.htm";
    // The name reports/<name>_steps.htm must stay in step with reportLink in createStepLink, which
    // links nested scripts by this name.
    saveTextFile(reportFilename, testStepsReport);
    
    return testStepsReport;
  }
  
  /**
   * Builds the anchor for a script, data file or URL token after substituting {parameters}. A
   * script that loads gets its own steps report, generated recursively with addReportsToLink
   * false, because that report sits in reports/ beside the link target. A data file is copied into
   * reports/. If the script cannot be loaded, the href is the substituted path itself.
   */
  private String createStepLink(String link, Properties scriptParameters, boolean addReportsToLink, Properties parameterProperties)
  {
    // Replace any parameters with values, if no value exists then leave as is
    String reportFilepath = replaceParameters(link, scriptParameters);
    String reportLink = reportFilepath;
    
    // If it is a script then create a test steps report for the link script
    if (isScript(reportFilepath.trim()))
    {
      String reportFilename = getFilename(reportFilepath);
      String scriptText = loadTextFile(addRootFolder(reportFilepath, parameterProperties));
      
      if (scriptText != null)
      {
        // A script whose report is already being built further up is only linked, so scripts
        // that call each other end.
        if (!stepsReportsInProgress.contains(reportFilename))
        {
          stepsReportsInProgress.add(reportFilename);
          createTestStepsReport(reportFilename, scriptText, false, parameterProperties);
          stepsReportsInProgress.remove(reportFilename);
        }
        reportLink = reportFilename + "_steps.htm";
      }
    }
    // If it is a dataset file then copy it to the reports folder
    else if (isData(reportFilepath.trim()))
    {
      String reportFilename = getFilename(reportFilepath);
      String destFilepath = "reports/" + reportFilename;
      copy(addRootFolder(reportFilepath, parameterProperties), destFilepath);
      reportLink = reportFilename;
    }
    
    // The displayed text is always the substituted path; only the href gets the reports/ prefix.
    if (addReportsToLink)
    {
      return "<a href=\"reports/" + reportLink + "\">" + reportFilepath + "</a>";
    }
    else
    {
      return "<a href=\"" + reportLink + "\">" + reportFilepath + "</a>";
    }
  }
  
  /**
   * Returns a string containing any spaces and tabs at the start of a string.
   * @param text The string to get initial spaces and tabs from.
   * @return A string containing any spaces and tabs at the start of a string.
   */
  private String getInitialWhitespace(String text)
  {
    StringBuffer buffer = new StringBuffer();
    
    for (int i=0; i<text.length(); i++)
    {
      if (text.charAt(i) != '\t' && text.charAt(i) != ' ') return buffer.toString();
      buffer.append(text.charAt(i));
    }
    
    return buffer.toString();
  }
  
  /**
   * Save a PNG image to file.
   * 
   * @param image The image to save.
   * @param filepath The filepath of the image to save.
   * @return True if image is successfully saved.
   */
  private boolean savePngImage(BufferedImage image, String filepath)
  {
    try
    {
        ImageIO.write(image, "png", new File(filepath));
        return true;
    }
    catch (Exception e)
    {
      System.out.println("Failed to save image: " + e.toString());
      return false;
    }
  }
  
  /**
   * Returns null for names without a png, gif or jpg ending, for missing files and for any read
   * error. ImageIO.read itself returns null when no reader handles the file.
   */
  public BufferedImage loadImage(String filename)
  {
    if (isImage(filename))
    {
      try
      {
        File file = new File(filename);
        if (!file.exists()) return null;
        return ImageIO.read(file);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Built-in commands from ScriptLogger are checked before ScriptRunner custom classes, ignoring
   * case, and the name is returned in the list's own spelling. The caller only tests the result
   * against null and bolds the token as written.
   */
  private String isCommand(String commandName)
  {
    for (int i=0; i<ScriptLogger.getCommands().length; i++)
    {
      String command = ScriptLogger.getCommands()[i];
      if (commandName.equalsIgnoreCase(command)) return command;
    }
    
    List<String> customClasses = ScriptRunner.getCustomClasses();
    
    for (int i=0; i<customClasses.size(); i++)
    {
      String command = customClasses.get(i);
      if (commandName.equalsIgnoreCase(command)) return command;
    }
    
    return null;
  }
  
  /**
   * Copies the static parameterProperties, then sets ImageFolder and ScriptFolder, overriding
   * entries of the same name. ScriptFolder is the script's parent folder, made relative to the
   * working directory when it lies under it.
   */
  private Properties getReplaceParameters(String scriptPath)
  {
    Properties parameters = new Properties();
    
    if (parameterProperties != null)
    {
      parameters.putAll(parameterProperties);
    }
    parameters.put("ImageFolder",   imageFolder);
    
    if (scriptPath != null)
    {
      String scriptFolder = getPath(scriptPath);
      parameters.put("ScriptFolder",  scriptFolder);
    }
    
    return parameters;
  }
  
  public static String replaceParameters(String text, Properties parameters)
  {
    // Cannot replace any parameters
    if (parameters == null) return text;
    
    // For each parameter
    for (int i = 0; i < 2; i++) // Repeat twice in case there are recursive
                                // parameters
    {
      
      // keys() and elements() of the same unmodified table are relied on to enumerate in matching
      // order, so each key is paired with its own value. Values must be Strings, or the cast
      // fails. Two passes resolve one level of nesting: a value holding {RootFolder}, substituted
      // after RootFolder was handled, gets filled in on the second pass. Deeper chains may stay as
      // literal braces. Unknown {names} are left unchanged.
      Enumeration<Object> keys = parameters.keys();
      Enumeration<Object> values = parameters.elements();
      String key;
      String value;
      
      while (keys.hasMoreElements() && values.hasMoreElements())
      {
        key = (String) keys.nextElement();
        value = (String) values.nextElement();
        text = replaceAllStrings(text, "{" + key + "}", value);
      }
    }
    
    return text;
  }
  
  private static String getPath(String filepath)
  {
    if (filepath == null || filepath.length() == 0) return "";
    File file = new File(filepath);
    String path = file.getParent();
    // A bare file name has no parent, so ScriptFolder becomes an empty string.
    if (path == null) return "";
    
    return getRelativeFilePath(path);
  }
  
  /**
   * Gets the relative path from the current working directory from the full
   * specified filepath.
   * 
   * @param filepath The full filepath to get the relative path from the
   *        current working directory.
   * @return The relative path from the current working directory for the
   *         filepath specified.
   */
  private static String getRelativeFilePath(String filepath)
  {
    // Current working directory
    String currentDir = getCurrentDir();
    
    // Cannot get relative file path if current directory doesn't exist
    if (currentDir == null) return filepath;
    
    File currentFile = new File(currentDir);
    File filepathFile = new File(filepath);
    
    try
    {
      // Get the canonical paths
      String currentFileCan = currentFile.getCanonicalPath();
      String filepathFileCan = filepathFile.getCanonicalPath();
      
      // If the filepath is not deeper than the current directory then return
      // the filepath unchanged
      if (!filepathFileCan.equals(currentFileCan) && !filepathFileCan.startsWith(currentFileCan + File.separator)) return filepath;
      
      // With working directory /work, the path /work/scripts/sub gives scripts/sub. A path equal
      // to the working directory gives an empty string. Backslashes become forward slashes.
      return forwardSlash(removeLeadingSlash(filepathFileCan.substring(currentFileCan.length())));
    }
    catch (Exception e)
    {
      return filepath;
    }
  }
  
  /**
   * Gets the current working directory.
   * 
   * @return The current working directory.
   */
  private static String getCurrentDir()
  {
    return System.getProperty("user.dir");
  }
  
  /**
   * Replaces backslashes with forward slashes in a string
   * @param path The path to replace backslashes in.
   * @return A path with forward slashes instead of backslashes.
   */
  private static String forwardSlash(String path)
  {
    return path.replace('\\', '/');
  }
  
  /**
   * Removes a single slash from the start of a string. For example, /start
   * becomes start and \start becomes start and start stays start.
   * 
   * @param substring The string to remove the leading slash from.
   * @return The trimmed string without the leading slash, or the string
   *         unchanged if it does not start with a slash.
   */
  private static String removeLeadingSlash(String substring)
  {
    String trimmed = substring.trim();
    // Only one slash is removed, so //x becomes /x. Without a leading slash the input is returned
    // untrimmed; with one, surrounding whitespace is trimmed as well.
    if (!trimmed.startsWith("\\") && !trimmed.startsWith("/")) return substring;
    return trimmed.substring(1);
  }
  
  /**
   * If the text ends with .png, .gif or .jpg then returns true.
   * @param text The text to see if it is an image.
   * @return Returns true if the text ends with with .png, .gif or .jpg, false otherwise.
   */
  private static boolean isImage(String text)
  {
    // Tokens are lower-cased and unquoted first, so a quoted Logo.PNG counts. isScript, isData and
    // isUrl work the same way.
    String unquotedText = unquote(text.trim().toLowerCase());
    
    if (!unquotedText.endsWith(".png") && !unquotedText.endsWith(".gif") && !unquotedText.endsWith(".jpg")) return false;
    
    return true;
  }
  
  /**
   * Checks if a string represents a script filepath by seeing if it
   * ends with .txt or not.
   * 
   * @param text The text to see if it is a script.
   * @return Returns true if the text ends with .txt, false otherwise.
   */
  private static boolean isScript(String text)
  {
    String unquotedText = unquote(text.trim().toLowerCase());
    if (unquotedText.endsWith(".txt")) return true;
    return false;
  }
  
  /**
   * Checks if a string represents a data filepath by seeing if it
   * ends with .csv or not.
   * 
   * @param text The text to see if it is a dataset file.
   * @return Returns true if the text ends with .csv, false otherwise.
   */
  private static boolean isData(String text)
  {
    String unquotedText = unquote(text.trim().toLowerCase());
    if (unquotedText.endsWith(".csv")) return true;
    return false;
  }
  
  /**
   * Checks if a string represents a url by seeing if it starts with http://,
   * https:// or www.
   * 
   * @param text
   *          The text to see if it is a url.
   * @return Returns true if the text is a url, false otherwise.
   */
  private static boolean isUrl(String text)
  {
    String unquotedText = unquote(text.trim().toLowerCase());
    if (unquotedText.startsWith("http://") || unquotedText.startsWith("https://") || unquotedText.startsWith("www.")) return true;
    return false;
  }
  
  /**
   * Remove quotes around a quoted string.
   * @param text The text to remove quotes from.
   * @return A string without quotes around it.
   */
  private static String unquote(String text)
  {
    // A single character, including a lone quote, is returned unchanged. The text must start and
    // end with a quote to be unquoted, so two quotes alone become an empty string.
    if (text.length() <= 1) return text;
    if (!text.startsWith("\"") || !text.endsWith("\"")) return text;
    return text.substring(1, text.length()-1);
  }

  
  /**
   * Splits a string into a list of strings using delimiters. Will return empty
   * values or multiple delimiters. Any delimiters surrounded by protectors
   * are ignored but the protectors removed. The addProtection parameter
   * determines if protectors are removed from the return value or not.
   * Protectors are single characters such as double quotes.
   * Output: split = {"Command", "Link:\"www.google.com\"Text"}
   * Any sub levels of protectors protectDelimiter and endProtectDelimiter 
   * will be preserved.
   * Output: split = {"Command:", "Params=''abc'':''xyz''"}
   * 
   * @param s The string to be split into separate strings according to the
   *          delimiters.
   * @param delimiter The character used to determine when to split the
   *          string.
   * @param protectDelimiter The character to indicate that any delimiters
   *          are ignored until the endProtectDelimiter.
   * @param endProtectDelimiter The end character for the
   *        protectDelimiter.
   * @param addEmpty True if adding empty values when multiple delimiters are
   *          reached.
   * @param addProtection True if the protectDelimiter and
   *          endProtectDelimiter should be added.
   * @return A list of strings which result from splitting the strings.
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection)
  {
    // The protectors are passed again as sub-protectors. An earlier branch of the core splitter
    // always claims those characters first, so the sub-protection branches are never reached and
    // only one level of protection applies.
    return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter);
  }
  
  /**
   * Splits a string into a list of strings using delimiters. Will return empty
   * values or multiple delimiters. Any delimiters surrounded by protectors
   * are ignored but the protectors removed. The addProtection parameter
   * determines if protectors are removed from the return value or not.
   * Protectors are single characters such as double quotes.
   * Output: split = {"Command", "Link:\"www.google.com\"Text"}
   * Any sub levels of protectors protectDelimiter and endProtectDelimiter 
   * will be preserved.
   * Output: split = {"Command:", "Params=''abc'':''xyz''"}
   * To protect double quotes in the parameters they must be preprocessed with
   * backslashes.
   * Output: split = {"Command", "GeneralText=\"Show the \"Audited\" for the condition\""} 
   * Should be preprocessed as: 
   * Command GeneralText=\"Show the \\"Audited\\" for the condition\"
   * To display a backslash instead of escape the double quotes:
   * Output: split = {"Command", "GeneralText=\\\"Show the \\"Audited\\" for the condition\\\""} 
   * Should be preprocessed as: 
   * Command GeneralText=\\\"Show the \\\\\"Audited\\\\\" for the condition\\\"
   * 
   * @param s The string to be split into separate strings according to the
   *          delimiters.
   * @param delimiter The character used to determine when to split the
   *          string.
   * @param protectDelimiter The character to indicate that any delimiters
   *          are ignored until the endProtectDelimiter.
   * @param endProtectDelimiter The end character for the
   *          protectDelimiter.
   * @param addEmpty True if adding empty values when multiple delimiters are
   *          reached.
   * @param addProtection True if the protectDelimiter and
   *          endProtectDelimiter should be added.
   * @param escapeProtector True if supporting escaping the protect
   *          delimiters with a backslash. Double backslash \\ to display single
   *          backslash.
   * @return A list of strings which result from splitting the strings.
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, boolean escapeProtector)
  {
    // As above, the protectors double as sub-protectors, so only one protection level applies.
    // Backslash escaping depends on escapeProtector.
    return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter, escapeProtector);
  }

  /**
   * Splits a string into a list of strings using delimiters. Will return empty
   * values or multiple delimiters. Any delimiters surrounded by protectors
   * are ignored but the protectors removed. The addProtection parameter
   * determines if protectors are removed from the return value or not.
   * Protectors are single characters such as double quotes.
   * Output: split = {"Command", "Link:\"www.google.com\"Text"}
   * Any sub levels of protectors subProtectDelimiter and subEndProtectDelimiter 
   * will be preserved to allow multiple levels of protectors within the protect
   * delimiters.
   * Output: split = {"Command:", "Params=''abc'':''xyz''"}
   * 
   * @param s The string to be split into separate strings according to the
   *          delimiters.
   * @param delimiter The character used to determine when to split the
   *          string.
   * @param protectDelimiter The character to indicate that any delimiters
   *          are ignored until the endProtectDelimiter.
   * @param endProtectDelimiter The end character for the
   *          protectDelimiter.
   * @param addEmpty True if adding empty values when multiple delimiters are
   *          reached.
   * @param addProtection True if the protectDelimiter and
   *          endProtectDelimiter should be added.
   * @param subProtectDelimiter The character to indicate that any delimiters
   *          are ignored until the endProtectDelimiter.
   * @param subEndProtectDelimiter The end character for the
   *          protectDelimiter.
   * @return A list of strings which result from splitting the strings.
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter)
  {
    // Escaping is off here, so backslashes are kept as ordinary characters.
    return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, subProtectDelimiter, subEndProtectDelimiter, false);
  }
  
  /**
   * Splits a string into a list of strings using delimiters. Will return empty
   * values or multiple delimiters. Any delimiters surrounded by protectors
   * are ignored but the protectors removed. The addProtection parameter
   * determines if protectors are removed from the return value or not.
   * Protectors are single characters such as double quotes.
   * Output: split = {"Command", "Link:\"www.google.com\"Text"}
   * Any sub levels of protectors subProtectDelimiter and subEndProtectDelimiter 
   * will be preserved to allow multiple levels of protectors within the protect
   * delimiters.
   * Output: split = {"Command:", "Params=''abc'':''xyz''"}
   * To protect double quotes in the parameters they must be preprocessed with
   * backslashes.
   * Output: split = {"Command", "GeneralText=\"Show the \"Audited\" for the condition\""} 
   * Should be preprocessed as: 
   * Command GeneralText=\"Show the \\"Audited\\" for the condition\"
   * To display a backslash instead of escape the double quotes:
   * Output: split = {"Command", "GeneralText=\\\"Show the \\"Audited\\" for the condition\\\""} 
   * Should be preprocessed as: 
   * Command GeneralText=\\\"Show the \\\\\"Audited\\\\\" for the condition\\\"
   * 
   * @param s The string to be split into separate strings according to the
   *          delimiters.
   * @param delimiter The character used to determine when to split the
   *          string.
   * @param protectDelimiter The character to indicate that any delimiters
   *          are ignored until the endProtectDelimiter.
   * @param endProtectDelimiter The end character for the
   *          protectDelimiter.
   * @param addEmpty True if adding empty values when multiple delimiters are
   *          reached.
   * @param addProtection True if the protectDelimiter and
   *          endProtectDelimiter should be added.
   * @param subProtectDelimiter The character to indicate that any delimiters
   *          are ignored until the endProtectDelimiter.
   * @param subEndProtectDelimiter The end character for the
   *          protectDelimiter.
   * @param escapeProtector True if supporting escaping the protect
   *          delimiters with a backslash. Double backslash \\ to display single
   *          backslash.
   * @return A list of strings which result from splitting the strings.
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter,
      char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter,
      char subEndProtectDelimiter, boolean escapeProtector)
  {
    // Tokens are built character by character. isProtected counts open protectors; it only takes 0
    // or 1 when start and end protector are the same character. isSubProtected counts nested
    // sub-protectors, and while it is above zero, protectors are copied as plain characters.
    char nextChar;
    List<String> v = new ArrayList<String>();
    StringBuffer b = new StringBuffer();
    int isProtected = 0;
    int isSubProtected = 0;
    boolean escapeProtectorActive = false;
    
    for (int i = 0; i < s.length(); i++)
    {
      nextChar = s.charAt(i);
      
      // With escaping on, a backslash is dropped and the next character is taken literally, so a
      // delimiter or quote after it never splits or toggles protection. The input a\"b gives a"b.
      // A backslash before any other character is kept, so a\x stays a\x. A lone backslash at the
      // very end is dropped.
      if (escapeProtector)
      {
        // If the escape protector is active then escape the next character
        if (escapeProtectorActive)
        {
          // If not one of the special characters then add the escape
          // character so that it also is displayed
          if (nextChar != delimiter && nextChar != protectDelimiter && nextChar != endProtectDelimiter)
          {
            b.append('\\');
          }
  
          b.append(nextChar);
          escapeProtectorActive = false;
          continue;
        }
        // If the character is the escape character then toggle escaping of
        // the next character and remove the escape character
        else if (nextChar == '\\')
        {
          escapeProtectorActive = true;
          continue;
        }
      }
      
      // If not protected then delimiters split the string into a new list
      // item
      if (isProtected == 0 && isSubProtected == 0 && nextChar == delimiter)
      {
        // If appending empty strings then add the empty string
        if (b.length() == 0)
        {
          // With addEmpty false, runs of delimiters collapse: "a  b" gives a and b. With it true,
          // the same input gives a, an empty string and b, and a leading delimiter gives a leading
          // empty string.
          if (addEmpty)
          {
            v.add(b.toString());
            b = new StringBuffer();
          }
        }
        // List item has content so add it to the list and start
        // a new list item.
        else
        {
          v.add(b.toString());
          b = new StringBuffer();
        }
      }
      // If the protection delimiter is the end protect delimiter then
      // the character is protected if it is the opposite for the current
      // protection status.
      // If inside the protection then protectors and delimiters are
      // added to the list item.
      // If outside protection then protectors and delimiters add a new
      // list item.
      else
      if (protectDelimiter == endProtectDelimiter && nextChar == protectDelimiter &&
          isSubProtected == 0)
      {
        // Toggle protected status
        if (isProtected == 0)
        {
          isProtected = 1;
        }
        else
        {
          isProtected = 0;
        }
        
        // With addProtection the quotes stay in the token, so Click "a b" splits into Click and "a
        // b"; without it the second token is a b. Quoted and unquoted text that touch form one
        // token, as in a"b c"d.
        if (addProtection)
        {
          b.append(nextChar);
        }
      }
      // If there are not sub protected quotes then increase the
      // protection level. If there is sub protection then ignore it.
      else if (nextChar == protectDelimiter && isSubProtected == 0)
      {
        isProtected++;
        
        if (addProtection)
        {
          b.append(nextChar);
        }
      }
      // If there are not sub protected quotes then decrease the
      // protection level. If there is sub protection then ignore it.
      else if (nextChar == endProtectDelimiter && isSubProtected == 0)
      {
        // An end protector with no open protection leaves the level at zero instead of going
        // negative, so later delimiters still split.
        if (isProtected > 0)
        {
          isProtected--;
        }
        
        if (addProtection)
        {
          b.append(nextChar);
        }
      }
      // Increase the sub protected level so that delimiters can be
      // protected from being seen as protectors
      else if (nextChar == subProtectDelimiter)
      {
        isSubProtected++;
        b.append(nextChar);
      }
      // Decrease the sub protected level
      else if (nextChar == subEndProtectDelimiter)
      {
        if (isSubProtected > 0)
        {
          isSubProtected--;
        }
        
        b.append(nextChar);
      }
      // Add any character to the list item
      else
      {
        b.append(nextChar);
      }
    }
    
    // Add the last list item
    if (b.length() == 0)
    {
      // With addEmpty, a trailing delimiter yields a final empty string. An unterminated protected
      // section is still added as the last token.
      if (addEmpty)
      {
        v.add(b.toString());
      }
    }
    else
    {
      v.add(b.toString());
    }
    
    return v;
  }

  /**
   * Gets the name of the file from a filepath
   * @param path The path to remove any parent folders.
   * @return A filename without any parent folders.
   */
  private static String getFilename(String path)
  {
    return new File(path).getName();
  }
  
  public String getTestHistoryFilename()
  {
    return testHistoryFilename;
  }
  
  public void setTestHistoryFilename(String testHistoryFilename)
  {
    this.testHistoryFilename = testHistoryFilename;
  }
  
  public String getTestHistoryBackupFilename()
  {
    return testHistoryBackupFilename;
  }
  
  public void setTestHistoryBackupFilename(String testHistoryBackupFilename)
  {
    this.testHistoryBackupFilename = testHistoryBackupFilename;
  }
  
  public String getTestStepsFilename()
  {
    return testStepsFilename;
  }
  
  public void setTestStepsFilename(String testStepsFilename)
  {
    this.testStepsFilename = testStepsFilename;
  }
  
  public String getTestStepsBackupFilename()
  {
    return testStepsBackupFilename;
  }
  
  public void setTestStepsBackupFilename(String testStepsBackupFilename)
  {
    this.testStepsBackupFilename = testStepsBackupFilename;
  }
  
  public String getTestSummaryTemplateFilename()
  {
    return testSummaryTemplateFilename;
  }
  
  public void setTestSummaryTemplateFilename(String testSummaryTemplateFilename)
  {
    this.testSummaryTemplateFilename = testSummaryTemplateFilename;
  }
  
  public String getTestStepDurationTemplateFilename()
  {
    return testStepDurationTemplateFilename;
  }
  
  public void setTestStepDurationTemplateFilename(String testStepDurationTemplateFilename)
  {
    this.testStepDurationTemplateFilename = testStepDurationTemplateFilename;
  }

  public String getTestHistoryTemplateFilename()
  {
    return testHistoryTemplateFilename;
  }

  public void setTestHistoryTemplateFilename(String testHistoryTemplateFilename)
  {
    this.testHistoryTemplateFilename = testHistoryTemplateFilename;
  }

  public static Properties getParameterProperties()
  {
    return parameterProperties;
  }

  public static void setParameterProperties(Properties parameterProperties)
  {
    ReportGenerator.parameterProperties = parameterProperties;
  }

  public String getImageFolder()
  {
    return imageFolder;
  }

  public void setImageFolder(String imageFolder)
  {
    this.imageFolder = imageFolder;
  }
  
  /**
   * Adds the root folder from script parameters to a filepath if the filepath is relative.
   * @param filepath The filepath to add the root folder to if needed.
   * @param scriptParameters The parameter values which determine what the RootFolder value was previously.
   * @return A filepath with the root folder added to the filepath if the filepath is relative.
   */
  static String addRootFolder(String filepath, Properties scriptParameters)
  {
    // A relative path is resolved under RootFolder when that is set: RootFolder /proj and
    // img/a.png give /proj/img/a.png. scriptParameters must not be null.
    if (new File(filepath).isAbsolute()) return filepath;
    
    String rootFolder = scriptParameters.getProperty("RootFolder");
    
    if (rootFolder == null) return filepath;
    
    File file = new File(rootFolder, filepath);
    return file.getPath();
  }

  public int getMaxNoHistoryItems()
  {
    return maxNoHistoryItems;
  }

  public void setMaxNoHistoryItems(int maxNoHistoryItems)
  {
    this.maxNoHistoryItems = maxNoHistoryItems;
  }
}
