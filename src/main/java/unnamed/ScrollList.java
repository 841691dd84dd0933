package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The <code>ScrollList</code> item is a container that allows multiple
 * items to be added to it and scrolled through.
 */
public class ScrollList extends Item
{ 
    
    private int selectedIndex = 0;
    
    protected boolean clipped = false;

    private int keyRepeatCount = 0;
    private int lastDirection = 0;
    
    private int targetScroll = 0;
    
    private LabelItem selectedItem = null;
    
    /**
     * Pixels per second; a key press lowers it to 80 for the next tick only.
     */
    private int scrollSpeed = 240;
    private boolean scrollPending = false;
    protected Vector items = new Vector();
    /**
     * Holds, for each item, the bottom edge of that item relative to the top of the list,
     * including 5-pixel gaps. It must be rebuilt whenever items change.
     */
    private Vector itemOffsets = new Vector();
    
    // current scroll position of the list
    protected int scrollOffset = 0;

    private boolean inputLocked = false;
    
/**
 * constructor
 * @param par
 */
    public ScrollList(BaseWindow par, int id, int offX, int offY, int w)
    {
        super(par, id);
        
        marginX = offX;
        marginY = offY;
        width = w;
        ready = true;
    }

    public final void setClipping(boolean val)
    {
        clipped = val;
    }

    public final void clear()
    {
    	items.removeAllElements();
        itemOffsets.removeAllElements();
        selectedIndex = 0;
    	targetScroll = 0;
    	scrollOffset = 0;
        maxHeight = 0;
        minHeight = 0;
    }

   // activates every item in the list
   public final void layoutItems(){
	   for (int i = 0; i < items.size(); i++)
       {
           LabelItem item = (LabelItem)(items.elementAt(i));
           item.activate();
       }
    }
    
/**
 * indicates to the children that the scroll list needs to be drawn again
 */
    public final void markDirty()
    {
        dirty = true;
        if (selectedItem != null)
               selectedItem.reset();
        
        if (items != null && items.size() > 0)
        {
            // selectedIndex must be a valid index here; after clearSelection it is -1 and no
            // item is marked.
            if (selectedIndex >= 0)
            {
                selectedItem = (LabelItem)items.elementAt(selectedIndex);
                selectedItem.markDirty();
            }
        }
        
        scrollOffset = targetScroll;
        lastDirection = 0;
    }
    
    
    public final void reset()
    {
       dirty = false;
        
            for (int i=0; i < items.size(); i++)
            {
                LabelItem item = (LabelItem)(items.elementAt(i));
                item.reset();
            }

        if  (selectedItem != null)
            selectedItem.reset();
          
        scrollOffset = targetScroll;
        lastDirection = 0;        
    }

    public final LabelItem getItem(int index)
    {
        if (index >= items.size() || index < 0)
            return null;
        else
            return (LabelItem)items.elementAt(index);
    }
    
