package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item holding a value out of a total; the value is also kept scaled
 * to the height of the item.
 */
public class Gauge extends Widget 
{
/**
 * internal representation of the maximum gauge value
 */
    protected int total;
    
/**
 * internal representation of the current gauge value
 */
    protected int value;
    
    // the value scaled to the height of the item
    protected int scaledValue;
    
/**
 * the constructor
 * @param wind the window that this item belongs to
 * @param id the id of this gauge item
 */
    public Gauge(Screen wind, int id) 
    {
        super(wind, id);
    }

/**
 * doesn't do anything in this item
 */
    public final void gainFocus() {}
    
/**
 * doesn't do anything in this item
 */
    public final void loseFocus() {}
    
/**
 * doesn't do anything in this item
 */
    public final boolean handleKey(int key) {return false;}
    
/**
 * doesn't do anything in this item
 */
    public void draw(Graphics g, int screenOffsetX, int screenOffsetY) {}
    
/**
 * doesn't do anything in this item
 */
    public final void tick(long timeElapsed) {}
    
    
    /**
     * Sets the maximum value of this <tt>Gauge</tt> object.
     * A negative value is replaced by 1.
     * @param val the new maximum value
     */
    public final void setTotal(int val)
    {
        // Negative totals become 1; zero is kept, and setValue treats it as an empty gauge.
        if (val < 0)
            val = 1;
        total = val;
        
    }
    
    /**
     * Sets the value of the <tt>Gauge</tt> object and updates the scaled value.
     * @param val the new value
     */
    public void setValue(int val)
    {
        value = val;
        // Scales the value to the item height; value 30 of total 60 with height 40 gives 20. The
        // product value*height can overflow for very large values.
        if (total != 0)
            scaledValue = (value*height)/total;
        else
            scaledValue = 0;
    }




}
