/*
 * Shows a vertically scrolling list of ListItem components with keyboard selection and animated
 * scrolling. Items are stacked with a 5-pixel gap, and itemEnds holds each item's cumulative
 * bottom edge. From those edges, selectItem computes a targetOffset that brings the selected item
 * into view, and add or remove calls compute minOffset, the lowest offset allowed. handleKey moves
 * the selection at once, while onKeyPress only records a direction for animateScroll, which is
 * driven by elapsed time, to act on. drawItems paints the items shifted by scrollOffset, and
 * animateScroll clamps that offset between minOffset and 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemListWindow extends ComponentBase {	
	private int selectedIndex = 0;
	protected boolean scrolling = false;
	private int keyRepeatCount = 0;
	private int lastDirection = 0;
	private int targetOffset = 0;
	private ListItem selectedItem = null;
	/**
	 * Pixels per second used by the next animateScroll step, which then puts it back to 240;
	 * handleKey lowers it to 80 for that one step.
	 */
	private int scrollSpeed = 240;
	private boolean pendingScroll = false;
	
	protected Vector items = new Vector();
	/**
	 * Entry i is the sum of (height + 5) for items 0..i, so item heights 20 and 30 give entries 25
	 * and 60.
	 */
	private Vector itemEnds = new Vector();
	
	protected int scrollOffset = 0;
	private boolean locked = false;
	/**
	 * Most negative scrollOffset allowed, so the list cannot scroll past its last item.
	 */
	private int minOffset;

	public ItemListWindow(BaseWindow parent, int id, int indent, int width, int totalLength) {
		super(parent, id);
		
		this.indent = indent;
		this.sideWidth = width;
		this.width = totalLength;

		scrollable = true;
	}
	
	public final void enableScroll(boolean enable) {
		scrolling = enable;
	}
	
	public final void clearItems() {
		items.removeAllElements();
		itemEnds.removeAllElements();
		selectedIndex = 0;
		scrollOffset = targetOffset = 0;
		scrollX = 0;
		totalLength = 0;
	}
	
	public final void refreshItems() {
		for (int i = 0; i < items.size(); ++i){
			((ListItem) items.elementAt(i)).refresh();
		}
	}
	
	public final void activate() {
		active = true;
		if(selectedItem!=null){
			selectedItem.deselect();
		}
		if(items!=null&&items.size()>0&&selectedIndex>=0){
			selectedItem = (ListItem)items.elementAt(selectedIndex);
			selectedItem.select();
		}
		scrollOffset = targetOffset;
		lastDirection = 0;
	}
	
	public final void deactivate() {
		active = false;
		for (int i = 0; i < items.size(); ++i){
			((ListItem) items.elementAt(i)).deselect();
		}
		if(selectedItem!=null){
			selectedItem.deselect();
		}
		scrollOffset = targetOffset;
		lastDirection = 0;
	}
	
	public final ListItem getItemAt(int n) {
		if(n<items.size()&&n>=0)
			return (ListItem)items.elementAt(n);
		return null;
	}
	
	public final ListItem getSelectedItem(){
		return selectedItem;
	}
	
	public final void clearSelection() {
		if (selectedItem != null)
			selectedItem.deselect();
		selectedItem = null;
		selectedIndex = -1;
	}
	public final void selectItem(int n) {
		// Any explicit selection cancels a pending key-driven scroll, so animateScroll moves on by
		// at most one item per pending flag.
		pendingScroll = false;
		if(n<0||n>=items.size()||items.size()==0){
			return;
		}
		if(selectedItem != null){
			selectedItem.deselect();
		}
		selectedItem =  null;
		
		selectedIndex = n;
		selectedItem = (ListItem)items.elementAt(selectedIndex);
		selectedItem.select();
		
		int endpos = ((Integer)itemEnds.elementAt(selectedIndex)).intValue();
		int startpos = 0;
		if(selectedIndex>0)
			startpos = ((Integer)itemEnds.elementAt(selectedIndex-1)).intValue();
		// Visible span is 320 - (sideWidth + 35), and 33 less when the owner shows a side panel;
		// sideWidth 40 with no panel gives 245.
		int endDevice;
		if(owner.sidePanel==0){
			endDevice = 320-(sideWidth+35);
		} else {
			endDevice = 320-(33+sideWidth+35);
		}
				
		// If the item's top is above the view, the target puts its top at 0; if its bottom is past
		// the span, the target lines the bottom up with the span's end. Example: endpos 300,
		// scrollOffset 0 and span 245 give targetOffset -55. Otherwise the offset stays where it
		// is.
		if((scrollOffset+startpos)<0){
			targetOffset = -1*startpos;
		} else if(scrollOffset+endpos>endDevice){
			targetOffset = endDevice-endpos;
		} else {
			targetOffset = scrollOffset;
		}
	}
		
	public final int getSelectedIndex(){
		return selectedIndex;
	}
	
	public final boolean handleKey(int keyCode) {
		// With an empty list, select, up and down are still consumed, and every other key is
		// passed on.
		if (items.size() == 0) {
			if((keyCode == -5) || (keyCode == -2) || (keyCode == -1))
				return true;
			else
				return false;
		}
		
		// An index past the end, as can happen after removals, is pulled back to the last
		// selectable item; an index of -1 left by clearSelection makes the list ignore keys.
		if(selectedIndex>items.size()-1)
			selectLast();
		else if(selectedIndex<0)
			return false;
			
		switch (keyCode) {
		
		case -5: // SELECT
			owner.onCommand(((ListItem)items.elementAt(selectedIndex)).id, Integer.MIN_VALUE);
			break;
		case -2: // down
			if(selectedIndex<items.size()-1){
				int previous = selectedIndex;
				// Skips items that are not selectable; if none is found below, the previous index
				// is restored and selected again.
				do {
					++selectedIndex;
				} while((selectedIndex<items.size())&&(!((ListItem)items.elementAt(selectedIndex)).isSelectable()));
				if(selectedIndex>=items.size())
					selectedIndex = previous;
				
				selectItem(selectedIndex);
				lastDirection = -2;
				scrollSpeed = 80;
				keyRepeatCount = 0;
			}
			else {
				return false;
			}
			
			break;
		case -1: // up
			if(selectedIndex>0){
				int previous = selectedIndex;
				do {
					--selectedIndex;
				} while((selectedIndex>=0)&&(!((ListItem)items.elementAt(selectedIndex)).isSelectable()));
				if(selectedIndex<0)
					selectedIndex = previous;
				selectItem(selectedIndex);
				lastDirection = -1;
				scrollSpeed = 80;
				keyRepeatCount = 0;
			}
			else {
				return false;
			}
			
			break;
		default:
			return false;
		}
		
		return true;
	}

	public final boolean resetScroll() {
		lastDirection = 0;
		keyRepeatCount = 0;
		selectItem(selectedIndex);
		return false;
	}

	public final boolean onKeyPress(int keyCode) {
		// While locked, a key acts at once and the animation state is reset, with no smooth
		// scrolling.
		if (locked) {
			handleKey(keyCode);
			resetScroll();
			return true;
		}
		switch (keyCode) { 
		case -2:
			if(selectedIndex<items.size()-1){
				pendingScroll = true;
				lastDirection = keyCode;
			}
			// keyRepeatCount counts presses; above 3, animateScroll moves three times as far per
			// step.
			++keyRepeatCount;
			break;
		case -1:
			if(selectedIndex>0){
				pendingScroll = true;
				lastDirection = keyCode;
			}
			++keyRepeatCount;
			break;
		default:
		}
		return true;
	}

	public void drawItems(Graphics g, int x, int y) {
		if (scrolling){
			g.setClip(clipX,clipY, width, height);
		}
		// dy starts at clipY plus the scroll offset. Once an item starts at or below y 292, dy
		// stops advancing, so that item and every later one are skipped.
		int dy = clipY+scrollOffset;
		for (int i = 0; i < items.size(); ++i){
			if(dy < 292){				
				ListItem item = (ListItem) items.elementAt(i);
				item.setOffset(indent, 0);
				item.setPosition(x, dy);
				item.setSize(width, 0);
				item.paint(g, x, dy);
				dy += item.getHeight()+5;
			}
		}
		if (scrolling){
			// Restores the full 240x320 clip set for the list area.
			g.setClip(0,0, 240, 320);
		}
	}

	public final void animateScroll(long absTime){
		if(itemEnds.size()==0)
			return;
		// Example: 240 px/s with absTime 50 gives 12 pixels for this step.
		long pixelOffset = (scrollSpeed * absTime) / 1000L;
		scrollSpeed = 240;
		
		if (keyRepeatCount > 3)
			pixelOffset *= 3;
		
		if(lastDirection==-2){
			if(pendingScroll) {
				
				// Scrolling down, once the offset has reached the target the next item is
				// selected, which sets a new target; reaching the last item resets the scroll
				// state.
				if(scrollOffset <= targetOffset){
					selectItem(selectedIndex+1);
					if(selectedIndex>=items.size()-1)
						resetScroll();
				}
				scrollOffset -= pixelOffset;
			}
		} else if(lastDirection==-1){
			if(pendingScroll){
				if(scrollOffset >= targetOffset){
					selectItem(selectedIndex-1);
					if(selectedIndex==0)
						resetScroll();
				}
				scrollOffset += pixelOffset;
			}
		} else {
			// With no direction, the offset eases toward the target by pixelOffset per step. It
			// snaps to the target when within one step, or when farther away than 320 - clipY.
			if(scrollOffset>=targetOffset){
				if(scrollOffset-targetOffset<=pixelOffset){
					scrollOffset = targetOffset;
				} else if(scrollOffset-targetOffset<=320-clipY) {
					scrollOffset -= pixelOffset;
				} else {
					scrollOffset = targetOffset;
				}
			} else {
				if(targetOffset-scrollOffset<=pixelOffset){
					scrollOffset = targetOffset;
				} else if(targetOffset-scrollOffset<=320-clipY) {
					scrollOffset += pixelOffset;
				} else {
					scrollOffset = targetOffset;
				}
			}
		}
		if(scrollOffset<minOffset)
			scrollOffset = minOffset;
		if(scrollOffset>0)
			scrollOffset=0;
		
	}

	public final void addItem(ListItem item) {
		// Keeps totalLength as the running bottom edge, so each new item's end equals the previous
		// end plus its height and the gap.
		totalLength += item.getHeight()+5;
		
		item.setOffset(0, 0);
		items.addElement(item);
		
		// The first item added is highlighted, but selectedItem is left unchanged until activate
		// or a selection call.
		if(items.size()==1)
			item.select();
			
		itemEnds.addElement(new Integer(totalLength));
		int endpos = ((Integer)itemEnds.lastElement()).intValue();

		int endDevide;
				
		if(owner.sidePanel==0){
			endDevide = 320-(sideWidth+35);
		} else {
			endDevide = 320-(33+sideWidth+35);
		}
		minOffset = endDevide-endpos;
	}
	
	public final int countItems() {
		return items.size();
	}
	
	
	/**
	 * Recomputes the same sum as totalLength from the current item heights.
	 */
	public final int getHeight(){
		int h = 0;
		for (int i = 0; i < items.size(); ++i) {
			ListItem item = (ListItem) items.elementAt(i);
			h += item.getHeight()+5;
		}
		return h;
	}
	
	public final void selectLast(){
		if(items.size()==0)
			return;
		int index = items.size()-1;
		// If no item is selectable, index ends at -1 and selectItem ignores it, leaving the
		// selection unchanged.
		while((index>=0)&&(!((ListItem)items.elementAt(index)).isSelectable())){
			--index;
		}
		
		selectItem(index);
		// Jumps straight to the target instead of animating there.
		scrollOffset = targetOffset;
	}
	
	public final void selectFirst(){
		if(items.size()==0)
			return;
		int index = 0;
		while((index<items.size())&&(!((ListItem)items.elementAt(index)).isSelectable())){
			++index;
		}
		selectItem(index);
		scrollOffset = targetOffset;
	}
	
	public final int getItemCount(){
		return items.size();
	}
	
	public final boolean removeItemAt(int n){
		items.removeElementAt(n);
		// Every end position after the removed item shifts, so itemEnds is rebuilt from scratch;
		// selectedIndex is not adjusted here.
		itemEnds=null;
		itemEnds=new Vector();
		totalLength = 0;
		
		for (int i = 0; i < items.size(); ++i) {
			ListItem item = (ListItem) items.elementAt(i);
			totalLength += item.getHeight()+5;
			itemEnds.addElement(new Integer(totalLength));
		}
		
		// An empty list counts as ending at 0, which makes minOffset equal to the visible span.
		int endpos = itemEnds.isEmpty() ? 0 : ((Integer)itemEnds.lastElement()).intValue();

		int endDevide;
		if(owner.sidePanel==0){
			endDevide = 320-(sideWidth+35);
		} else {
			endDevide = 320-(33+sideWidth+35);
		}
		minOffset = endDevide-endpos;
		return true;
	}
	
	public final boolean removeItem(ListItem item){
		items.removeElement(item);
		itemEnds=null;
		itemEnds=new Vector();
		totalLength = 0;
		
		for (int i = 0; i < items.size(); ++i) {
			ListItem it = (ListItem) items.elementAt(i);
			totalLength += it.getHeight()+5;
			itemEnds.addElement(new Integer(totalLength));
		}
		
		int endpos = itemEnds.isEmpty() ? 0 : ((Integer)itemEnds.lastElement()).intValue();

		int endDevide;
		if(owner.sidePanel==0){
			endDevide = 320-(sideWidth+35);
		} else {
			endDevide = 320-(33+sideWidth+35);
		}
		minOffset = endDevide-endpos;
		return true;
	}
	
	public final void releaseItems(){
		for (int i = 0; i < items.size(); ++i){
			((ListItem)items.elementAt(i)).release();
		}
	}	
	
	public final void lockScroll(){
		locked = true;
	}
}
