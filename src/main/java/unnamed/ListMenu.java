package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List Menu
 */
public abstract class ListMenu extends Widget {
	/**
	 * List of menu options
	 */
	protected Vector items = new Vector();

	/**
	 * Indicates if current menu item is expanded
	 */
	private boolean expanded = false;
	
	private Font font;
	
	private int alignment2 = 0;
	
	/**
	 * The selected item index
	 */
	protected int selectedIndex = 0;

	/**
	 * Is menu item read-only?
	 */
	private boolean readOnly = false;
	
	/**
	 * Left padding
	 */
	private int padLeft = 3;
	
	/**
	 * Right padding
	 */
	private int padRight = 3;
	
	/**
	 * Gap
	 */
	private int gap = 3;
	
	/**
	 * Constructor
	 * @param screen The parent screen container
	 * @param label The label id
	 * @param x
	 * @param y
	 * @param font
	 * @param alignment
	 */
	public ListMenu(Screen screen, int label, int x, int y, Font font, int alignment) {
		// Width defaults to 190. draw may widen it for one frame but always restores it.
		super(screen, label);
		this.font=font;
		this.offsetX=x;
		this.offsetY=y;
		this.width=190;
		this.alignment2=alignment;
	}
	
	public final void loseFocus() {
		
	}
	
	public final boolean handleKey(int keyCode) {
		return false;
	}
	
	public final void gainFocus() {
		
	}
	
	public void drawBackground(Graphics g, int y) {
		g.setColor(textColor);
		g.fillRect(offsetX, y, width, height);
		g.setColor(0);
		g.drawRect(offsetX, y, width, height);
		g.setColor(0);
		// The selection bar is 34 pixels per row, starting 2 below the top. Index 2 puts it at
		// y+70.
		g.fillRect(offsetX+3, y+2+34*selectedIndex, width-5, 34);
	}
	
	public final void draw(Graphics g, int absoluteX, int absoluteY) {
		// Height is 34 per item plus 10, so 3 items give 112.
		height=34*items.size()+10;
		int tmpWidth=width;
		int maxWidth=0;
		for(int i=0; i<items.size(); i++) {
			int w;
			if((w=font.stringWidth(LanguageManager.getString(((Option)items.elementAt(i)).labelId)))>maxWidth) maxWidth=w;
		}
		int minWidth=maxWidth+(padLeft+padRight);
		// Widens to the longest label plus both paddings. A 180-pixel label with 3+3 padding gives
		// 186, which stays at 190.
		if(width<minWidth) width=minWidth;
		int y=offsetY;
		// With BOTTOM alignment, offsetY is the bottom edge, so the menu grows upward.
		if(alignment2==Graphics.BOTTOM) y-=height;
		drawBackground(g, y);
		y+=7;
		g.setColor(marginLeft);
		g.setFont(font);
		for(int i=0; i<items.size(); i++) {
			if(i==selectedIndex) {
				g.setColor(backgroundColor);
				g.drawString(LanguageManager.getString(((Option)items.elementAt(i)).labelId), offsetX+padLeft, y, 0);
				y+=34;
				g.setColor(marginLeft);
			} else {
				g.drawString(LanguageManager.getString(((Option)items.elementAt(i)).labelId), offsetX+padLeft, y, 0);
				y+=34;
			}
		}
		// Restores the configured width so each draw measures from it again.
		width=tmpWidth;
	}

	public final void setMetrics(int pl, int pr, int gap) {
		this.padLeft=pl;
		this.padRight=pr;
		this.gap=gap;
	}

	public final void tick(long delta) {
		
	}
	
	/**
	 * Indicates if menu item is currently expanded
	 * @return
	 */
	public final boolean isOpen() {
		return expanded;
	}

	/**
	 * Toggles the expanded flag and selects the first item
	 * @return Returns new expanded value
	 */
	public final boolean open() {
		// A read-only menu keeps its state and reports false.
		if(readOnly) return false;
		expanded=!expanded;
		// Opening or closing the menu always returns the selection to the first item.
		selectedIndex=0;
		return expanded;
	}
	
	public final void close() {
		if(readOnly) return;
		expanded=false;
	}
	
	/**
	 * Sets the read-only state. A read-only field cannot be toggled or collapsed.
	 */
	public final void setEnabled(boolean readOnly) {
		this.readOnly=readOnly;
	}
	
	/**
	 * Selects next item in list
	 */
	public final int selectNext() {
		// Wraps from the last item to the first; with 4 items, 3 becomes 0. The list must not be
		// empty, since % 0 throws ArithmeticException.
		selectedIndex++;
		selectedIndex%=items.size();
		return ((Option)items.elementAt(selectedIndex)).value;
	}
	
	/**
	 * Selects previous item in list
	 */
	public final int selectPrevious() {
		selectedIndex--;
		// Wraps from the first item to the last. An empty list makes elementAt(-1) throw.
		if(selectedIndex<0) selectedIndex=items.size()-1;
		return ((Option)items.elementAt(selectedIndex)).value;
	}
	
	/**
	 * Gets the currently selected item.
	 */
	public final int getSelectedId() {
		// Needs a non-empty list, because the selection index is never range-checked.
		return ((Option)items.elementAt(selectedIndex)).value;
	}
	
	/**
	 * Adds new item to list
	 * @param value The integer value of item
	 * @param label 
	 */
	public final void addItem(int value, int label) {
		Option option = new Option();
		option.value=value;
		option.labelId=label;
		items.addElement(option);
	}
}
