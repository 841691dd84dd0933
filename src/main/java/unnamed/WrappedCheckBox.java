/*
 * Checkbox widget that draws a square box, crossed when checked, followed by its label from
 * Globals.getString(textId). The label may be wrapped into several lines to fit a width. Key code
 * -5 toggles the state and notifies the parent with the widget's type as the command; check and
 * uncheck change it without notifying. wrapLabel remembers its width so relayout can drop and
 * rebuild the lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class WrappedCheckBox extends Widget {
    public Font font;
    public int textId;
    /**
     * When null, the label is drawn unwrapped on one row; otherwise each entry is a row.
     */
    public String[] lines;
    /**
     * Widest wrapped row in pixels, used to size the dotted focus rectangle.
     */
    public int maxLineWidth;
    protected boolean checked;
    /**
     * -1 means wrapLabel was never called, so relayout leaves the label unwrapped.
     */
    private int wrapWidth;

    public WrappedCheckBox(final Screen parent, final int listItemId) {
        super(parent, listItemId);
        this.font = Globals.defaultFont;
        this.lines = null;
        this.checked = false;
        this.wrapWidth = -1;
        this.moved = true;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void update() {
        this.active = true;
    }

    public final void onCancel() {
        this.active = false;
    }

    public final boolean handleKey(final int key) {
        if (key == -5) {
            this.toggle();
            return true;
        }
        return false;
    }

    /**
     * The box is a square as tall as the current height, filled white with a black border; checked
     * adds both diagonals.
     */
    protected void drawBox(final Graphics g,final  int x, final  int y) {
        g.setColor(0xffffff);
        g.fillRect(x, y, this.height, this.height);
        g.setColor(0);
        g.drawRect(x, y, this.height, this.height);
        if (this.checked) {
            g.drawLine(x, y, x + this.height, y + this.height);
            g.drawLine(x, y + this.height, x + this.height, y);
        }
    }

    /**
     * Height is refreshed from the font on each paint, and the label starts 4 px right of the box.
     * An active widget gets a dotted rectangle 2 px outside box and text.
     */
    public void paint(final Graphics g, final int cx, final  int cy) {
        this.height = this.font.getHeight();
        this.drawBox(g, this.screenX, this.screenY);
        g.setColor(this.fillColor);
        g.setFont(this.font);
        if (this.lines == null) {
            g.drawString(Globals.getString(this.textId), this.screenX + this.height + 4, this.screenY, Graphics.LEFT | Graphics.TOP);
            if (this.active) {
                g.setColor(0);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(this.screenX - 2, this.screenY - 2, this.height + 4 + this.font.stringWidth(Globals.getString(this.textId)) + 4, this.height + 4);
                g.setStrokeStyle(Graphics.SOLID);
            }
        }
        else {
            for (int i = 0; i < this.lines.length; ++i) {
                g.drawString(this.lines[i], this.screenX + this.height + 4, this.screenY + i * this.font.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            if (this.active) {
                g.setColor(0);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(this.screenX - 2, this.screenY - 2, this.height + 4 + this.maxLineWidth + 4, this.height + 4 + (this.lines.length - 1) * this.font.getHeight());
                g.setStrokeStyle(Graphics.SOLID);
            }
        }
    }

    /**
     * A label that fits maxWidth leaves lines unchanged. Otherwise it is split at spaces, or by
     * characters if it has none, and maxLineWidth is recomputed from the resulting rows.
     */
    public final void wrapLabel(final int maxWidth) {
        this.wrapWidth = maxWidth;
        int len = 1;
        String str = Globals.getString(this.textId);
        final int textSize = this.font.stringWidth(str);
        if (textSize > maxWidth) {
            final Vector lines = new Vector();
            String line = "";
            int spaceIndex = str.indexOf(" ");
            // With no spaces, len grows until the prefix is too wide; that prefix minus its last
            // character becomes a row, and the rest is processed again. With maxWidth five
            // equal-width characters wide, "abcdefghijkl" yields "abcde", "fghij", "kl". When len
            // reaches the end, the remainder forms one or two rows.
            if (spaceIndex == -1) {
            	
                while (true) {
                    len = 1;
                    String sub;
                    while ((sub = str.substring(0, len)) != null) {
                        if (this.font.stringWidth(sub) > maxWidth) {
                            break;
                        }
                        ++len;
                        if (len >= str.length()) {
                            sub = str.substring(0, len);
                            if (this.font.stringWidth(sub) <= maxWidth) {
                                lines.addElement(str);
                            }
                            else {
                                lines.addElement(sub.substring(0, len - 1));
                                lines.addElement(str.substring(len - 1));
                            }
                            this.lines = new String[lines.size()];
                            lines.copyInto(this.lines);
                            this.maxLineWidth = 0;
                            for (int i = 0; i < this.lines.length; ++i) {
                                final int width = this.font.stringWidth(this.lines[i]);
                                if (width > this.maxLineWidth) {
                                    this.maxLineWidth = width;
                                }
                            }
                            return;
                        }
                    }
                    lines.addElement(sub.substring(0, len - 1));
                    str = str.substring(len - 1);
                }
            }
            // Words join the current line while line plus the next word fits, or while the line is
            // empty. When a word doesn't fit, the trimmed line is flushed and the same word
            // retried on an empty line. After the last space, the final word joins the line if it
            // fits, else gets its own row. "one two three" at a width fitting only "one two" gives
            // "one two", "three".
            while (true) {
                    final String sub = str.substring(0, spaceIndex);
                    if (sub != null) {
                        if (line.length() == 0 || this.font.stringWidth(line + sub) <= maxWidth) {
                            line += str.substring(0, spaceIndex + 1);
                            str = str.substring(spaceIndex + 1);
                            spaceIndex = str.indexOf(" ");
                            if (spaceIndex == -1) {
                                if (this.font.stringWidth(line + str) <= maxWidth) {
                                    lines.addElement(line + str);
                                }
                                else {
                                    lines.addElement(line.trim());
                                    lines.addElement(str);
                                }
                                this.lines = new String[lines.size()];
                                lines.copyInto(this.lines);
                                this.maxLineWidth = 0;
                                for (int i = 0; i < this.lines.length; ++i) {
                                    final int width = this.font.stringWidth(this.lines[i]);
                                    if (width > this.maxLineWidth) {
                                        this.maxLineWidth = width;
                                    }
                                }
                                return;
                            }
                            continue;
                        }
                        lines.addElement(line.trim());
                        line = "";
                    }
            }
        }
    }

    /**
     * The parent is notified with this widget's type as the command and 0 as the argument, after
     * the state has flipped.
     */
    public final void toggle() {
        this.checked = !this.checked;
        if (this.parent != null) {
            this.parent.handleCommand(this.type, 0);
        }
    }

    public final void check() {
        this.checked = true;
    }

    public final void uncheck() {
        this.checked = false;
    }

	public final void tick(final  long deltat)
	{
	}

	/**
	 * Clears the wrapped rows and, if a wrap width was set earlier, wraps again at that width.
	 */
	public final void relayout()
	{
		lines = null;
		if (wrapWidth != -1)
		{
			wrapLabel(wrapWidth);
		}
	}
}
