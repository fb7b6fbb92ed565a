/*
 * Keeps the run history of one script. Each added TestStat is appended to the history and counted
 * as passed or failed, depending on whether it reports any failures. The outcome of the last added
 * result is kept as latestTestPassed. Instances sort by file name ignoring case, using a lowercase
 * copy that is refreshed whenever the name is set.
 */
package veldavik;

import java.util.ArrayList;
import java.util.List;

public class ScriptStat implements Comparable<ScriptStat> {
   private String scriptFilename;
   private String scriptFilenameLowercase;
   private int noTestsPassed;
   private int noTestsFailed;
   private List<TestStat> testHistory = new ArrayList<TestStat>();
   private boolean latestTestPassed = false;

   public ScriptStat(String scriptFilename) {
      this.scriptFilename = scriptFilename;
      this.scriptFilenameLowercase = scriptFilename.toLowerCase();
   }

   /**
    * A result with zero failures counts as passed; the flag is overwritten on each call, so it
    * always reflects the most recently added result.
    */
   public void addTestStat(TestStat testStat) {
      testHistory.add(testStat);
      if (testStat.getNoFailed() > 0) {
         noTestsFailed++;
         latestTestPassed = false;
      } else {
         noTestsPassed++;
         latestTestPassed = true;
      }

   }

   public List<TestStat> getTestStatHistory() {
      return testHistory;
   }

   /**
    * Returns the newest maxNoItems entries in insertion order, e.g. a history of 10 with
    * maxNoItems 3 yields indices 7, 8 and 9; when the history already fits, the live list itself
    * is returned rather than a copy.
    */
   public List<TestStat> getTestStatHistory(int maxNoItems) {
      if (testHistory.size() <= maxNoItems) {
         return testHistory;
      } else {
         int firstIndex = testHistory.size() - maxNoItems;
         List<TestStat> testHistoryList = new ArrayList<TestStat>();
         for (int i = firstIndex; i < testHistory.size(); i++) {
            TestStat testStat = testHistory.get(i);
            testHistoryList.add(testStat);
         }
         return testHistoryList;
      }
   }

   public String getScriptFilename() {
      return scriptFilename;
   }

   public void setScriptFilename(String scriptFilename) {
      this.scriptFilename = scriptFilename;
      this.scriptFilenameLowercase = scriptFilename.toLowerCase();
   }

   public int getNoTests() {
      return noTestsPassed + noTestsFailed;
   }

   public int getNoTestsPassed() {
      return noTestsPassed;
   }

   public int getNoTestsFailed() {
      return noTestsFailed;
   }

   /**
    * Compares the stored lowercase names, so "Calc.txt" and "calc.txt" compare as equal.
    */
   @Override
   public int compareTo(ScriptStat compareToScriptStat) {
      return getScriptFilenameLowercase().compareTo(compareToScriptStat.getScriptFilenameLowercase());
   }

   public boolean isLatestTestPassed() {
      return latestTestPassed;
   }

   /**
    * Changes only the flag; the passed and failed counters are left as they are.
    */
   public void setLatestTestPassed(boolean latestTestPassed) {
      this.latestTestPassed = latestTestPassed;
   }

   public String getScriptFilenameLowercase() {
      return scriptFilenameLowercase;
   }

}
