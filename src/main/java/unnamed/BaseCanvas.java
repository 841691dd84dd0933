/*
 * Full-screen MIDP canvas that drives one active Screen at a time. The constructor records the
 * display, the MIDlet and itself as the static current instance, and key events go to whichever
 * Screen is current. start() launches a max-priority thread that repaints, calls the subclass's
 * update with the elapsed time and sleeps 60 ms per frame. pause() and start() toggle a flag under
 * the canvas lock; the loop waits on that lock while paused.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends Canvas implements Runnable {

	
	private boolean stopped = false;
	private boolean paused = false;
	protected static MIDlet midlet;
	protected static Screen screen;
	private static Display display;
	private Thread thread;

	private static BaseCanvas current;

	
	public BaseCanvas(final MIDlet midlet) {
		this.initDisplay(midlet);
	}

	/**
	 * Screen size is stored portrait-first: if the width exceeds the height the two are swapped,
	 * so a 320x240 canvas is recorded as 240 wide and 320 high.
	 */
	private synchronized void initDisplay(final MIDlet mid) {
		display = Display.getDisplay(mid);
		BaseCanvas.current = this;
		BaseCanvas.midlet = mid;
		this.setFullScreenMode(true);
		Globals.screenWidth = this.getWidth();
		Globals.screenHeight = this.getHeight();
		if (Globals.screenWidth > Globals.screenHeight) {
			final int tmp = Globals.screenWidth;
			Globals.screenWidth = Globals.screenHeight;
			Globals.screenHeight = tmp;
		}
	}

	public abstract void update(long p0);

	public static Display getDisplay() {
		return display;
	}

	public static BaseCanvas getInstance() {
		return BaseCanvas.current;
	}

	/**
	 * onExit runs on the outgoing screen before onEnter on the incoming one; with null set, key
	 * events are dropped.
	 */
	protected void setScreen(final Screen screen) {
		if (BaseCanvas.screen != null) {
			BaseCanvas.screen.onExit();
		}
		BaseCanvas.screen = screen;
		if (BaseCanvas.screen != null) {
			BaseCanvas.screen.onEnter();
		}
	}

	public static void setCurrent(final Screen screen) {
		BaseCanvas.current.setScreen(screen);
	}

	public static Screen getScreen() {
		return BaseCanvas.screen;
	}

	public void onKeyEvent(final int key) {
	}

	protected void keyRepeated(final int key) {
		if (BaseCanvas.screen != null) {
			BaseCanvas.screen.onKeyRepeat(key);
		}
	}

	protected void keyPressed(final int key) {
		if (BaseCanvas.screen != null) {
			BaseCanvas.screen.onKey(key);
		}
	}

	protected void keyReleased(final int key) {
		if (BaseCanvas.screen != null) {
			BaseCanvas.screen.onKeyRelease(key);
		}
	}

	protected void pointerPressed(final int x, final int y) {
	}

	/**
	 * Setting the same screen again runs its onExit/onEnter pair after the pause; notify wakes the
	 * run loop waiting on this lock.
	 */
	private synchronized void resumeRun() 
	{
		paused = false;
		
		Screen tmp = BaseCanvas.screen;
		current.setScreen(tmp);
		notify();
	}

	public final synchronized void pause() {
		paused = true;
	}

	/**
	 * Only the first call creates the thread; later calls resume a paused loop and otherwise do
	 * nothing.
	 */
	public final void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} else if (paused) {
			resumeRun();
		}
	}

	public void run() {
		long lastRunTime = 0L;
		int gccollect = 0;

		while (true) {
			try {
				synchronized (this) {
					while (paused) {
						try {
							wait();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
				
				long curtime = System.currentTimeMillis();
				repaint();

				// On the first frame lastRunTime is 0, so the delta is huge; the 200 ms cap also
				// limits the jump after a long pause.
				long deltat = curtime - lastRunTime;
				lastRunTime = curtime;
				if (deltat > 200L) {
					deltat = 200L;
				}
				update(deltat);
				// A garbage collection is forced every tenth frame.
				++gccollect;
				if (gccollect == 10) {
					System.gc();
					gccollect = 0;
				}
				Thread.sleep(60L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

}
