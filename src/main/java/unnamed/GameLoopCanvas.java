/*
 * Base canvas that owns one game-loop thread and the Screen that is currently active. Construction
 * stores the Display and this instance in static fields, so showScreen and getCurrentScreen act on
 * the most recently constructed canvas. start creates the loop thread on its first call and
 * resumes the loop after pause. Each pass repaints, calls update with the elapsed time capped at
 * 200 ms, then sleeps 60 ms. Key events go to the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoopCanvas extends Canvas
        implements Runnable {

    //================// Fields
    //=========================// STATIC
    private static Display display;

    /**
     * Set during construction; the static helpers dereference it and so need a canvas to exist
     * first.
     */
    private static GameLoopCanvas instance;
    //=========================// HANDLERS
    protected Screen currentScreen;
    //=========================// PRIMITIVES
    private boolean needsFullScreen = false;
    /**
     * While true, the loop blocks on pauseLock at the start of each pass.
     */
    private boolean paused = false;
    //=========================// OBJECTS
    private Thread mainThread;
    /**
     * The loop thread waits on this monitor, and resume notifies it.
     */
    private Object pauseLock = new Object();

    //================// Constructor
    public GameLoopCanvas(MIDlet midlet) {
        initDisplay(midlet);
    }

    //================// Initialization
    private synchronized void initDisplay(MIDlet mid) {
        display = Display.getDisplay(mid);
        instance = this;
        setFullScreenMode(true);
    }

    public abstract void update(long timeElapsed);

    public static Display getDisplay() {
        return display;
    }

    public static GameLoopCanvas getInstance() {
        return instance;
    }

    /**
     * The old screen gets deactivate before the switch and the new one gets activate after it; null is
     * allowed on either side.
     */
    protected void setScreen(Screen dump) {


        if (currentScreen != null) {
            currentScreen.deactivate();
        }

        currentScreen = dump;

        if (currentScreen != null) {
            currentScreen.activate();
        }
    }

    public static void showScreen(Screen dump) {
        instance.setScreen(dump);
    }

    public static Screen getCurrentScreen() {
        return instance.currentScreen;
    }

    //================// Polling
    public void handleCommand(int command) {
    }

    protected void keyRepeated(int keyCode) {
        if (currentScreen != null) {
            currentScreen.handleKeyRepeat(keyCode);
        }

    }

    protected void keyPressed(int keyCode) {
        if (currentScreen != null) {
            currentScreen.handleKey(keyCode);
        }

    }

    protected void keyReleased(int keyCode) {
        if (currentScreen != null) {
            currentScreen.handleKeyRelease(keyCode);
        }

    }

    protected void pointerPressed(int x, int y) {
    }

    //================// Game Engine
    private synchronized void resume() {
        paused = false;
        // Setting the same screen again runs its deactivate and then its activate, refreshing it
        // before the loop wakes.
        Screen resumeScreen = currentScreen;
        instance.setScreen(resumeScreen);

        synchronized (pauseLock) {

            pauseLock.notifyAll();
        }

    }

    protected final synchronized void pause() {
        paused = true;
    }

    protected final void start() {
        // The first call starts the loop; later calls only resume a paused loop and otherwise do
        // nothing.
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.setPriority(Thread.MAX_PRIORITY);
            mainThread.start();
        } else if (paused) {
            resume();
        }

    }

    public void run() {

        // lastUpdate starts at 0, so the first elapsed time is the whole clock value and is
        // clamped to 200.
        long lastUpdate = 0;
        long now = 0;
        int thing = 0;

        do {
            try {
                synchronized (pauseLock) {
                    // A loop rather than a single check, so a wakeup while paused is still true
                    // waits again.
                    while (paused) {
                        try {
                            pauseLock.wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                now = System.currentTimeMillis();
                repaint();
                long timeElapsed = now - lastUpdate;
                lastUpdate = now;

                // A 450 ms gap is passed as 200, so one pass never advances the game by more than
                // 200 ms.
                if (timeElapsed <= 200) {
                    update(timeElapsed);
                } else {
                    update(200);
                }
                thing++;
                // Every tenth pass requests garbage collection.
                if (thing == 10) {
                    thing = 0;
                    System.gc();
                }

                // The sleep is fixed at 60 ms regardless of how long update took.
                Thread.sleep(60);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);


    }
}
