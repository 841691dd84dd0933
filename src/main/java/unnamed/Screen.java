/*
 * A screen is an ordered list of widgets with at most one selected, driven by handleKey, update
 * and paint. Moving the selection skips widgets whose isActive is false, calls dispose on the
 * widget that loses it and onCancel on the one that gains it. Keys that do not move the selection
 * go to the selected widget. Repaint requests climb the parent chain until a root screen passes
 * them to the display. Subclasses fill items in build and respond to entry in onEnter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    protected GameLoopCanvas display;
    protected int selected;
    protected Vector items;
    public int x, y, width;
    public boolean active;
    public Screen parent;

    public Screen(GameLoopCanvas display, Screen parent)
    {
        selected = -1;
        items = new Vector();
        x = 0;
        y = 0;
        width = 0;
        active = false;
        this.display = display;
        this.parent = parent;
        width = 240;
    }

    public abstract void build();

    public void clear()
    {
        selected = -1;
        items.removeAllElements();
    }
    
    public final Widget getCurrent() {
    	// Also returns null when items has shrunk below the stored index.
    	if( selected==-1 || selected>=items.size() ) return null;
    	return (Widget)items.elementAt( selected );
    }

    public final int getSelectedIndex()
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
            ((Widget)items.elementAt(old)).dispose();
        selected = curr;
        ((Widget)items.elementAt(selected)).onCancel();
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
        ((Widget)items.elementAt(selected)).dispose();
        selected = curr;
        ((Widget)items.elementAt(selected)).onCancel();
    }

    public boolean handleKey(int key)
    {
        switch(key)
        {
        // Codes -2 and -1 move the selection and -7 is swallowed; all three report the key as
        // handled.
        default:
            if(selected >= 0)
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
    
    public boolean onKeyReleased( int keyCode ) {
    	return false;
    }
    
    public boolean onKeyRepeated( int keyCode ) {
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
            w.place(x, y);
            w.draw(g, x, y);
        }

        if(selected >= 0 && selected < items.size())
        {
            Widget w = (Widget)items.elementAt(selected);
            w.place(x, y);
            w.draw(g, x, y);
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

    public void repaint(int widgetId, int flags)
    {
        // Only the root screen, the one with no parent, hands the widget id on to the display.
        if(parent != null)
            parent.repaint(widgetId, flags);
        else
            display.onKeyRepeat(widgetId);
    }

    public abstract void onEnter();

    public final void resetItems()
    {
        // Each pass disposes item i and then resets the selection to the first active widget.
        for(int i = 0; i < items.size(); i++)
        {
            ((Widget)items.elementAt(i)).dispose();
            selected = -1;
            selectNext();
        }
    }

    public final void removeItem(Widget item)
    {
        for(int i = 0; i < items.size(); i++)
            if(item == (Widget)items.elementAt(i))
                items.removeElementAt(i);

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
