/*
 * Accumulates timing samples for one script step: the constructor records the first duration and
 * addDuration appends more. Minimum, maximum and average are recomputed over all samples on every
 * call. Instances order by the lowercased file name joined directly to the lowercased step name.
 */
package veldavik;

import java.util.ArrayList;
import java.util.List;

public class StepStat implements Comparable<StepStat> {
   private String scriptPath;
   private String scriptFilename;
   private String step;
   private String date;
   private String time;
   private List<Long> durations = new ArrayList<Long>();
   

   public StepStat(String scriptPath, String scriptFilename, String step, String date, String time, long duration) {
      this.scriptPath = scriptPath;
      this.scriptFilename = scriptFilename;
      this.step = step;
      this.date = date;
      this.time = time;
      durations.add(duration);
   }
  
   
   public String getScriptPath() {
      return scriptPath;
   }

   public void setScriptPath(String scriptPath) {
      this.scriptPath = scriptPath;
   }

   public String getStep() {
      return step;
   }

   public void setStep(String step) {
      this.step = step;
   }

   public String getDate() {
      return date;
   }

   public void setDate(String date) {
      this.date = date;
   }

   public String getTime() {
      return time;
   }

   public void setTime(String time) {
      this.time = time;
   }
   
   public int getNoDurations() {
      return durations.size();
   }
   
   /**
    * Starts from the first sample; because the constructor always adds one, the list is never
    * empty here.
    */
   public long getMinDuration() {
      long min = durations.get(0);
      for (long d : durations) {
         if (d < min)
            min = d;
      }
      return min;
   }
   
   public long getMaxDuration() {
      long max = durations.get(0);
      for (long d : durations) {
         if (d > max)
            max = d;
      }
      return max;
   }
   
   /**
    * Integer division truncates, e.g. samples 3 and 4 give a total of 7 and an average of 3.
    */
   public long getAverageDuration() {
      long total = 0;
      for (long d : durations) {
         total += d;
      }
      return total / durations.size();
   }
   
   public void addDuration(long duration) {
      durations.add(duration);
   }


   public String getScriptFilename() {
      return scriptFilename;
   }


   public void setScriptFilename(String scriptFilename) {
      this.scriptFilename = scriptFilename;
   }


   /**
    * Both sides are built as lowercased file name followed immediately by lowercased step name, so
    * differences in case are ignored.
    */
   @Override
   public int compareTo(StepStat compareTo) {
      String compareString = scriptFilename.toLowerCase() + step.toLowerCase();
      String compareToString = compareTo.getScriptFilename().toLowerCase() + compareTo.getStep().toLowerCase();
      return compareString.compareTo(compareToString);
   }
}
