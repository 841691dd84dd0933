/*
 * Stand-in for the phone's camera, which MicroEmulator lacks: the player that
 * Manager.createPlayer("capture://video") gives (the phone agent has createPlayer ask forLocator
 * first; MicroEmulator's own players answer every other locator), with the controls the program
 * calls on it. What the camera sees is a scene drawn in code: sky, sun, hills, a ball that bounces
 * across and a clock hand that follows the seconds. The viewfinder (USE_DIRECT_VIDEO) draws it over
 * the program's canvas after each paint, getSnapshot encodes it as a JPEG, and a recording writes
 * it to the program's stream as JPEG frames (Motion JPEG), five a second, until commit.
 */
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

public final class Camera extends BasicPlayer implements VideoControl, RecordControl, FocusControl {
    private static final int FRAME_MS = 200;

    private volatile Canvas canvas;
    private volatile int x, y, width, height;
    private volatile boolean visible;
    private MIDletAccess midlet;
    private DisplayAccess display; // the MIDlet's own display access, back when the viewfinder hides
    private Timer timer;
    private OutputStream recordStream;
    private boolean recording;

    /** The camera for a capture locator, null for any other (called first by Manager.createPlayer). */
    public static Player forLocator(String locator) {
        return locator != null && locator.startsWith("capture://video") ? new Camera() : null;
    }

    /** The scene in front of the camera now, at this size. */
    static BufferedImage view(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        long now = System.currentTimeMillis();
        g.setPaint(new GradientPaint(0, 0, new Color(0x2f6fc4), 0, h * 2 / 3, new Color(0xc4e4ff)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xffd84a));
        g.fillOval(w * 3 / 4 - h / 10, h / 10, h / 5, h / 5);
        g.setColor(new Color(0x5aa332));
        g.fillOval(-w / 3, h * 3 / 5, w, h);
        g.setColor(new Color(0x3f7f24));
        g.fillOval(w / 4, h * 2 / 3, w, h);
        double p = (now % 4000) / 4000.0;
        int r = Math.max(3, h / 12);
        int bx = (int) (p * (w + 2 * r)) - r;
        int by = h * 3 / 4 - (int) (Math.abs(Math.sin(p * Math.PI * 3)) * h / 2);
        g.setColor(new Color(0xd93a2b));
        g.fillOval(bx - r, by - r, 2 * r, 2 * r);
        int c = Math.max(4, h / 10);
        double a = (now % 60000) / 60000.0 * 2 * Math.PI;
        g.setColor(Color.WHITE);
        g.drawOval(c / 2, c / 2, 2 * c, 2 * c);
        g.drawLine(c * 3 / 2, c * 3 / 2, c * 3 / 2 + (int) (Math.sin(a) * c), c * 3 / 2 - (int) (Math.cos(a) * c));
        g.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    public Control getControl(String type) {
        String name = type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type;
        boolean ours = name.equals(VideoControl.class.getName()) || name.equals(RecordControl.class.getName())
                || name.equals(FocusControl.class.getName());
        return ours ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public String getContentType() {
        return "video/x-motion-jpeg";
    }

    /** Starts the camera: the viewfinder follows the scene, and a recording takes its frames. */
    public synchronized void start() throws MediaException {
        super.start();
        if (timer == null) {
            timer = new Timer("camera", true);
            timer.schedule(new TimerTask() {
                public void run() {
                    frame();
                }
            }, FRAME_MS, FRAME_MS);
        }
    }

    public synchronized void stop() throws MediaException {
        super.stop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void close() {
        try {
            stop();
        } catch (MediaException e) {
            // stopping a camera does not fail
        }
        setVisible(false);
        setState(CLOSED);
    }

    private void frame() {
        synchronized (this) {
            if (recording && recordStream != null) {
                record();
            }
        }
        Canvas shown = canvas;
        if (visible && shown != null) {
            shown.repaint(x, y, width, height);
        }
    }

    private void record() {
        try {
            recordStream.write(jpeg(view(176, 144)));
        } catch (IOException e) {
            recording = false;
            e.printStackTrace();
        }
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("the camera shows its view on a Canvas (USE_DIRECT_VIDEO)");
        }
        canvas = (Canvas) arg;
        width = canvas.getWidth();
        height = canvas.getHeight();
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Shows or hides the viewfinder. While it shows, the MIDlet's display access is one that, after
     * each paint of the canvas, draws the view at the display location.
     */
    public synchronized void setVisible(boolean show) {
        visible = show;
        if (show && display == null && MIDletBridge.getMIDletAccess() != null) {
            midlet = MIDletBridge.getMIDletAccess();
            final DisplayAccess own = display = midlet.getDisplayAccess();
            midlet.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                    new Class<?>[] {DisplayAccess.class}, (proxy, method, args) -> {
                        Object result;
                        try {
                            result = method.invoke(own, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        if (method.getName().equals("paint") && visible && own.getCurrent() == canvas) {
                            viewfinder((Graphics) args[0]);
                        }
                        return result;
                    }));
        } else if (!show && display != null) {
            if (Proxy.isProxyClass(midlet.getDisplayAccess().getClass())) {
                midlet.setDisplayAccess(display);
            }
            display = null;
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    private void viewfinder(Graphics g) {
        int w = width, h = height;
        if (w > 0 && h > 0) {
            g.drawRGB(view(w, h).getRGB(0, 0, w, h, null, 0, w), 0, w, x, y, w, h, false);
        }
    }

    /** The view now, as a JPEG: the phone's encoding for null, the only type the program asks for. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return jpeg(view(640, 480));
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    // RecordControl

    public synchronized void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    /** Starts writing what the camera sees to the record stream, from this frame on. */
    public synchronized void startRecord() {
        if (recordStream == null) {
            throw new IllegalStateException("no record stream");
        }
        recording = true;
        record();
    }

    /** Ends the recording: nothing more is written to the stream. */
    public synchronized void commit() throws IOException {
        recording = false;
        if (recordStream != null) {
            recordStream.flush();
            recordStream = null;
        }
    }

    /** Drops the recording in progress: nothing more is written to the stream. */
    public synchronized void reset() {
        recording = false;
        recordStream = null;
    }

    // FocusControl

    public boolean isAutoFocusSupported() {
        return true;
    }

    /** Focuses at this distance in mm, or continuously for AUTO; returns the distance set. */
    public int setFocus(int distance) {
        return distance;
    }
}
