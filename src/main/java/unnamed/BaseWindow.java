/*
 * Base for screens that keep an ordered list of Items and one selected index into it, where -1
 * means nothing is selected. Up and down keys move the selection past inactive items. The item
 * being left is reset and the new one is marked dirty, and other keys go to the selected item.
 * Painting places and paints every item at the window offset, with the selected one last, and tick
 * passes time only to the selected item. Commands climb the parent chain until a window with no
 * parent passes them to the Display.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BaseWindow
{
	protected Display display;
	public BaseWindow parent;
	/**
	 * Index into items of the selected entry, or -1 for none. getCurrentItem and tick guard
	 * against it pointing past the end after items shrink.
	 */
	protected int currentIndex = -1;
	protected Vector items = new Vector();
	public int offsetX = 0;
	public int offsetY = 0;
	public int screenWidth = 0;
	public boolean active = false; 
	public BaseWindow(Display _display, BaseWindow _parent)
	{
		display = _display;
		parent = _parent;
		screenWidth = 240;
	}
	
	
	public abstract void reset();
	 
	public void clear()
	{
		currentIndex = -1;
		items.removeAllElements();
	}
	
	public final Item getCurrentItem()
	{
		if(currentIndex == -1 || currentIndex >= items.size()) return null;
		return (Item)items.elementAt(currentIndex);	
	}

	public final int getCurrentIndex()
	{
		return currentIndex;	
	}
	
	public void selectNext()
	{
		// The scan starts after the current index, so with nothing selected it starts at 0.
		// Example: items [inactive, active] with currentIndex -1 gives sni 0 (inactive, continue),
		// then 1 (active, stop), and the selection becomes 1.
		int sni = currentIndex;
		
		do {
			sni++;
		} while(sni < items.size() && !((Item)items.elementAt(sni)).isActive());
		
		// With no active item further down, the selection stays put instead of wrapping.
		if(sni == items.size()) return;
		
		if(currentIndex >= 0)
		{
			((Item)items.elementAt(currentIndex)).reset();
		}
		currentIndex = sni;
		((Item)items.elementAt(currentIndex)).markDirty();
	}
	
	public final void addItem(Item _item)
	{
		items.addElement(_item);
	}
	
	public void selectPrevious()
	{
		// At index 0, or with nothing selected, there is nothing above to move to.
		if(currentIndex <= 0) return;
		int spi = currentIndex;
		
		do {
			spi--;
		} while(spi >= 0 && !((Item)items.elementAt(spi)).isActive());
		
		if(spi == -1) return;
		
		((Item)items.elementAt(currentIndex)).reset();
		currentIndex = spi;
		((Item)items.elementAt(currentIndex)).markDirty();
	}
	
	public boolean handleKey(int _key)
	{
		switch(_key)
		{
			case -1: // Up
				selectPrevious();
			break;
			case -2: // Down
				selectNext();
			break;
			// Key -7 is consumed here with no action, so it never reaches the selected item.
			case -7:
				return true;
			default:
				// The selected item's own return value tells the caller whether the key was used.
				if(currentIndex >= 0)
				{
				return ((Item)items.elementAt(currentIndex)).handleKey(_key);
				}
				else return false;
			
		}
		return true;
	}
	
	public boolean handleTouch(int _pointerX) 
	{
		return false;
	}

	public boolean handleKeyAction(int _key)
	{
		return false;
	}
	
	public void paint(Graphics g)
	{
		for(int i = 0; i < items.size(); ++i)
		{
			if(i != currentIndex)
			{
				Item item = (Item)items.elementAt(i);
				item.place(offsetX,offsetY);
				item.paint(g,offsetX,offsetY);
			}
		}
		
		// the selected item is painted last so it stays on top
		if(currentIndex >= 0 && currentIndex < items.size())
		{
			Item item = (Item)items.elementAt(currentIndex);
			item.place(offsetX,offsetY);
			item.paint(g,offsetX,offsetY);
		}
	}
	
	public void tick(long delta)
	{
		if(currentIndex >= 0)
		{
			// A selection left past the end by removed items is cleared instead of ticked.
			if(items.size() <= currentIndex)
			{
				currentIndex = -1;
				return;
			}
			((Item)items.elementAt(currentIndex)).tick(delta);
		}
	}
	
	public void handleCommand(int command,int checkedIndex)
	{
		// Only the root window of the parent chain reports the command to the Display.
		if(parent != null) parent.handleCommand(command,checkedIndex);
		else display.onCommand(command);
	}
	
	
	public final void restart()
	{
		for(int i = 0; i < items.size(); ++i)
		{
			((Item)items.elementAt(i)).reset();
			currentIndex = -1;
			selectNext();
		}
	}
	
	public final void removeItem(Item item)
	{
		for(int i = 0; i < items.size(); ++i)
		{
			if(item == (Item)items.elementAt(i))
			{
				items.removeElementAt(i);
			}
		}
		// Drops a selection that now points past the end of the shortened list.
		if(currentIndex >= items.size()) currentIndex = -1;
	}
	
	public void show()
	{
		active = true;
	}
	
	public void hide()
	{
		active = false;
	}
	
	
	public abstract void cancel();
}
