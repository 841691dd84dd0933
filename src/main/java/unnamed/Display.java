/*
 * Runs a full-screen MIDP canvas with its own loop thread that repaints, calls update with the
 * elapsed time, and sleeps about 60 ms between frames. Key events are passed to the current
 * BaseWindow, and only one screen is shown at a time, with hide and show called as it changes. The
 * constructor stores the platform display and itself in statics, so the static accessors work only
 * after one instance exists. Calling start the first time launches the thread; after pause it
 * wakes the loop again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public abstract class Display extends Canvas implements Runnable {
   private boolean running = false;
   private boolean paused = false;
   private Thread thread;
   /**
    * Monitor the loop thread waits on while paused and that resume notifies.
    */
   private Object lock = new Object();
   protected BaseWindow screen;
   private static javax.microedition.lcdui.Display display;
   private static Display instance;

   public Display(MIDlet midlet) {
      super();
      this.init(midlet);
   }

   private synchronized void init(MIDlet midlet) {
      display = javax.microedition.lcdui.Display.getDisplay(midlet);
      instance = this;
      this.setFullScreenMode(true);
   }

   public abstract void update(long elapsed);

   public static javax.microedition.lcdui.Display getDisplay() {
      return display;
   }

   public static Display getInstance() {
      return instance;
   }

   /**
    * Hides the old screen before showing the new one; passing null just hides the current screen.
    */
   protected void setScreen(BaseWindow screen) {
      if(this.screen != null) {
         this.screen.hide();
      }

      this.screen = screen;
      if(this.screen != null) {
         this.screen.show();
      }

   }

   public static void setCurrent(BaseWindow screen) {
      instance.setScreen(screen);
   }

   public static BaseWindow getScreen() {
      return instance.screen;
   }

   public void onKeyHeld(int keyCode) {
   }

   /**
    * Routes repeats to handleKeyAction, presses to handleKey, and releases to handleTouch.
    */
   protected void keyRepeated(int keyCode) {
      if(this.screen != null) {
         this.screen.handleKeyAction(keyCode);
      }

   }

   protected void keyPressed(int keyCode) {
      if(this.screen != null) {
         this.screen.handleKey(keyCode);
      }

   }

   protected void keyReleased(int keyCode) {
      if(this.screen != null) {
         this.screen.handleTouch(keyCode);
      }

   }

   protected void pointerPressed(int x, int y) {
   }

   /**
    * Sets the current screen again, which hides and re-shows it, then wakes the loop thread
    * blocked in run.
    */
   private synchronized void resume() {
      this.paused = false;
      BaseWindow current = this.screen;
      instance.setScreen(current);
      synchronized(this.lock) {
         this.lock.notifyAll();
      }
   }

   /**
    * Sets only the flag; the loop blocks at the top of its next frame, not straight away.
    */
   protected final synchronized void pause() {
      this.paused = true;
   }

   protected final void start() {
      if(this.thread == null) {
         this.thread = new Thread(this);
         this.thread.setPriority(Thread.MAX_PRIORITY);
         this.thread.start();
      } else if(this.paused) {
         this.resume();
      }

   }

   public void run() {
      // Declared outside the try, so the frame count and last time carry on after an exception
      // restarts the inner loop.
      long lastTime = 0L;
      int frames = 0;

      while(true) {
         try {
            while(true) {
               synchronized(this.lock) {
                  while(this.paused) {
                     try {
                        this.lock.wait();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }

               long now = System.currentTimeMillis();
               // Only asks for a repaint; the paint itself runs on the UI thread.
               this.repaint();
               long elapsed = now - lastTime;
               lastTime = now;
               // Caps a long gap, such as the first frame when lastTime is 0 or the time after a
               // pause, at 200 ms so update never jumps too far in one step.
               if(elapsed > 200L) {
                  elapsed = 200L;
               }

               this.update(elapsed);
               // Asks for garbage collection every tenth frame, about every 600 ms plus frame
               // work.
               if(++frames == 10) {
                  System.gc();
                  frames = 0;
               }

               Thread.sleep(60L);
            }
         } catch (RuntimeException e) {
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
