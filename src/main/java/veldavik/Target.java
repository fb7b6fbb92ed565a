/*
 * A candidate screen point scored by hits, misses, accumulated distance and a count of remaining
 * chances, with found and exist flags for four quadrants. Sorting uses the raw Comparable: more
 * hits come first, and among equal hits the smaller distance comes first. Nothing inside the class
 * links the quadrant flags to the point or the counters; only their setters change them.
 */
package veldavik;

import java.awt.Point;

public class Target implements Comparable {
   private Point point;
   private int hits = 0;
   private int misses = 0;
   private int distance = 0;
   private int chances = 0;
   private boolean quadrant1Found = false;
   private boolean quadrant2Found = false;
   private boolean quadrant3Found = false;
   private boolean quadrant4Found = false;
   private boolean quadrant1Exist = false;
   private boolean quadrant2Exist = false;
   private boolean quadrant3Exist = false;
   private boolean quadrant4Exist = false;

   public int getDistance() {
      return distance;
   }

   public void setDistance(int distance) {
      this.distance = distance;
   }

   /**
    * Adds to the running total instead of replacing it, so distance can be the sum of several
    * measurements.
    */
   public void increaseDistance(int distance) {
      this.distance += distance;
   }

   public Target(Point point) {
      this.point = point;
   }

   public Target(Point point, int hits) {
      this.point = point;
      this.hits = hits;
   }

   public Target(Point point, int hits, int misses) {
      this.point = point;
      this.hits = hits;
      this.misses = misses;
   }

   public Point getPoint() {
      return point;
   }

   public void setPoint(Point point) {
      this.point = point;
   }

   public int getHits() {
      return hits;
   }

   public void setHits(int hits) {
      this.hits = hits;
   }

   public void increaseHits() {
      hits++;
   }

   public void increaseHits(int no) {
      hits += no;
   }

   public void increaseMisses() {
      misses++;
   }

   public int getMisses() {
      return misses;
   }

   public void setMisses(int misses) {
      this.misses = misses;
   }

   public int getChances() {
      return chances;
   }

   /**
    * True only for a strictly positive count.
    */
   public boolean hasChances() {
      if (chances > 0) {
         return true;
      }
      return false;
   }

   public void setChances(int chances) {
      this.chances = chances;
   }

   public void increaseChances() {
      chances++;
   }

   public void increaseChances(int no) {
      chances += no;
   }

   /**
    * Stops at zero, so calling it when chances is already 0 leaves it at 0 and hasChances stays
    * false.
    */
   public void reduceChances() {
      if (chances > 0)
         chances--;
   }

   public boolean isQuadrant1Found() {
      return quadrant1Found;
   }

   public void setQuadrant1Found(boolean quadrant1Found) {
      this.quadrant1Found = quadrant1Found;
   }

   public boolean isQuadrant2Found() {
      return quadrant2Found;
   }

   public void setQuadrant2Found(boolean quadrant2Found) {
      this.quadrant2Found = quadrant2Found;
   }

   public boolean isQuadrant3Found() {
      return quadrant3Found;
   }

   public void setQuadrant3Found(boolean quadrant3Found) {
      this.quadrant3Found = quadrant3Found;
   }

   public boolean isQuadrant4Found() {
      return quadrant4Found;
   }

   public void setQuadrant4Found(boolean quadrant4Found) {
      this.quadrant4Found = quadrant4Found;
   }

   /**
    * The argument is cast without a check, so a non-Target throws ClassCastException. Example: A
    * with 5 hits and distance 10 against B with 5 hits and distance 4 gives 10-4=6, so B sorts
    * first. A against C with 7 hits gives 7-5=2, so C sorts first.
    */
   public int compareTo(Object o) {
      Target compareTo = (Target) o;
      if (compareTo.getHits() == getHits()) {
         return getDistance() - compareTo.getDistance();
      } else {
         return compareTo.getHits() - getHits();
      }
   }

   public boolean isQuadrant1Exist() {
      return quadrant1Exist;
   }

   public void setQuadrant1Exist(boolean quadrant1Exist) {
      this.quadrant1Exist = quadrant1Exist;
   }

   public boolean isQuadrant2Exist() {
      return quadrant2Exist;
   }

   public void setQuadrant2Exist(boolean quadrant2Exist) {
      this.quadrant2Exist = quadrant2Exist;
   }

   public boolean isQuadrant3Exist() {
      return quadrant3Exist;
   }

   public void setQuadrant3Exist(boolean quadrant3Exist) {
      this.quadrant3Exist = quadrant3Exist;
   }

   public boolean isQuadrant4Exist() {
      return quadrant4Exist;
   }

   public void setQuadrant4Exist(boolean quadrant4Exist) {
      this.quadrant4Exist = quadrant4Exist;
   }
}
