/*
 * Stand-in for the Sony Ericsson standby-screen item, which no served package has.
 * setOnDisplay shows the item on the display in a Form, as the phone's standby screen would,
 * and tells the item with addedToDisplay; null takes the shown item off with removedFromDisplay.
 */
package com.sonyericsson.lcdui;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public abstract class IdleItem extends CustomItem {
    private static IdleItem shown;
    private static Display shownOn;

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
            Form standby = new Form(null);
            standby.append(item);
            shown = item;
            shownOn = display;
            display.setCurrent(standby);
            item.addedToDisplay(display);
        }
    }

    protected void addedToDisplay(Display display) {
    }

    protected void removedFromDisplay(Display display) {
    }
}
