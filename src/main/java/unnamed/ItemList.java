/*
 * A vertical list of OptionItem rows with one selected index and an animated scroll offset.
 * itemEnds stores each row's running bottom edge, counting its height plus a 5-pixel gap, so
 * selectIndex can compute a targetScroll that brings the chosen row into view. tick moves scrollY
 * toward that target each frame, and paint draws the rows starting at drawY + scrollY. handleKey
 * moves by one selectable row or reports activation to the parent's onItemAction, while
 * handleRepeat sets pendingMove so tick keeps stepping while a key is held. Each change to items
 * must rebuild itemEnds, as addItem, clear and both remove methods do.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList extends UiComponent
{

	private int selectedIndex;
	/**
	 * Added to drawY when painting; tick clamps it to at most 0, so rows only shift upward.
	 */
	protected int scrollY;
	/**
	 * speed is the step rate used by tick per 1000 time units; lastDirection is -2, -1 or 0 for no
	 * held movement; keyRepeat counts repeats since the last press.
	 */
	private int speed, targetScroll, keyRepeat, lastDirection;
	protected boolean locked;
	/**
	 * Set by handleRepeat and cleared by selectIndex, so each repeat lets tick advance at most one
	 * row.
	 */
	private boolean pendingMove;
	// when set, a held key moves the selection one step per repeat
	private boolean paused;
	private OptionItem selected;
	protected Vector items;
	/**
	 * Running bottom of each row, e.g. rows of height 30 and 40 give 35 and 80.
	 */
	private Vector itemEnds;

	public ItemList(Screen parent, int id, int x, int y, int w) {
		super(parent, id);
		offsetX = x;
		keyRepeat = 0;
		speed = 240;
		selectedIndex = 0;
		selected = null;
		locked = false;
		lastDirection = 0;
		scrollY = 0;
		pendingMove = false;
		paused = false;
		items = new Vector();
		itemEnds = new Vector();
		targetScroll = 0;
		offsetY = y;
		width = w;
		ready = true;
	}

	public final void setLocked(boolean lock) {
		locked = lock;
	}

	public final void clear() {
		items.removeAllElements();
		itemEnds.removeAllElements();
		selectedIndex = 0;
		targetScroll = 0;
		scrollY = 0;
		contentOffset = 0;
		contentHeight = 0;
	}

	public final void resetItems() {
		int i = 0;
		for(i = 0; i < items.size(); i++) {
			OptionItem item = (OptionItem)items.elementAt(i);
			item.layout();
		}
	}

	public final void deactivate() {
		done = true;
		if(selected != null)
		{
			selected.update();
		}
		if(items != null && items.size() > 0) {
			// Pulls the index back in range after rows were removed before reading the row.
			if(selectedIndex > items.size() - 1)
				selectedIndex = items.size() - 1;
			selected = (OptionItem)items.elementAt(selectedIndex);
			selected.deactivate();
		}
		scrollY = targetScroll;
		lastDirection = 0;
	}

	public final void update() {
		done = false;
		for(int i = 0; i < items.size(); i++)
		{
			OptionItem item = (OptionItem)items.elementAt(i);
			item.update();
		}

		if(selected != null)
			selected.update();
		scrollY = targetScroll;
		lastDirection = 0;
	}

	public final OptionItem getItem(int index) {
		if(index < items.size() && index >= 0)
			return (OptionItem)items.elementAt(index);
		else
			return null;
	}

	public final OptionItem getSelected() {
		return selected;
	}

	public final void selectIndex(int i) {
		pendingMove = false;
		if(i < 0 || i >= items.size() || items.size() == 0)
			return;
		if(selected != null)
			selected.update();
		selected = null;
		selectedIndex = i;
		selected = (OptionItem)items.elementAt(selectedIndex);
		selected.deactivate();
		// s is the top and e the bottom of the row in content coordinates.
		int e = ((Integer)itemEnds.elementAt(selectedIndex)).intValue();
		int s = 0;
		if(selectedIndex > 0)
			s = ((Integer)itemEnds.elementAt(selectedIndex - 1)).intValue();
		// lowest visible position for an item, less room when the parent is offset
		int bottom = 0;
		if(super.parent.originY != 0)
			bottom = LocaleManager.screenHeight - (33 + offsetY + 35);
		else
			bottom = LocaleManager.screenHeight - (offsetY + 35);
		// A row above the view is aligned to the top, and a row below bottom is lifted just into
		// view, e.g. screenHeight 320, offsetY 72 and originY 0 give bottom 213, so a row ending
		// at 250 with scrollY 0 gets targetScroll -37.
		if(scrollY + s < 0) {
			targetScroll = -s;
		} else {
			if(scrollY + e > bottom)
				targetScroll = bottom - e;
			else
				targetScroll = scrollY;
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final boolean resetScroll() {
		// Cancels held-key movement and recomputes the target for the current row; always returns
		// false.
		lastDirection = 0;
		keyRepeat = 0;
		selectIndex(selectedIndex);
		return false;
	}

	public final boolean handleKey(int key) {
		// Brings an out-of-range index back before moving, e.g. after rows were removed.
		if(selectedIndex > items.size() - 1)
			selectLast();
		else
			if(selectedIndex < 0)
				selectFirst();
		switch(key)
		{
		case -2:
			if(selectedIndex < items.size() - 1) {
				int prev = selectedIndex;
				selectedIndex += 1;
				// Skips non-selectable items; stays on the current item when none follows.
				while(selectedIndex < items.size() && !((OptionItem)items.elementAt(selectedIndex)).isSelectable())
					selectedIndex += 1;
				if(selectedIndex >= items.size())
					selectedIndex = prev;
				selectIndex(selectedIndex);
				lastDirection = -2;
				// The slower speed lasts for one tick only, since tick resets it to 240.
				speed = 80;
				keyRepeat = 0;
			} else {
				return false;
			}
			break;

		case -1:
			// Mirrors -2 toward index 0 and stays put when no selectable row lies above.
			if(selectedIndex > 0) {
				int prev = selectedIndex;
				selectedIndex -= 1;
				while(selectedIndex >= 0 && !((OptionItem)items.elementAt(selectedIndex)).isSelectable())
					selectedIndex -= 1;
				if(selectedIndex < 0)
					selectedIndex = prev;
				selectIndex(selectedIndex);
				lastDirection = -1;
				speed = 80;
				keyRepeat = 0;
			} else {
				return false;
			}
			break;

		case -5:
			// Reports the selected row's id to the parent, with 0x80000000 as the command.
			if(items.size() == 0)
				return false;
			int ssi = selectedIndex;
			OptionItem item = (OptionItem)items.elementAt(ssi);
			parent.onItemAction(item.id, 0x80000000);
			break;

		default:
			return false;
		}
		return true;
	}

	public final boolean handleRepeat(int key) {
		if(paused) {
			handleKey(key);
			resetScroll();
			return true;
		}
		switch(key)
		{
		default:
			break;

		case -2:
			// Only marks the move; tick performs it once the scroll reaches its target. keyRepeat
			// still climbs at the list end.
			if(selectedIndex < items.size() - 1)
			{
				pendingMove = true;
				lastDirection = key;
			}
			keyRepeat += 1;
			break;

		case -1:
			if(selectedIndex > 0)
			{
				pendingMove = true;
				lastDirection = key;
			}
			keyRepeat += 1;
			break;
		}
		return true;
	}

	public void paint(Graphics g, int x, int y) {
		if(locked)
			g.setClip(drawX, drawY, width, height);
		// Rows from screenHeight - 28 downward are skipped, while rows above the view are still
		// drawn at negative offsets.
		int itemY = drawY + scrollY;
		for(int i = 0; i < items.size(); i++)
		{
			if(itemY < LocaleManager.screenHeight - 28)
			{
				OptionItem item = (OptionItem)items.elementAt(i);
				item.setOffset(offsetX, 0);
				item.layout(x, itemY);
				item.setSize(width, 0);
				item.paint(g, x, itemY);
				itemY += item.getHeight2();
				itemY += 5;
			}
		}

		if(locked)
			g.setClip(0, 0, LocaleManager.screenWidth, LocaleManager.screenHeight);
	}

	public final void tick(long dt) {
		if(itemEnds.size() == 0)
			return;
		// e.g. dt 50 at speed 240 gives a step of 12, and after more than three repeats 36.
		long step = ((long)speed * dt) / 1000L;
		speed = 240;
		if(keyRepeat > 3)
			step *= 3L;
		if(lastDirection == -2)
		{
			// Once the view has scrolled as far as the current target, the next row is selected,
			// which sets a new target and clears pendingMove; at the last row the movement is
			// cancelled.
			if(pendingMove)
			{
				if(scrollY <= targetScroll)
				{
					selectIndex(selectedIndex + 1);
					if(selectedIndex >= items.size() - 1)
						resetScroll();
				}
				scrollY -= step;
			}
		} else
			if(lastDirection == -1)
			{
				if(pendingMove)
				{
					if(scrollY >= targetScroll)
					{
						selectIndex(selectedIndex - 1);
						if(selectedIndex == 0)
							resetScroll();
					}
					scrollY += step;
				}
			} else
				if(scrollY < targetScroll)
				{
					// With no held movement, scrollY eases toward targetScroll and snaps to it
					// when the gap is within one step or larger than the visible height below
					// drawY.
					if(targetScroll - scrollY <= step || targetScroll - scrollY > LocaleManager.screenHeight - drawY)
						scrollY = targetScroll;
					else
						scrollY += step;
				} else
					if(scrollY - targetScroll <= step)
						scrollY = targetScroll;
					else
						if(scrollY - targetScroll <= LocaleManager.screenHeight - drawY)
							scrollY -= step;
						else
							scrollY = targetScroll;
		// Content can never be pulled down past its top edge.
		if(scrollY > 0)
			scrollY = 0;
	}

	public final void addItem(OptionItem i) {
		contentHeight += i.getHeight2();
		contentHeight += 5;
		i.setOffset(0, 0);
		items.addElement(i);
		// The first row gets deactivate(), matching selectedIndex 0 before any selection is made.
		if(items.size() == 1)
			i.deactivate();
		itemEnds.addElement(new Integer(contentHeight));
	}

	public final int getItemCount() {
		return items.size();
	}

	public final int getHeight2() {
		// Recomputed from the rows rather than read from contentHeight, with the same 5-pixel gap
		// per row.
		int h = 0;
		for(int i = 0; i < items.size(); i++)
		{
			OptionItem o = (OptionItem)items.elementAt(i);
			h += o.getHeight2();
			h += 5;
		}

		return h;
	}

	public final void selectLast() {
		if(items.size() == 0)
			return;
		int i = items.size() - 1;
		// If no row is selectable, i ends at -1 and selectIndex ignores it.
		for(; i >= 0 && !((OptionItem)items.elementAt(i)).isSelectable(); i--);
		selectIndex(i);
	}

	public final void selectFirst() {
		if(items.size() == 0)
			return;
		int i = 0;
		// If no row is selectable, i ends at size and selectIndex ignores it; the scroll then
		// jumps straight to the target instead of animating.
		for(; i < items.size() && !((OptionItem)items.elementAt(i)).isSelectable(); i++);
		selectIndex(i);
		scrollY = targetScroll;
	}

	public final int size() {
		return items.size();
	}

	public final boolean removeItemAt(int index) {
		// Every later row's end shifts, so itemEnds and contentHeight are rebuilt from scratch;
		// selectedIndex is left for the caller to adjust.
		items.removeElementAt(index);
		itemEnds = null;
		itemEnds = new Vector();
		contentHeight = 0;
		for(int i = 0; i < items.size(); i++)
		{
			OptionItem o = (OptionItem)items.elementAt(i);
			contentHeight += o.getHeight2();
			contentHeight += 5;
			itemEnds.addElement(new Integer(contentHeight));
		}

		return true;
	}

	public final boolean removeItem(OptionItem obj) {
		items.removeElement(obj);
		itemEnds = null;
		itemEnds = new Vector();
		contentHeight = 0;
		for(int i = 0; i < items.size(); i++)
		{
			OptionItem o = (OptionItem)items.elementAt(i);
			contentHeight += o.getHeight2();
			contentHeight += 5;
			itemEnds.addElement(new Integer(contentHeight));
		}

		return true;
	}

	public final void refreshItems() {
		for(int i = 0; i < items.size(); i++) {
			OptionItem item = (OptionItem)items.elementAt(i);
			item.onShow();
		}
	}

	public final void pause() {
		// Nothing in this class clears the flag again.
		paused = true;
	}

}
