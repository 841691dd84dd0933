/*
 * Vertical list of LabelItems that keeps a selection, moves it over active items only, and scrolls
 * smoothly toward it. items and itemEnds run in parallel: itemEnds[i] is the total height through
 * item i, each item counting its height plus a 5 px gap. minOffset is the lowest scroll, which
 * puts the last item's end at the bottom of the visible area. focusItem sets targetOffset so the
 * selected item is in view, and tick moves scrollOffset toward it each frame or keeps stepping
 * while a key is held. Keys -1 and -2 move the selection back and forward, and -5 sends the
 * selected item's id to the parent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollableItemList extends Widget
{

    /**
     * Set to -1 by clearFocus, and it can equal items.size() after a forward search finds no
     * active item.
     */
    private int selectedIndex;
    /**
     * Held between minOffset and 0 at the end of each tick; more negative values move the content
     * up.
     */
    protected int scrollOffset;
    protected boolean needsClip;
    /**
     * Counts held-key repeats; above 3, tick moves three times as far per step.
     */
    private int repeatCount;
    /**
     * 0 when idle, otherwise the key code -1 or -2 whose direction is being scrolled.
     */
    private int scrollDirection;
    private int targetOffset;
    /**
     * Lowest scrollOffset: the visible area height minus the total content height.
     */
    private int minOffset;
    private LabelItem focusedItem;
    /**
     * Pixels per second for the next tick; each tick resets it to 240, and a key press sets 80.
     */
    private int scrollSpeed;
    /**
     * Set by handleKeyHold and cleared by every focusItem call, so a held key moves one item per
     * hold event.
     */
    private boolean scrolling;
    protected Vector items;
    private Vector itemEnds;
    /**
     * After lockScrolling, a held key acts as a single press rather than a continuous scroll.
     */
    private boolean frozen;

    public ScrollableItemList( Screen screen, int align, int offsetX, int offsetY, int width )
    {
        super( screen, align );
        selectedIndex = 0;
        scrollOffset = 0;
        needsClip = false;
        repeatCount = 0;
        scrollDirection = 0;
        targetOffset = 0;
        focusedItem = null;
        scrollSpeed = 240;
        scrolling = false;
        items = new Vector();
        itemEnds = new Vector();
        frozen = false;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        pressed = true;
    }

    public final void setClipping( boolean clip )
    {
        needsClip = true;
    }

    public final void clear()
    {
        items.removeAllElements();
        itemEnds.removeAllElements();
        selectedIndex = 0;
        scrollOffset = 0;
        targetOffset = 0;
        maxHeight = 0;
        minHeight = 0;
    }

    public final void cancelAvatarLoads()
    {
        for ( int i = 0; i < items.size(); i++ )
            ( ( LabelItem )items.elementAt( i ) ).release();

    }

    public final void gainFocus()
    {
        inFocus = true;
        if ( focusedItem != null )
            focusedItem.loseFocus();
        if ( items != null && items.size() > 0 )
        {
            focusedItem = ( LabelItem )items.elementAt( selectedIndex );
            focusedItem.gainFocus();
        }
        // Snaps straight to the target, with no easing.
        scrollOffset = targetOffset;
        scrollDirection = 0;
    }

    public final void loseFocus()
    {
        inFocus = false;
        // Every item loses focus, not only the tracked one.
        for ( int i = 0; i < items.size(); i++ )
            ( ( LabelItem )items.elementAt( i ) ).loseFocus();

        if ( focusedItem != null )
            focusedItem.loseFocus();
        scrollOffset = targetOffset;
        scrollDirection = 0;
    }

    public final LabelItem getItem( int index )
    {
        if ( index >= items.size() || index < 0 )
        {
            return null;
        } else
        {
            return ( LabelItem )items.elementAt( index );
        }
    }

    public final LabelItem getFocusedItem()
    {
        return focusedItem;
    }

    public final void clearFocus()
    {
        if ( focusedItem != null )
            focusedItem.loseFocus();
        focusedItem = null;
        selectedIndex = -1;
    }

    public final void focusItem( int index )
    {
        scrolling = false;
        // An out-of-range index returns with nothing changed, though scrolling has already been
        // cleared.
        if ( index < 0 || index >= items.size() || items.size() == 0 )
            return;
        if ( focusedItem != null )
            focusedItem.loseFocus();
        focusedItem = null;
        selectedIndex = index;
        focusedItem = ( LabelItem )items.elementAt( selectedIndex );
        focusedItem.gainFocus();
        // The item spans prevItemEnd to itemEnd in content coordinates; item 0 starts at 0.
        int itemEnd = ( ( Integer )itemEnds.elementAt( selectedIndex ) ).intValue();
        int prevItemEnd = 0;
        if ( selectedIndex > 0 )
            prevItemEnd = ( ( Integer )itemEnds.elementAt( selectedIndex - 1 ) ).intValue();
        int scrollArea;
        // Visible height is 320 minus offsetY minus 35, less a further 33 when the parent's
        // originY is non-zero; offsetY 10 with originY 0 gives 275.
        if ( parent.originY != 0 )
            scrollArea = 320 - ( 33 + offsetY + 35 );
        else
            scrollArea = 320 - ( offsetY + 35 );
        // If the item's top is above the view, the target puts its top at 0: scrollOffset -100
        // with prevItemEnd 60 gives target -60.
        if ( scrollOffset + prevItemEnd < 0 )
        {
            targetOffset = -prevItemEnd;
            return;
        }
        // If the item's bottom is below the view, the target aligns it with the bottom: scrollArea
        // 275 and itemEnd 400 give target -125.
        if ( scrollOffset + itemEnd > scrollArea )
        {
            targetOffset = scrollArea - itemEnd;
            return;
        } else
        {
            // Already fully visible, so the list does not move.
            targetOffset = scrollOffset;
            return;
        }
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final boolean handleKey( int key )
    {
        // An empty list consumes -5, -2 and -1 without acting on them.
        if ( items.size() == 0 )
        {
            if ( key != -5 && key != -2 && key != -1 )
                return false;
            return true;
        }
        // An overflowed selection is pulled back to the last active item; a negative one leaves
        // the key unhandled.
        if ( selectedIndex > items.size() - 1 )
            focusLast();
        else
        if ( selectedIndex < 0 )
            return false;
        switch ( key )
        {
            case -2:
                if ( selectedIndex < items.size() - 1 )
                {
                    // Skips inactive items. If none follows, selectedIndex ends at items.size();
                    // focusItem ignores that, and the next key press resets it through focusLast.
                    for ( selectedIndex++; selectedIndex < items.size() && !( ( LabelItem )items.elementAt( selectedIndex ) ).isActive(); selectedIndex++ );
                    focusItem( selectedIndex );
                    scrollDirection = -2;
                    // The slower speed applies to the next tick only.
                    scrollSpeed = 80;
                    repeatCount = 0;
                } else
                {
                    // Not consumed at the last item, so the caller can handle the key.
                    return false;
                }
                break;

            case -1:
                if ( selectedIndex > 0 )
                {
                    // If no active item precedes, the selection stays where it was and the key is
                    // not consumed.
                    int prevIndex = selectedIndex;
                    for ( selectedIndex--; selectedIndex >= 0 && !( ( LabelItem )items.elementAt( selectedIndex ) ).isActive(); selectedIndex-- );
                    if ( selectedIndex < 0 )
                    {
                        selectedIndex = prevIndex;
                        return false;
                    }
                    focusItem( selectedIndex );
                    scrollDirection = -1;
                    scrollSpeed = 80;
                    repeatCount = 0;
                } else
                {
                    return false;
                }
                break;

            case -5:
                LabelItem li = ( LabelItem )items.elementAt( selectedIndex );
                // Sends the selected item's id to the parent screen with 0x80000000 as the index
                // argument.
                parent.handleCommand( li.id, 0x80000000 );
                break;

            default:
                return false;
        }
        return true;
    }

    public final boolean refocusSelected()
    {
        // Stops any held-key motion and recomputes the target for the current selection; always
        // returns false.
        scrollDirection = 0;
        repeatCount = 0;
        focusItem( selectedIndex );
        return false;
    }

    public final boolean handleKeyHold( int key )
    {
        if ( frozen )
        {
            // Treats the hold as one press, then halts the motion.
            handleKey( key );
            refocusSelected();
            return true;
        }
        switch ( key )
        {
            default:
                break;

            case -2:
                // Continuous scrolling starts only when there is an item to move to, but repeats
                // are counted either way.
                if ( selectedIndex < items.size() - 1 )
                {
                    scrolling = true;
                    scrollDirection = key;
                }
                repeatCount++;
                break;

            case -1:
                if ( selectedIndex > 0 )
                {
                    scrolling = true;
                    scrollDirection = key;
                }
                repeatCount++;
                break;
        }
        return true;
    }

    public void draw( Graphics g, int offsetX, int offsetY )
    {
        if ( needsClip )
            g.setClip( screenX, screenY, width, height );
        // Items are stacked from screenY + scrollOffset with 5 px gaps, matching the totals in
        // itemEnds.
        int ypos = screenY + scrollOffset;
        for ( int i = 0; i < items.size(); i++ )
            if ( ypos < 292 )
            {
                LabelItem li = ( LabelItem )items.elementAt( i );
                // Each drawn item is repositioned in every frame, so its screen position is only
                // current after a draw.
                li.setOffset( this.offsetX, 0 );
                li.place( offsetX, ypos );
                li.setSize( width, 0 );
                li.draw( g, offsetX, ypos );
                ypos += li.getHeight2() + 5;
            }

        if ( needsClip )
            g.setClip( 0, 0, 240, 320 );
    }

    public final void tick( long timeElapsed )
    {
        if ( itemEnds.size() == 0 )
            return;
        // Distance for this frame: 240 px/s over 60 ms gives 14 px after integer division.
        long pixelsPerStep = ( ( long )scrollSpeed * timeElapsed ) / 1000L;
        scrollSpeed = 240;
        if ( repeatCount > 3 )
            pixelsPerStep *= 3L;
        if ( scrollDirection == -2 )
        {
            if ( scrolling )
            {
                // When the target is reached, the selection moves on by one and focusItem clears
                // scrolling, so motion resumes only on the next hold event; at the last item,
                // refocusSelected stops it.
                if ( scrollOffset <= targetOffset )
                {
                    focusItem( selectedIndex + 1 );
                    if ( selectedIndex >= items.size() - 1 )
                        refocusSelected();
                }
                scrollOffset -= pixelsPerStep;
            }
        } else
        if ( scrollDirection == -1 )
        {
            if ( scrolling )
            {
                if ( scrollOffset >= targetOffset )
                {
                    focusItem( selectedIndex - 1 );
                    if ( selectedIndex == 0 )
                        refocusSelected();
                }
                scrollOffset += pixelsPerStep;
            }
        } else
        if ( scrollOffset >= targetOffset )
        {
            if ( scrollOffset - targetOffset <= pixelsPerStep )
                scrollOffset = targetOffset;
            else
            if ( scrollOffset - targetOffset <= 320 - screenY )
                scrollOffset -= pixelsPerStep;
            else
                scrollOffset = targetOffset;
        } else
        if ( targetOffset - scrollOffset > pixelsPerStep &&
                targetOffset - scrollOffset <= 320 - screenY )
            scrollOffset += pixelsPerStep;
        else
            scrollOffset = targetOffset;
        // Clamps to the range minOffset to 0; when the content is shorter than the area, minOffset
        // is positive and the second check leaves 0.
        if ( scrollOffset < minOffset )
            scrollOffset = minOffset;
        if ( scrollOffset > 0 )
            scrollOffset = 0;
    }

    /**
     * minHeight doubles as the running content height. The first item added receives gainFocus.
     */
    public final void addItem( LabelItem item )
    {
        minHeight += item.getHeight2() + 5;
        item.setOffset( 0, 0 );
        items.addElement( item );
        // Only the item's own focus state changes; focusedItem stays unset until a focus call.
        if ( items.size() == 1 )
            item.gainFocus();
        itemEnds.addElement( new Integer( minHeight ) );
        int lastItemEnd = ( ( Integer )itemEnds.lastElement() ).intValue();
        int scrollArea;
        if ( parent.originY != 0 )
            scrollArea = 320 - ( 33 + offsetY + 35 );
        else
            scrollArea = 320 - ( offsetY + 35 );
        // Recomputed from the total on each add: scrollArea 275 and a total of 400 give -125.
        minOffset = scrollArea - lastItemEnd;
    }

    public final int getItemCount()
    {
        return items.size();
    }

    public final int getHeight2()
    {
        // Recomputed from the current item heights on each call rather than read from minHeight.
        int height = 0;
        for ( int i = 0; i < items.size(); i++ )
            height += ( ( LabelItem )items.elementAt( i ) ).getHeight2() + 5;

        return height;
    }

    /**
     * Focuses the last active item, or the last item when none is active, and jumps there without
     * easing.
     */
    public final void focusLast()
    {
        if ( items.size() == 0 )
            return;
        int i;
        // Scans backward for an active item; i ends at -1 when there is none.
        for ( i = items.size() - 1; i >= 0 && !( ( LabelItem )items.elementAt( i ) ).isActive(); i-- );
        focusItem( i >= 0 ? i : items.size() - 1 );
        scrollOffset = targetOffset;
    }

    public final void focusFirst()
    {
        if ( items.size() == 0 )
            return;
        int i;
        // If no item is active, i equals the size and focusItem ignores it, so only the scroll
        // snaps to the old target.
        for ( i = 0; i < items.size() && !( ( LabelItem )items.elementAt( i ) ).isActive(); i++ );
        focusItem( i );
        scrollOffset = targetOffset;
    }

    public final int countEntries()
    {
        return items.size();
    }

    /**
     * selectedIndex is not adjusted here; handleKey corrects an overflow.
     */
    public final boolean removeItemAt( int selIndex )
    {
        items.removeElementAt( selIndex );
        itemEnds = null;
        // Every later item's end shifts after a removal, so the totals are rebuilt from scratch.
        itemEnds = new Vector();
        minHeight = 0;
        for ( int i = 0; i < items.size(); i++ )
        {
            LabelItem item = ( LabelItem )items.elementAt( i );
            minHeight += item.getHeight2() + 5;
            itemEnds.addElement( new Integer( minHeight ) );
        }

        int lastItemEnd = minHeight;
        int scrollArea;
        if ( parent.originY != 0 )
            scrollArea = 320 - ( 33 + offsetY + 35 );
        else
            scrollArea = 320 - ( offsetY + 35 );
        minOffset = scrollArea - lastItemEnd;
        return true;
    }

    public final boolean removeItem( LabelItem li )
    {
        // Rebuilds and returns true even when li was not in the list.
        items.removeElement( li );
        itemEnds = null;
        itemEnds = new Vector();
        minHeight = 0;
        for ( int i = 0; i < items.size(); i++ )
        {
            LabelItem item = ( LabelItem )items.elementAt( i );
            minHeight += item.getHeight2() + 5;
            itemEnds.addElement( new Integer( minHeight ) );
        }

        int lastItemEnd = minHeight;
        int scrollArea;
        if ( parent.originY != 0 )
            scrollArea = 320 - ( 33 + offsetY + 35 );
        else
            scrollArea = 320 - ( offsetY + 35 );
        minOffset = scrollArea - lastItemEnd;
        return true;
    }

    public final void unloadItems()
    {
        for ( int i = 0; i < items.size(); i++ )
        {
            LabelItem li = ( LabelItem )items.elementAt( i );
            // Each item's clear is called, but the items stay in the list.
            li.clear();
        }

    }

    public final void lockScrolling()
    {
        frozen = true;
    }
}
