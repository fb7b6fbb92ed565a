package veldavik;

import java.awt.Rectangle;

/**
 * The purpose of this class is to be a simple data model
 * containing both the full and the default screen bounds.
 *
 */
public class ScreenBounds {
   private Rectangle fullScreenBounds;
   private Rectangle defaultScreenBounds;

   /**
    * Both rectangles are kept exactly as passed in, with no null check, and the setters replace
    * them the same way.
    */
   public ScreenBounds(Rectangle fullScreenBounds, Rectangle defaultScreenBounds) {
      this.fullScreenBounds = fullScreenBounds;
      this.defaultScreenBounds = defaultScreenBounds;
   }

   public Rectangle getFullScreenBounds() {
      return fullScreenBounds;
   }

   /**
    * Either bounds can be replaced on its own; nothing keeps the two consistent.
    */
   public void setFullScreenBounds(Rectangle fullScreenBounds) {
      this.fullScreenBounds = fullScreenBounds;
   }

   public Rectangle getDefaultScreenBounds() {
      return defaultScreenBounds;
   }

   public void setDefaultScreenBounds(Rectangle defaultScreenBounds) {
      this.defaultScreenBounds = defaultScreenBounds;
   }
   
}
