/*
 * Shows text as a wrapped, paged box and reports when the user or a timer closes it. The
 * constructor wraps the text to nine tenths of the screen width and sizes the page. update is
 * called each tick to handle paging keys, closing keys, an optional deadline and an idle timeout,
 * and paint draws the current page. Closing calls finish, which marks the scroller finished and
 * resumes the listener with 1 for success or 0 otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScroller {
   public boolean autoHide = true;
   private Font font;
   private int originX;
   private int originY;
   private int width;
   private int lineHeight;
   private int visibleLines;
   private int scrollOffset;
   private String[] lines;
   private int lineCount;
   private static int STATE_OFF = 0;
   private static int STATE_ONCE = 1;
   private static int STATE_LOOP = 2;
   /**
    * Holds one of the STATE constants, set by setOnce or setLoop; it picks which keys close the
    * box and which footer is drawn.
    */
   private int state;
   /**
    * Absolute deadline in milliseconds; 0 means no deadline.
    */
   private long endTime;
   private long lastInput;
   private boolean finished;
   private EtfVm listener;
   private boolean idleTimeoutEnabled;

   public TextScroller(String text) {
      this.font = GameTask.smallFont;
      this.state = STATE_OFF;
      this.idleTimeoutEnabled = true;
      if (text == null) {
         text = "";
      }

      this.width = Game.screenWidth * 9 / 10;
      this.lineHeight = GameTask.lineStep;
      this.scrollOffset = 0;
      // Wraps to the box width minus 8 pixels.
      this.lines = TextUtil.wrapText(text, this.width - 8, this.font);
      this.lineCount = this.lines.length;
      if (this.lineCount == 1) {
         this.visibleLines = 1;
      } else {
         // A page is 80% of the screen height in lines; a 320-pixel screen with 16-pixel lines
         // gives 16.
         int maxLines = Game.screenHeight * 8 / (10 * this.lineHeight);
         if (this.lineCount < maxLines) {
            this.visibleLines = this.lineCount;
         } else {
            this.visibleLines = maxLines;
         }
      }

      this.originX = -1;
      this.originY = -1;
      this.lastInput = System.currentTimeMillis();
   }

   public void update() {
      // Once finished, further calls do nothing, so the listener is resumed at most once.
      if (!this.finished) {
         try {
            // The deadline is checked before any key, so an expired timer closes with success even
            // if a key is down.
            if (this.endTime != 0L && System.currentTimeMillis() > this.endTime) {
               this.finish(true);
            } else if (this.autoHide && this.state == STATE_OFF && this.idleTimeoutEnabled && System.currentTimeMillis() > this.lastInput + 60000L + 5000L) {
               this.finish(false);
            } else {
               if (Game.hasKeyPressed()) {
                  this.lastInput = System.currentTimeMillis();
               }

               if (Game.checkKey(0, false) || Game.checkKey(2, false)) {
                  // Paging moves a whole page, and this guard keeps the offset at zero or above.
                  if (this.scrollOffset >= this.visibleLines) {
                     this.scrollOffset -= this.visibleLines;
                  }
               } else if (Game.checkKey(1, false) || Game.checkKey(3, false)) {
                  // Paging down stops once the offset passes lineCount - visibleLines, so the last
                  // page may be partial: with 10 lines and 4 per page, the offsets are 0, 4 and 8.
                  if (this.scrollOffset < this.lineCount - this.visibleLines) {
                     this.scrollOffset += this.visibleLines;
                  }
               } else if (this.scrollOffset < this.lineCount - this.visibleLines && (Game.checkKey(4, false) || Game.checkKey(16, false))) {
                  this.scrollOffset += this.visibleLines;
               }

               if (this.state == STATE_ONCE && (Game.checkKey(10, false) || Game.checkKey(9, false) || Game.checkKey(4, false) || Game.checkKey(16, false))) {
                  this.finish(true);
                  return;
               }

               if (this.state == STATE_LOOP) {
                  if (Game.checkKey(9, false) || Game.checkKey(4, false) || Game.checkKey(16, false)) {
                     this.finish(true);
                     return;
                  }

                  // In the loop state, key 10 closes with failure, while keys 9, 4 and 16 close
                  // with success.
                  if (Game.checkKey(10, false)) {
                     this.finish(false);
                     return;
                  }
               }

            }
         } finally {
            // Runs on the early returns too, clearing key state after every update unless
            // disableIdle was called.
            if (this.idleTimeoutEnabled) {
               Game.clearKeyBits();
            }

         }
      }
   }

   public void paint(Graphics g) {
      int start = this.scrollOffset;
      int end = this.scrollOffset + this.visibleLines;
      // Clamping the end lets a partial last page copy only the remaining lines.
      if (end > this.lineCount) {
         end = this.lineCount;
      }

      String[] displayLines = new String[end - start];

      for (int i = start; i < end; ++i) {
         displayLines[i - start] = this.lines[i];
      }

      // Footer mode 0, 1 or 3 follows the state and is passed to drawBox.
      int footerMode = 0;
      if (this.state == STATE_ONCE) {
         footerMode = 1;
      } else if (this.state == STATE_LOOP) {
         footerMode = 3;
      }

      TextUtil.drawBox(g, this.originX, this.originY, displayLines, null, null, footerMode);
   }

   public void setOnce() {
      this.state = STATE_ONCE;
   }

   public void setLoop() {
      this.state = STATE_LOOP;
   }

   public void setTimeout(long durationMs) {
      // The deadline counts from this call, not from construction.
      this.endTime = System.currentTimeMillis() + durationMs;
   }

   public void setListener(EtfVm listener) {
      this.listener = listener;
   }

   public void disableIdle() {
      this.idleTimeoutEnabled = false;
   }

   private void finish(boolean success) {
      this.finished = true;
      if (this.listener != null) {
         this.listener.resume(success ? 1 : 0);
      }

   }

   public boolean isFinished() {
      return this.finished;
   }
}
