package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract class for any submenu which is a basic dropdown list menu.
 */
public abstract class DropdownMenu extends Widget
{
  /**
   * Holds MenuItem objects, and selected indexes into it. With an empty list, next() divides by
   * zero and current() and previous() index out of range.
   */
  protected Vector items = new Vector(); // control cells for selection

  private boolean open = false;
  protected Font font;
  private int align = 0;
  protected int selected = 0; // which item is selected currently
  private boolean locked = false; // is the menu locked
  private int paddingX = 3; // extra space around the menu text
  private int paddingY = 3;

  public final void update()
  {
  }

  /**
   * Does nothing for this menu.
   *
   * @param tTime the time elapsed since the last refresh.
   */
  public final void onTick(long tTime)
  {
  }

  /**
   * Does nothing for this menu.
   */
  public final void gainFocus()
  {
  }

  /**
   * Key codes are not handled here, always returns false.
   *
   * @param tKeyCode the key code to be handled.
   */
  public final boolean handleKey(int tKeyCode)
  {
    return false;
  }

  /**
   * Draw selection shape on specified location
   *
   * @param g
   * @param y
   */
  public void drawSelection(Graphics g, int y)
  {
    g.setColor(bgColor);
    g.fillRect(offsetX, y, width, height);
    g.setColor(0);
    g.drawRect(offsetX, y, width, height);

    // Draw the item with keyboard focus
    g.setColor(0);
    // Rows are 34 pixels tall and start 2 pixels below the frame top. With selected at 2, the bar
    // starts at y + 70.
    g.fillRect(offsetX + 3, y + 2 + 34 * selected, width - 5, 34);
  }

  public final void paint(Graphics tGraphics, int tX, int tY)
  {
    // Height is recomputed from the item count on every paint, at 34 pixels per row plus 10. For
    // example, 3 items give 3 * 34 + 10 = 112 pixels.
    height = items.size() * 34 + 10;
    // Saved so that the widening below applies only to this paint call.
    int w = width;
    int i, j = 0;

    // Go through the list and calculate the maximum text width
    for (i = 0; i < items.size(); i++)
    {
      int stringWidth = font.stringWidth(Resources.getString(((MenuItem) items.elementAt(i)).textId));
      if (stringWidth > j)
      {
        j = stringWidth;
      }
    }

    // Check if menu is too small to contain one of the strings.
    // If so, widen the menu
    j += 2 * paddingX; // Get extra padding

    if (width < j)
    {
      width = j;
    }

    // Figure out Y of menu
    int y = offsetY;
    // With BOTTOM alignment, offsetY is the lower edge, so the menu extends upward from it.
    if (align == Graphics.BOTTOM)
    {
      y -= height;
    }

    // Draw the selection window
    drawSelection(tGraphics, y);

    // Draw all the text items
    y += 7;
    tGraphics.setColor(textColor);
    tGraphics.setFont(font);

    for (i = 0; i < items.size(); i++)
    {
      if (i == selected)
      {
        tGraphics.setColor(highlightColor);
        tGraphics.drawString(Resources.getString(((MenuItem) items.elementAt(i)).textId), offsetX + paddingX, y, 0);
        y += 34;
        tGraphics.setColor(textColor);
      }
      else
      {
        tGraphics.drawString(Resources.getString(((MenuItem) items.elementAt(i)).textId), offsetX + paddingX, y, 0);
        y += 34;
      }
    }
    // Restore the width the menu had before painting
    width = w;
  }

  /**
   * Sets a fixed extra padding around the menu text; the arguments are ignored.
   */
  public final void setPadding(int tWidth, int tHeight, int tLineHeight)
  {
    paddingX = 9;
    paddingY = 7;
  }

  /**
   * Returns whether the menu is open.
   */
  public final boolean isOpen()
  {
    return open;
  }

  /**
   * Toggles the visibility of the menu.
   */
  public final boolean toggle()
  {
    // While locked, the open state is kept and false is returned, even if the menu is currently
    // open.
    if (locked)
    {
      return false;
    }
    // Both opening and closing reset the selection to the first item.
    open = !open;
    selected = 0;
    return open;
  }

  /**
   * Closes the menu.
   */
  public final void close()
  {
    if (locked)
    {
      return;
    }
    open = false;
  }

  /**
   * Locks the visibility (state) of this menu.
   *
   * @param tLocked Is the state of the menu locked.
   */
  public final void setLocked(boolean tLocked)
  {
    locked = tLocked;
  }

  /**
   * Returns the next item from the list.
   *
   * @return next value in the list
   */
  public final int next()
  {
    selected++;
    // Wraps from the last item back to index 0.
    selected %= items.size();
    return ((MenuItem) (items.elementAt(selected))).action;
  }

  /**
   * Returns the previous item from the list.
   *
   * @return previous value in the list
   */
  public final int previous()
  {
    selected--;
    if (selected < 0)
    {
      // Wraps from the first item to the last.
      selected = items.size() - 1;
    }
    return ((MenuItem) (items.elementAt(selected))).action;
  }

  /**
   * Returns the current item from the list.
   *
   * @return The current value in the list.
   */
  public final int current()
  {
    return ((MenuItem) (items.elementAt(selected))).action;
  }

  /**
   * Adds a new item to the list.
   *
   * @param tAction
   * @param tTextId resource id for text item
   */
  public final void addItem(int tAction, int tTextId)
  {
    MenuItem c = new MenuItem();
    c.action = tAction;
    c.textId = tTextId;
    items.addElement(c);
    // Width only ever grows, to the label width plus 30 plus paddingX. Removing items does not
    // shrink it.
    int j = font.stringWidth(Resources.getString(tTextId)) + 30 + paddingX;
    if (j > width)
    {
      width = j;
    }
  }

  public DropdownMenu(Screen tParent, int tAction, int tX, int tY, Font tFont, int tAlign)
  {
    super(tParent, tAction);
    font = tFont;
    offsetX = tX;
    offsetY = tY;
    // Starts at 190 pixels; addItem can only widen it.
    width = 19 * 10;
    align = tAlign;
  }

}
