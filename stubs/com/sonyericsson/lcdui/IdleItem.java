/*
 * Stand-in for the Sony Ericsson standby-screen item, which no served package has, and for the
 * phone's standby screen that hosts it (MicroEmulator's Form gives a CustomItem no focus, keys or
 * item commands). setOnDisplay shows the item on a Canvas that paints it, passes it keys and
 * traversal (an arrow first enters it with no direction, as a first traversal), offers its
 * commands on the soft keys and tells it when it is shown or hidden; null takes the shown item
 * off. The standby screen tells the item it is shown, and paints it, once the item takes the
 * notice, as a phone shows its standby screen after the MIDlet's start has run.
 */
package com.sonyericsson.lcdui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;

public abstract class IdleItem extends CustomItem {
    private static IdleItem shown;
    private static Display shownOn;
    private Standby standby;
    private ItemCommandListener listener;
    private final Vector commands = new Vector();
    private boolean inside;

    protected IdleItem(String label) {
        super(label);
    }

    public static void setOnDisplay(Display display, IdleItem item) {
        if (shown != null) {
            IdleItem old = shown;
            Display oldDisplay = shownOn;
            shown = null;
            shownOn = null;
            old.removedFromDisplay(oldDisplay);
        }
        if (item != null) {
            if (item.standby == null) {
                item.standby = item.new Standby();
            }
            shown = item;
            shownOn = display;
            display.setCurrent(item.standby);
            item.addedToDisplay(display);
        }
    }

    /**
     * The MIDlet asked to go to the background (Display.setCurrent(null), patched by
     * standin.PhoneAgent): the standby screen with the shown item comes back.
     */
    public static void toStandby(Display display) {
        IdleItem item = shown;
        if (item != null && display == shownOn) {
            display.setCurrent(item.standby);
        }
    }

    /**
     * The item asked for a new layout (CustomItem.invalidate, patched by standin.PhoneAgent): the
     * standby screen lays it out again and, where it has the focus, traverses into it once more;
     * an item that refuses loses the focus.
     */
    public static void invalidated(CustomItem item) {
        final IdleItem idle = shown;
        if (item == idle && idle.inside) {
            shownOn.callSerially(new Runnable() {
                public void run() {
                    if (idle.inside && !idle.traverse(CustomItem.NONE, idle.getPrefContentWidth(-1),
                            idle.getPrefContentHeight(-1), new int[4])) {
                        idle.inside = false;
                        idle.traverseOut();
                    }
                }
            });
        }
    }

    /** A phone takes commands from any thread; MicroEmulator's soft-key menu breaks on two at once. */
    public void addCommand(Command c) {
        synchronized (commands) {
            super.addCommand(c);
            if (!commands.contains(c)) {
                commands.addElement(c);
            }
            if (standby != null) {
                standby.addCommand(c);
            }
        }
    }

    public void removeCommand(Command c) {
        synchronized (commands) {
            super.removeCommand(c);
            commands.removeElement(c);
            if (standby != null) {
                standby.removeCommand(c);
            }
        }
    }

    public void setItemCommandListener(ItemCommandListener l) {
        super.setItemCommandListener(l);
        listener = l;
    }

    protected void addedToDisplay(Display display) {
    }

    protected void removedFromDisplay(Display display) {
    }

    private final class Standby extends Canvas implements CommandListener, Runnable {
        private boolean visible;
        private boolean notified;

        Standby() {
            for (int i = 0; i < commands.size(); i++) {
                addCommand((Command) commands.elementAt(i));
            }
            setCommandListener(this);
        }

        protected void paint(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            int w = getPrefContentWidth(-1);
            int h = getPrefContentHeight(-1);
            g.translate(0, 20);
            g.setClip(0, 0, w, h);
            if (notified) {
                IdleItem.this.paint(g, w, h);
            }
        }

        protected void keyPressed(int k) {
            int a = getGameAction(k);
            if (!inside && (a == UP || a == DOWN)) {
                inside = traverse(CustomItem.NONE, getWidth(), getHeight(), new int[4]);
            } else if (inside && (a == UP || a == DOWN || a == LEFT || a == RIGHT)) {
                if (!traverse(a, getWidth(), getHeight(), new int[4])) {
                    inside = false;
                    traverseOut();
                }
            } else {
                IdleItem.this.keyPressed(k);
            }
        }

        protected void keyReleased(int k) {
            IdleItem.this.keyReleased(k);
        }

        protected void keyRepeated(int k) {
            IdleItem.this.keyRepeated(k);
        }

        protected void showNotify() {
            visible = true;
            notified = false;
            tellShown();
            new Thread(this).start();
        }

        protected void hideNotify() {
            visible = false;
            if (notified) {
                IdleItem.this.hideNotify();
            }
        }

        /**
         * On the display's event thread, like the show notices themselves, and only while this
         * screen is the current one.
         */
        private void tellShown() {
            if (visible && !notified && shownOn != null && shownOn.getCurrent() == this) {
                try {
                    IdleItem.this.showNotify();
                    notified = true;
                } catch (RuntimeException e) {
                    // the MIDlet's start has not made what the item needs yet: tell it again
                }
            }
        }

        public void commandAction(Command c, Displayable d) {
            if (listener != null) {
                listener.commandAction(c, IdleItem.this);
            }
        }

        public void run() {
            while (visible) {
                Display display = shownOn;
                if (!notified && display != null) {
                    display.callSerially(new Runnable() {
                        public void run() {
                            tellShown();
                        }
                    });
                }
                repaint();
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
