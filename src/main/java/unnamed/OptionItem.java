/*
 * Draws a bordered menu box with a localized label line and an optional second value line beneath
 * it. The constructor sizes the box from font metrics and centres both lines horizontally, and
 * setSize re-centres them when the box is resized. The done flag, set by deactivate and cleared by
 * update, picks the fill and text colours that paintBox and paint use. Keys are never consumed,
 * and tick and onShow do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class OptionItem extends UiComponent
{
    /**
     * Offsets are relative to the box origin; valueY is the top of the value line.
     */
    protected int labelX, valueX, valueY, labelWidth, valueWidth;
    protected Font labelFont, valueFont;
    protected int labelIndex, valueIndex;
    /**
     * Height of one label line, or 0 when there is no label font.
     */
    private int lineHeight = 0;

    public OptionItem(Screen aParent, int index, int aLabelIndex, int aValueIndex, Font aLabelFont,
                      Font aValueFont)
    {
        super(aParent, index);
        labelX = 0;
        valueX = 0;
        valueY = 0;
        labelWidth = 0;
        valueWidth = 0;
        ready = true;
        labelIndex = aLabelIndex;
        valueIndex = aValueIndex;
        labelFont = aLabelFont;
        valueFont = aValueFont;
        if (labelFont != null)
        {
            lineHeight = labelFont.getHeight();
            valueY = labelFont.getHeight();
        }
        // The 4-pixel gap matches the drawY + 4 top offset of the label in paint, so the value
        // line starts one label height below it; with no label font valueY is just 4.
        valueY += 4;
        // Worked example: a label font 16 high and a value font 12 high give lineHeight 16, valueY
        // 20 and minHeight 28.
        if (valueIndex >= 0)
        {
            if (aValueFont != null)
            {
                minHeight = lineHeight + aValueFont.getHeight();
            }
            else
            {
                // With no value font the value line is measured and drawn in the label font.
                minHeight = lineHeight + labelFont.getHeight();
            }
        }
        else
        {
            minHeight = lineHeight;
        }
        height = minHeight;
        // Widths and centring are computed only when a label exists; otherwise labelX and valueX
        // stay 0 and the width set by the superclass is kept.
        if (!(labelIndex < 0))
        {
            labelWidth = labelFont.stringWidth(LocaleManager.getString(labelIndex));
            if (!(valueIndex < 0))
            {
                if (valueFont != null)
                {
                    valueWidth = aValueFont.stringWidth(LocaleManager.getString(valueIndex));
                }
                else
                {
                    valueWidth = labelFont.stringWidth(LocaleManager.getString(valueIndex));
                }
            }
            // The box is the wider line plus 10 pixels, so label width 60 and value width 80 give
            // minWidth 90, labelX 5 and valueX 5.
            if (labelWidth < valueWidth)
            {
                minWidth = valueWidth + 10;
            }
            else
            {
                minWidth = labelWidth + 10;
            }
            width = minWidth;
            // centre both lines horizontally in the box
            labelX = (width - labelWidth) / 2;
            valueX = (width - valueWidth) / 2;
        }
    }

    public void tick(long time)
    {
    }

    public abstract void dispose();

    public void deactivate()
    {
        done = true;
    }

    public void update()
    {
        done = false;
    }

    public boolean handleKey(int keyCode)
    {
        return false;
    }

    protected void paintBox(Graphics g, int x, int y)
    {
        // When done the box is filled black; otherwise it is filled with textColor, outlined
        // black, and backColor is left as the current colour.
        if (done)
        {
            g.setColor(0);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
        }
        else
        {
            g.setColor(textColor);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
            g.setColor(backColor);
        }
    }

    public void onShow()
    {
    }

    public void paint(Graphics g, int x, int y)
    {
        // Drawing uses the drawX and drawY fields rather than the x and y arguments.
        paintBox(g, drawX, drawY);
        if (done)
        {
            g.setColor(fillColor);
            g.setFont(labelFont);
            g.drawString(LocaleManager.getString(labelIndex), drawX + labelX, drawY + 4, 0);
            // If valueFont is null, labelFont stays set and draws the value line.
            if (valueIndex > 0)
            {
                if (valueFont != null)
                {
                    g.setFont(valueFont);
                }
                g.drawString(LocaleManager.getString(valueIndex), drawX + valueX, drawY + valueY, 0);
            }
        }
        else
        {
            g.setColor(backColor);
            g.setFont(labelFont);
            g.drawString(LocaleManager.getString(labelIndex), drawX + labelX, drawY + 4, 0);
            if (valueIndex > 0)
            {
                if (valueFont != null)
                {
                    g.setFont(valueFont);
                }
                g.drawString(LocaleManager.getString(valueIndex), drawX + valueX, drawY + valueY, 0);
            }
        }
    }

    public final void setSize(int aWidth, int aHeight)
    {
        // Centring reads width after the superclass has applied the new size, so the call must
        // come first.
        super.setSize(aWidth, aHeight);
        labelX = (width - labelWidth) / 2;
        valueX = (width - valueWidth) / 2;
    }
}
