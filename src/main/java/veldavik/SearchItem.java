/*
 * Holds one of three kinds of search input: an image, a number of scroll steps, or a key string,
 * depending on which constructor is used. isImage and isKeys test which reference is set; an item
 * with neither set is the scroll kind, whose step count defaults to zero.
 */
package veldavik;

import java.awt.image.BufferedImage;

public class SearchItem {
   private BufferedImage image = null;
   private int scrollSteps = 0;
   private String keys = null;

   public SearchItem(BufferedImage image) {
      this.image = image;
   }

   public SearchItem(int scrollSteps) {
      this.scrollSteps = scrollSteps;
   }

   public SearchItem(String keys) {
      this.keys = keys;
   }

   public boolean isImage() {
      if (image != null)
         return true;
      else
         return false;
   }

   public boolean isKeys() {
      if (keys != null)
         return true;
      else
         return false;
   }

   public BufferedImage getImage() {
      return image;
   }

   public int getScrollSteps() {
      return scrollSteps;
   }

   public String getKeys() {
      return keys;
   }

}
