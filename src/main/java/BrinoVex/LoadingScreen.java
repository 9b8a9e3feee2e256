/*
 * Shows a red fill inside a white outline on black, sized from Game's screen dimensions. Callers
 * set progress directly with setProgress, or in increments with setStep then advance, which caps
 * value at maxValue. The repaint thread reads these fields at each paint, and showNotify and
 * hideNotify start and stop it through the shared thread field.
 */
package BrinoVex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen progress bar that repaints itself on its own thread.
 */

public class LoadingScreen extends FullCanvas implements Runnable {

   int    value     = 0;
   int    maxValue  = 100;
   int    step      = 1;
   int    barHeight;
   int    barWidth;
   Thread thread    = null;

   /**
    * Starts the repaint thread at construction, so a later showNotify finds a thread and starts no
    * second one.
    */
   public LoadingScreen() {
      barHeight = Game.screenHeight / 8;
      barWidth = Game.screenWidth - 20;
      thread = new Thread(this);
      thread.start();
   }

   public void paint(Graphics g) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(0xFF0000);
      // Fill width scales value into barWidth, e.g. value 50, maxValue 100 and barWidth 156 give
      // 78; maxValue must be non-zero.
      int w = value * barWidth / maxValue;
      g.fillRect(10, Game.screenHeight / 2 - barHeight / 2, w, barHeight);
      g.setColor(0xFFFFFF);
      g.drawRect(10, Game.screenHeight / 2 - barHeight / 2, barWidth, barHeight);
   } // paint

   public void run() {
      long lastTime = System.currentTimeMillis();
      int sleepTime = 60;

      // Runs until hideNotify drops the thread; showNotify starts a new one.
      while (thread == Thread.currentThread()) {
         try {
            repaint();
            long curTime = System.currentTimeMillis();
            // Sleeps only for what remains of the 60 ms period, so time spent in the loop doesn't
            // stretch the interval.
            if (curTime - lastTime < sleepTime)
               thread.sleep(sleepTime - (curTime - lastTime));
            lastTime = System.currentTimeMillis();
         } catch (Exception e) {}
      }
   }

   protected void showNotify() {
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   protected void hideNotify() {
      thread = null;
   }

   public void setProgress(int value, int maxValue) {
      this.value = value;
      this.maxValue = maxValue;
   }

   public void setStep(int step) {
      this.step = step;
   }

   public void advance() {
      value += step;
      if (value > maxValue) {
         value = maxValue;
      }
   }
}
