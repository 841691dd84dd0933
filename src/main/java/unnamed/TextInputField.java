/*
 * Single-line input field that draws its text, an error message or an I-beam caret inside its own
 * clip box. In right-to-left mode an unfocused field is right-aligned. drawField copies pos into
 * cursor, sizes the field, draws background and highlight, then calls drawText. drawText draws the
 * text and sets textWidth, the caret's pixel offset, which drawField uses to place the caret line.
 * layoutText stores the whole text as the first line without wrapping, so all drawing reads
 * lines[0]. While redraw is set, characters are drawn as asterisks.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextInputField extends FormItem
{
    private int textWidth = 0;
    private int baselineY = 0;
    private String errorMessage = null;

    /**
     * The height argument is overridden: the field is one font line tall, and mode starts at 0.
     */
    public TextInputField(final Screen parent, final int y, final int height,
                          final int scroll, final Font font, final boolean allowEmpty) {
        super(parent, y, height, scroll, font, allowEmpty);
        this.moved = true;
        this.height = font.getHeight();
        this.mode = 0;
    }

    /**
     * The argument is ignored; every call turns on asterisk rendering.
     */
    public final void requestRedraw(final boolean redraw) {
        this.redraw = true;
    }

    public final void setErrorMessage(final String error) {
        this.errorMessage = error;
    }

    /**
     * On return textWidth holds the caret offset in pixels from the text's starting edge. With
     * inversedAlign the text is right-anchored, and drawField measures the caret from the right
     * edge.
     */
    private void drawText(final Graphics g,final  boolean inversedAlign) {
        g.setClip(this.screenX, this.screenY, this.width, this.height);
        String str = "";

        //Draw error Message on top if any
        if (this.text.length() > 0 || this.suffix.length() > 0) {
            this.errorMessage = null;
        }
        if (this.errorMessage != null) {
        	g.setColor(0xbbbbbb);
            g.drawString(this.errorMessage, 120, this.screenY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        //draw *
        if (this.redraw) {
            if (this.cursor == -1) {
                for (int i = 0; i < this.text.length(); ++i) {
                    str += "*";
                }
                if (this.suffix != null) {
                    str += this.suffix;
                }
                this.textWidth = this.font.stringWidth(str);
            }
            else {
                for (int i = 0; i < this.cursor; ++i) {
                    str += "*";
                }
                if (this.suffix != null) {
                    str += this.suffix;
                    this.textWidth = this.font.stringWidth(str);
                }
                for (int i = this.cursor; i < this.text.length(); ++i) {
                    str += "*";
                }
            }
            g.drawString(str, this.screenX, this.screenY,
					Graphics.LEFT | Graphics.TOP);
            return;
        }
        // Without a cursor the caret goes after the whole text. When the text fits, it is drawn at
        // the aligned edge and caretX becomes its character count.
        if (this.cursor == -1) {
            final int tw = this.font.stringWidth(this.lines[0]);
            if (tw + 0 <= this.width) {
                if (inversedAlign) {
                    g.drawString(this.lines[0], this.screenX + this.width,
                            this.screenY, Graphics.RIGHT | Graphics.TOP);
                }
                else {
                    g.drawString(this.lines[0], this.screenX, this.screenY, Graphics.LEFT | Graphics.TOP);
                }
                this.textWidth = this.font.stringWidth(this.lines[0]);
                this.caretX = this.lines[0].length();
            }
            else if (inversedAlign) {
                 g.drawString(this.lines[0], this.screenX + tw,
                    this.screenY, Graphics.RIGHT | Graphics.TOP);
                 this.textWidth = this.font.stringWidth(this.lines[0]) - tw + this.width;
            }
            else {
                 g.drawString(this.lines[0], -1 * tw + this.screenX + this.width,
                                 this.screenY, Graphics.LEFT | Graphics.TOP);
                      this.textWidth = this.font.stringWidth(this.lines[0]) - tw + this.width;
            }
        }
        else if (this.cursor == 0) {
            if (inversedAlign) {
                g.drawString(this.lines[0], this.screenX + this.width,
                        this.screenY, Graphics.RIGHT | Graphics.TOP);
            }
            else {
                g.drawString(this.lines[0], this.screenX, this.screenY, Graphics.LEFT | Graphics.TOP);
            }
            if (this.suffix.equals("")) {
                this.textWidth = 0;
            }
            else {
                this.textWidth = this.font.stringWidth(this.suffix);
            }
        }
        else {
            // Cursor inside the text. If the text and the prefix before the cursor both overflow,
            // the text is shifted by twc - width so the caret lands at the field edge. With width
            // 100 and a 130 px prefix, the text starts at screenX - 30.
            int offs = 0;
            final int tw = this.font.stringWidth(this.lines[0]);
            final int twc = this.font.stringWidth(this.lines[0].substring(0, this.cursor));
            String tmp = null;
            if (tw > this.width) {
                if (twc > this.width) {
                    if (inversedAlign) {
                        g.drawString(this.lines[0], this.screenX + twc, this.screenY, Graphics.RIGHT | Graphics.TOP);
                    }
                    else {
                        g.drawString(this.lines[0], -1 * (twc - this.width) + this.screenX, this.screenY, Graphics.LEFT | Graphics.TOP);
                    }
                    this.textWidth = -1 * (twc - this.width) + this.font.stringWidth(this.lines[0].substring(0, this.cursor) + this.suffix);
                    this.caretX = this.lines[0].substring(0, this.cursor).length() + this.width - twc;
                }
                else {
                    if (inversedAlign) {
                        g.drawString(this.lines[0], this.screenX + this.width,
                                this.screenY, Graphics.RIGHT | Graphics.TOP);
                    }
                    else {
                        g.drawString(this.lines[0], this.screenX, this.screenY, Graphics.LEFT | Graphics.TOP);
                    }
                    this.textWidth = this.font.stringWidth(this.lines[0].substring(0, this.cursor) + this.suffix);
                }
            }
            else {
                // With offs 0 the test checks that the cursor falls within lines[0]; the caret
                // then goes after the prefix and suffix.
                offs = 0;
                if (offs < this.cursor && offs + this.lines[offs].length() >= this.cursor) {
                    tmp = this.lines[0].substring(0, this.cursor);
                    offs = this.cursor;
                    if (inversedAlign) {
                        g.drawString(this.lines[0], this.screenX + this.width,
                                this.screenY, Graphics.RIGHT | Graphics.TOP);
                    }
                    else {
                        g.drawString(this.lines[0], this.screenX, this.screenY, Graphics.LEFT | Graphics.TOP);
                    }
                    this.textWidth = this.font.stringWidth(tmp + this.suffix);
                }
                else if (inversedAlign) {
                    g.drawString(this.lines[0], this.screenX + this.width,
                            this.screenY, Graphics.RIGHT | Graphics.TOP);
                }
                else {
                    g.drawString(this.lines[0], this.screenX, this.screenY, Graphics.LEFT | Graphics.TOP);
                }
                offs += this.lines[0].length();
            }
        }
    }

    /**
     * The two branches run the same steps. The right-to-left one applies only to unfocused fields
     * and draws the caret at screenX + width - textWidth instead of screenX + textWidth.
     */
    public final void drawField( final Graphics g,final  int cx,final  int cy) {
        // Right-to-left layout: text is right aligned and the cursor is measured from the right edge
        if (Globals.rightToLeft && !this.focused) {
            this.cursor = this.pos;
            // Height grows with the line count but never drops below minHeight.
            this.height = this.lines.length * this.font.getHeight();
            if (this.height < this.minHeight) {
                this.height = this.minHeight;
            }
            this.drawBackground(g, this.screenX, this.screenY);
            g.setFont(this.font);
            g.setColor(0);
            // The highlight needs an active field with a positive count; on non-touch devices the
            // field must also be focused.
            if (this.active && this.count > 0 && (Globals.isTouchDevice() || this.focused)) {
                this.drawHighlight(g, this.screenX, this.screenY);
            }
            this.baselineY = this.screenY + this.font.getHeight();
            this.textWidth = 0;
            // Empty text with no error skips drawText, leaving textWidth 0 so the caret sits at
            // the starting edge.
            if (this.lines[0].length() > 0|| this.errorMessage != null) {
                this.drawText(g, true);
            }
            g.setColor(0);
            // The clip returns to the full screen so the scroll bar and caret are not cut by
            // drawText's clip.
            g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

            //Draw scroll bar
            if (this.scrollSize > 0) {
                this.drawScrollBar(g, 0, this.screenY);
            }

            //Draw I BEAM
            if (this.cursorVisible > 0) {
            	g.drawLine(screenX + width - textWidth, baselineY, screenX + width - textWidth, baselineY
              					- font.getHeight());
            }
            return;
        }
        this.cursor = this.pos;
        this.height = this.lines.length * this.font.getHeight();
        if (this.height < this.minHeight) {
            this.height = this.minHeight;
        }
        this.drawBackground(g, this.screenX, this.screenY);
        g.setFont(this.font);
        g.setColor(0);
        if (this.active && this.count > 0 && (Globals.isTouchDevice() || this.focused)) {
            this.drawHighlight(g, this.screenX, this.screenY);
        }
        this.baselineY = this.screenY + this.font.getHeight();
        this.textWidth = 0;
        if (this.lines[0].length() > 0|| this.errorMessage != null) {
            this.drawText(g, false);
        }
        g.setColor(0);
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

        //Draw scroll bar
        if (this.scrollSize > 0) {
            this.drawScrollBar(g, 0, this.screenY);
        }

        //Draw I BEAM
        if (this.cursorVisible > 0) {
        	g.drawLine(screenX + textWidth, baselineY, screenX + textWidth, baselineY
          					- font.getHeight());
        }
    }

    /**
     * Width and font are ignored: the text is not wrapped but replaces the first entry of the
     * existing lines array, which is returned.
     */
    public final String[] layoutText(final String _text, final int width, final Font font) {
        lines[0] = _text;
        return lines;
    }

    public final boolean hasErrorMessage() {
        if (this.errorMessage != null) {
            return true;
        }
        return false;
    }

}
