/*
 * MIDlet entry point that keeps static references to itself and one Game; startApp builds and
 * shows the Game only once, so resuming after a pause reuses it.
 */
package BrinoVex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
   static Game game = null;
   static CatMID      midlet;

   public CatMID() {
      midlet = this;
   }

   public void destroyApp(boolean unconditional) {
   }

   static Display getDisplay() {
      return Display.getDisplay(midlet);
   }

   public void pauseApp() {
   }
   /**
    * game is null until startApp runs, so shutdown needs startApp first.
    */
   public static void shutdown() {
      game.stopGame();
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      midlet = null;
   }
   public void startApp() {
      if (game == null) {
         game = new Game(this);
         game.showScreen(game);
      }
   } // startApp

}

// End of file.