    /**
     * gets the current selected item
     */
    public final LabelItem getSelectedItem()
    {
        return selectedItem;
    }
   
/**
 * clears the current selection
 */
    public final void clearSelection()
    {
        if (selectedItem != null)
            selectedItem.reset();
        selectedItem = null;
        selectedIndex = -1;
    }
    
/**
 * selects the desired item
 * @param pos the position of the item, where the first item is at position 0
 */
    public final void selectItem(int pos)
    {   
        // Any explicit selection ends a held-key scroll.
        scrollPending = false;
        
        // range check
        if (pos < 0 || pos >= items.size() || items.size() == 0)
            return;
        
        if (selectedItem != null)
            selectedItem.reset();
        selectedItem = null;
        
        selectedIndex = pos; 
        selectedItem = (LabelItem)items.elementAt(selectedIndex);
        selectedItem.markDirty();

        // this is relative to the current offset set at 0
        int bottomOfSelected = ((Integer)itemOffsets.elementAt(selectedIndex)).intValue();
        int topOfSelected = 0;
        if (selectedIndex > 0)
            topOfSelected = ((Integer)itemOffsets.elementAt(selectedIndex - 1)).intValue();

        int lowestPoint;
        
        // A container with a vertical offset leaves 33 pixels less room, based on a 320-pixel
        // screen.
        if (container.offsetY != 0)
            lowestPoint = 320-(33+marginY+35);
        else
            lowestPoint = 320-(marginY+35);

        // Scrolls only as far as needed: up to show the item's top, or down to show its bottom,
        // otherwise stays.
        if (scrollOffset + topOfSelected < 0)
        {
            targetScroll = -topOfSelected;
        }
        else if (scrollOffset + bottomOfSelected > lowestPoint)
        {
            targetScroll = lowestPoint - bottomOfSelected;
        }
        else
        {
            targetScroll = scrollOffset;
        }
    }
    
/**
 * gets the selected index
 * @return the selected index
 */
    public final int getSelectedIndex()
    {    	
        return selectedIndex;
    }
    
/**
 * handles a key press
 * @param key
 * @return <code>true</code> if the key was handled, <code>false</code> otherwise
 */
    public final boolean handleKey(int key)
    {
        //range check, if 0 elements then nothing selected and nothing to be done here
        if (items.size() == 0)
        {
            if (key == -5 || key == -2 || key == -1)
                return true;
            else
                return false;
        }
        
        //range check, if forwarded and selectedindex>size then set to size
        if (selectedIndex > items.size() - 1)
        {
            // An index past the end is moved to the last item.
            onEnter();
        }
        //likewise...
        else if (selectedIndex < 0)
        {
            return false;            
        }
        
        
        switch (key)
        {
            // pass on to the container (select)
            case -5:
                    LabelItem item = (LabelItem)(items.elementAt(selectedIndex));                    
                    // The high bit marks the command as coming from a list selection.
                    this.container.handleCommand(item.itemId, 0x80000000);
                    break;

            case -2: // down
                if (selectedIndex < items.size()-1)
                {                    
                    // Skips inactive items; the bound is checked before each element is read.
                    int next = selectedIndex + 1;
                    while((next < items.size()) && (!((LabelItem)(items.elementAt(next))).isActive())) { next++; }
                    if (next >= items.size())
                        return false;
                    
                    selectItem(next);
                    lastDirection = -2;
                    scrollSpeed = 80;
                    keyRepeatCount = 0;
                }
                else
                   return false;   

                break;            
            case -1: // up
                if (selectedIndex > 0)
                {                    
                    // Skips inactive items; the bound is checked before each element is read.
                    int prev = selectedIndex - 1;
                    while((prev >= 0) && (!((LabelItem)(items.elementAt(prev))).isActive())) { prev--; }
                    if (prev < 0)
                        return false;
                    
                    selectItem(prev);
                    lastDirection = -1;
                    scrollSpeed = 80;
                    keyRepeatCount = 0;
                }
                else
                    return false;
                break;
            default:
                return false;
        }
        
        return true;
    }    
    
    
    public final boolean resetScroll()
    {
        lastDirection = 0;
        keyRepeatCount = 0;
        selectItem(selectedIndex);
        return false;
    }
    
/**
 * handles a key repeat - repeated when held down
 * @param key
 * @return <code>true</code> if the key was handled, <code>false</code> otherwise
 */
    public final boolean handleKeyRepeat(int key)
    {    	
    	// when input is locked, treat the repeat as a single key press
        if (inputLocked)
        {
            // While input is locked a held key moves one step and ends any scroll.
            handleKey(key);
            resetScroll();
            return true;
        }
        
        switch (key)
        {
            case -2: // down
                if (selectedIndex < items.size()-1)
                {
                    // Key repeat only marks a scroll pending; tick moves the selection as the
                    // scroll catches up.
                    scrollPending = true;
                    lastDirection = key;
                    
                }
                keyRepeatCount++;
                break;                
            case -1: // up
                if (selectedIndex > 0)
                {
                    scrollPending = true;
                    lastDirection = key;
                    
                }
                keyRepeatCount++;
                break;
        }   
        
        
        return true;
    }
    
    
   
