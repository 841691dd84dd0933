/*
 * Holds a scroll position as a value out of a total and turns it into filled, a length scaled to
 * the widget height; it draws nothing and ignores keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scrollable extends Widget
{
    protected int total;
    protected int value;
    protected int filled;

    public Scrollable(Screen parent, int id)
    {
        super(parent, id);
    }

    public final void gainFocus()
    {
    }

    public final void loseFocus()
    {
    }

    public final boolean handleKey(int key)
    {
        return false;
    }

    public void draw(Graphics g, int xx, int yy)
    {
    }

    public final void tick(long t)
    {
    }

    public final void setTotal(int total)
    {
        // A negative total becomes 1; zero is kept, and setValue treats it as empty.
        if(total < 0)
            total = 1;
        this.total = total;
    }

    public void setValue(int value)
    {
        this.value = value;
        if(total != 0)
        {
            // Height 100, value 30 and total 120 give 25. filled is not recalculated when the
            // total changes, so set the total first.
            filled = (height * this.value) / total;
        } else
        {
            filled = 0;
            return;
        }
    }
}
