/*
 * A screen is an ordered list of widgets with at most one selected, driven by handleKey, update
 * and paint. Moving the selection skips widgets whose isActive is false, calls loseFocus on the
 * widget that loses it and gainFocus on the one that gains it. Keys that do not move the selection
 * go to the selected widget. Commands climb the parent chain until a root screen passes them to
 * the canvas. Subclasses reload their texts in refreshTexts and answer a cancelled popup in
 * popupFinished.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    protected GameLoopCanvas canvas;
    protected int selected;
    protected Vector items;
    public int originX, originY, width;
    public boolean active;
    public Screen parent;

    public Screen(GameLoopCanvas canvas, Screen parent)
    {
        selected = -1;
        items = new Vector();
        originX = 0;
        originY = 0;
        width = 0;
        active = false;
        this.canvas = canvas;
        this.parent = parent;
        width = 240;
    }

    public abstract void refreshTexts();

    public void clear()
    {
        selected = -1;
        items.removeAllElements();
    }
    
    public final Widget getFocusedItem() {
    	// Also returns null when items has shrunk below the stored index.
    	if( selected==-1 || selected>=items.size() ) return null;
    	return (Widget)items.elementAt( selected );
    }

    public final int getSelected()
    {
        return selected;
    }

    public void selectNext()
    {
        int old = selected;
        int curr = old + 1;
        // With items [inactive, active] and selected -1, curr stops at 1, nothing is disposed and
        // item 1 gains the selection; if no active item follows, the selection stays where it was.
        while(curr < items.size() && !((Widget)items.elementAt(curr)).isActive()) 
            curr++;

        if(curr == items.size())
            return;
        if(old >= 0)
            ((Widget)items.elementAt(old)).loseFocus();
        selected = curr;
        ((Widget)items.elementAt(selected)).gainFocus();
    }

    public final void addItem(Widget w)
    {
        items.addElement(w);
    }

    public void selectPrevious()
    {
        // With nothing selected, or the first item selected, there is nothing earlier to move to.
        if(selected <= 0)
            return;
        int curr = selected - 1;
        while(curr >= 0 && !((Widget)items.elementAt(curr)).isActive()) 
            curr--;

        if(curr == -1)
            return;
        ((Widget)items.elementAt(selected)).loseFocus();
        selected = curr;
        ((Widget)items.elementAt(selected)).gainFocus();
    }

    public boolean handleKey(int key)
    {
        switch(key)
        {
        // Codes -2 and -1 move the selection and -7 is swallowed; all three report the key as
        // handled.
        default:
            if(selected >= 0 && selected < items.size())
                return ((Widget)items.elementAt(selected)).handleKey(key);
            else
                return false;

        case -2: 
            selectNext();
            break;

        case -1: 
            selectPrevious();
            break;

        case -7: 
            break;
        }
        return true;
    }
    
    public boolean handleKeyRelease( int keyCode ) {
    	return false;
    }
    
    public boolean handleKeyRepeat( int keyCode ) {
     	return false;
    }

    public void paint(Graphics g)
    {
        for(int j = 0; j < items.size(); j++)
        {
            // The selected widget is skipped here and drawn last, so it appears over any neighbour
            // it overlaps.
            if(j == selected)
                continue;
            Widget w = (Widget)items.elementAt(j);
            w.place(originX, originY);
            w.draw(g, originX, originY);
        }

        if(selected >= 0 && selected < items.size())
        {
            Widget w = (Widget)items.elementAt(selected);
            w.place(originX, originY);
            w.draw(g, originX, originY);
        }
    }

    public void update(long t)
    {
        if(selected >= 0)
        {
            // If items were removed from under the selection, the selection is dropped instead of
            // ticking a widget that is gone.
            if(items.size() <= selected)
            {
                selected = -1;
            } else
            {
                Widget w = (Widget)items.elementAt(selected);
                w.tick(t);
            }
            return;
        }
    }

    public void handleCommand(int widgetId, int flags)
    {
        // Only the root screen, the one with no parent, hands the widget id on to the canvas.
        if(parent != null)
            parent.handleCommand(widgetId, flags);
        else
            canvas.handleCommand(widgetId);
    }

    public abstract void popupFinished();

    public final void onOpen()
    {
        // Each pass disposes item i and then resets the selection to the first active widget.
        for(int i = 0; i < items.size(); i++)
        {
            ((Widget)items.elementAt(i)).loseFocus();
            selected = -1;
            selectNext();
        }
    }

    public final void removeItem(Widget item)
    {
        for(int i = 0; i < items.size(); i++)
            if(item == (Widget)items.elementAt(i))
                items.removeElementAt(i);
        if(selected >= items.size()) selected = -1;
    }

    public void activate()
    {
        active = true;
    }

    public void deactivate()
    {
        active = false;
    }

	
}