 /**
  * paints items that can be viewed
  */
    public void paint(Graphics g, int screenX, int screenY)
    {
        if (clipped)
            g.setClip(drawX, drawY, width, height);       

        // Items below y 292 are not painted and do not advance the offset.
        int paintOffset = drawY + scrollOffset;
        for (int i=0; i < items.size(); i++)
        {            
            // screen dimension + add this to top coordinate
            if ((paintOffset < 292)) 
            {
                LabelItem item = (LabelItem)(items.elementAt(i));
                item.setPosition(marginX, 0);
                item.place(screenX, paintOffset);
                item.setSize(width, 0);
                item.paint(g, screenX, paintOffset);
                paintOffset += item.getHeight2() + 5;
            }
        }
        
        if (clipped)
            g.setClip(0, 0, 240, 320);        
    }
    
/**
 * handles the scrolling
 * @param timeElapsed
 */
    public final void tick(long timeElapsed)
    {     
        if (itemOffsets.size() == 0)
            return;


        // Pixels to move this tick; 240 pixels per second over 50 ms gives 12.
        long diff = (scrollSpeed * timeElapsed) / 1000;        
        
        // reset the scroll speed back to default
        scrollSpeed = 240;
        
        // After more than three repeats scrolling runs three times faster.
        if (keyRepeatCount > 3)
            diff *= 3;
        
        if (lastDirection == -2) // down
        {
            if (scrollPending)
            {
                
                // When the scroll has reached the target, the next item is selected, which sets a
                // new target, until the last item ends the held scroll.
                if (scrollOffset <= targetScroll)
                {
                    selectItem(selectedIndex + 1);

                    if (selectedIndex >= items.size() - 1)
                    {
                        resetScroll();
                    }
                }
                scrollOffset -= diff;
            }
        }
        else if (lastDirection == -1) // up
        {
            if (scrollPending)
            {
                if (scrollOffset >= targetScroll)
                {
                    selectItem(selectedIndex - 1);
                    if (selectedIndex == 0)
                    {
                        resetScroll();
                    }
                }
                scrollOffset += diff;
            }
        }
        else if (scrollOffset >= targetScroll)
        {
            if (scrollOffset - targetScroll > diff)
            {
                // Jumps straight to the target if it is more than a screen away.
                if (scrollOffset - targetScroll > 320-drawY)
                    scrollOffset = targetScroll;
                else
                    scrollOffset -= diff;
            }
            else
                scrollOffset = targetScroll;
        }
        else
        {            
            if (targetScroll - scrollOffset > diff && targetScroll - scrollOffset <= 320-drawY)
                scrollOffset += diff;
            else
                scrollOffset = targetScroll;
        }
        
        // The list is never scrolled past its top.
        if (scrollOffset > 0)
            scrollOffset = 0;
    }    
    
    
/**
 * adds an item to the list
 * @param item - the new gui item to add
 */
    public final void addItem(LabelItem item)
    {

    	minHeight += (item.getHeight2() + 5);
           
    	item.setPosition(0, 0);

    	items.addElement(item);
    	          
    	// The first item added is marked as selected.
    	if (items.size() == 1)
    		item.markDirty();
        
    	// offset of the bottom of the item relative to the top of the list
    	itemOffsets.addElement(new Integer(minHeight));
    }

    public final int getItemCount()
    {
    	return items.size();
    }   
    
    public final int getHeight2()
    {
        int h = 0;
        for (int i = 0; i < items.size(); i++)
        {
            h +=  (((LabelItem)items.elementAt(i)).getHeight2() + 5);
        }
        
        return h;
    }   
    
    /**
     * helper for keypad handling
     */
    public final void onEnter()
    {
        if (items.size() == 0)
            return;
        
        int i = items.size()-1;
        // Finds the last active item.
        while((i >= 0) && (!((LabelItem)items.elementAt(i)).isActive())) { i--; }
        
        selectItem(i);
        scrollOffset = targetScroll;    
    }    

    
    public final void onLeave()
    {  
        if (items.size() == 0)
            return;
        
        int i = 0;
        // Finds the first active item; the size check comes before each read.
        while((i < items.size()) && (!((LabelItem)items.elementAt(i)).isActive())) { i++; }
        
        selectItem(i);     
        scrollOffset = targetScroll;        
    }

    public final int countItems()
    {
        return items.size();
    }
   
    /**
     * Offsets are rebuilt after removal, but the selected index is not adjusted and can point past
     * the end.
     */
    public final boolean removeItemAt(int i)
    {   
        items.removeElementAt(i);

        // lastly recompute the heights!
        itemOffsets = null; // clean up old meta info!
        itemOffsets = new Vector(); // generate new ones
        
        minHeight = 0;
        Item item;
        for (int j = 0; j < items.size(); j++)
        {
            item = (LabelItem) items.elementAt(j);
            minHeight += item.getHeight2() + 5;
            itemOffsets.addElement(new Integer(minHeight));
        }

        return true;
    }   
    
    public final boolean removeItem(LabelItem c)
    {   
        
        items.removeElement(c);

        // lastly recompute the heights!
        itemOffsets = null; // clean up old meta info!
        itemOffsets = new Vector(); // generate new ones
        
        minHeight = 0;
        Item item;
        for (int i = 0; i < items.size(); i++)
        {
            item = (LabelItem) items.elementAt(i);
            minHeight += item.getHeight2() + 5;
            itemOffsets.addElement(new Integer(minHeight));
        }

        return true;
    }

    public final void resetItems()
    {
        for (int i=0; i < items.size(); i++)
        {
                ((LabelItem) items.elementAt(i)).reset2();
        }   
    }
    
    public final void lockInput()
    {
        inputLocked = true;              
    }
    

}
