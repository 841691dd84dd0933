/*
 * A focusable button that centres its label horizontally and draws it as a shadowed string over a
 * skinned frame, optionally with a TextBlock decoration below it. Each constructor fixes the
 * height. setLabel and updateLabel recompute titleWidth, padding, titleX and valueX and then
 * resize, and draw reads that layout on every paint. paintAt lets a container paint the button at
 * a chosen spot by briefly shifting screenX and screenY. Pressing key code -5 sends the button's
 * id to the parent screen as a command.
 */
package unnamed;

import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.TextBlock;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ButtonItem
        extends LabelItem {
    private String label;
    private String subLabel;
    private TextBlock focusedDecor;
    private TextBlock unfocusedDecor;
    /**
     * When true the label is centred vertically. Only the second constructor clears it, when it
     * builds the decoration blocks, which moves the label toward the top.
     */
    private boolean plain;

    public ButtonItem(final Screen screen, final int actionId, final String label, final String s, final Font titleFont, final Font valueFont) {
        super(null, actionId, -1, -1, titleFont, null);
        plain = true;
        this.label = label;
        subLabel = null;
        // The height is the font height plus 10 pixels, so a 20-pixel font gives a 30-pixel
        // button.
        height = titleFont.getHeight() + 10;
        titleWidth = titleFont.stringWidth(this.label);
        if (subLabel != null) {
            if (this.valueFont != null) {
                valueWidth = ((Font) null).stringWidth(subLabel);
            } else {
                valueWidth = titleFont.stringWidth(subLabel);
            }
        }
        // The wider text sets the width. With titleWidth 80 and valueWidth 0, padding and width
        // become 80, titleX becomes 0 and valueX becomes 40.
        if (titleWidth < valueWidth) {
            padding = valueWidth + 10;
        } else {
            padding = titleWidth;
        }
        this.width = padding;
        titleX = (padding - titleWidth) / 2;
        valueX = (padding - valueWidth) / 2;
    }

    public ButtonItem(final Screen screen, final int action, final int colors, final int titleKey, final Font titleFont, final Font valueFont) {
        super(screen, action, colors, titleKey, titleFont, valueFont);
        plain = true;
        height = titleFont.getHeight() + 10;
        if (titleKey >= 0) {
            // Both blocks hold the same localized text and differ only in their first colour
            // argument, one for focus and one without. Only the focused block's height is added to
            // the button.
            focusedDecor = new TextBlock(LanguageManager.getString(titleKey), 16777215, 16777215, 1343649, 16, 212, 2, true, false, false);
            unfocusedDecor = new TextBlock(LanguageManager.getString(titleKey), 549498, 16777215, 1343649, 16, 212, 2, true, false, false);
            height += focusedDecor.getHeight();
            plain = false;
        }
    }

    public final void setLabel(final String label, final int index) {
        this.label = label;
        titleWidth = titleFont.stringWidth(this.label);
        if (subLabel != null) {
            if (valueFont != null) {
                valueWidth = valueFont.stringWidth(subLabel);
            } else {
                valueWidth = titleFont.stringWidth(subLabel);
            }
        }
        if (titleWidth < valueWidth) {
            padding = valueWidth + 10;
        } else {
            padding = titleWidth;
        }
        width = padding;
        titleX = (padding - titleWidth) / 2;
        valueX = (padding - valueWidth) / 2;
        // The final width is at least 210, or else the label plus 20: titleWidth 150 gives 210,
        // and titleWidth 200 gives 220.
        setSize(Math.max(210, titleWidth + 20), 0);
    }

    protected void drawBackground(final Graphics graphics, final int x, final int y) {
        if (inFocus) {
            SkinPainter.drawFrame(x, y, width - 1, height, 1, graphics);
        } else {
            SkinPainter.drawFrame(x, y, width - 1, height, 0, graphics);
        }
        Twitter2.drawRoundBorder(graphics, x, y, width, height, inFocus);
    }

    @Override
    public final boolean handleKey(final int keyCode) {
        // Only key code -5 is consumed, and it reports this button's id to the parent with
        // Integer.MIN_VALUE as the argument. Any other key returns false so that the caller can
        // handle it.
        if (keyCode == -5) {
            parent.handleCommand(id, Integer.MIN_VALUE);
            return true;
        }
        return false;
    }

    @Override
    public void draw(final Graphics graphics, final int x, final int y) {
        // Painting is skipped when the button lies wholly above the top edge or below y 320.
        if (screenY > 320 || screenY + height < 0) {
            return;
        }
        drawBackground(graphics, screenX, screenY);
        int textY = screenY + 4 + 2;
        // The label is re-read from titleKey on every paint, so it follows the current language.
        if (titleKey >= 0) {
            label = LanguageManager.getString(titleKey);
        }
        if (plain) {
            // Plain buttons centre the text vertically: height 30 and font height 20 give textY =
            // screenY + 5. Otherwise the text sits 6 pixels below the top.
            textY = screenY + (height - titleFont.getHeight()) / 2;
        }
        if (inFocus) {
            graphics.setColor(backgroundColor);
            graphics.setFont(titleFont);
            if (label != null) {
                // The same string is drawn twice, one pixel apart and in two colours, to make a
                // shadow. The unfocused branch swaps the two colours.
                graphics.setColor(549498);
                graphics.drawString(label, screenX + titleX, textY + 1, 0);
                graphics.setColor(16777215);
                graphics.drawString(label, screenX + titleX, textY, 0);
            }
            if (valueKey > 0 || subLabel != null) {
                // The decoration is centred in a 240-pixel span that starts at x, not at screenX.
                focusedDecor.paint(graphics, x + (240 - focusedDecor.getWidth()) / 2, screenY + valueY);
            }
        } else {
            graphics.setFont(titleFont);
            if (!enabled && label != null) {
                graphics.setColor(10526880);
                graphics.drawString(label, screenX + titleX, textY + 1, 0);
            } else if (label != null) {
                graphics.setColor(16777215);
                graphics.drawString(label, screenX + titleX, textY + 1, 0);
                graphics.setColor(549498);
                graphics.drawString(label, screenX + titleX, textY, 0);
            }
            if (valueKey > 0 || subLabel != null) {
                unfocusedDecor.paint(graphics, x + (240 - focusedDecor.getWidth()) / 2, screenY + valueY);
            }
        }
    }

    public final void paintAt(final Graphics graphics, final int x, final int y) {
        // draw positions itself by screenX and screenY rather than by its arguments, so both are
        // offset here and restored afterwards. For example, screenX 5 painted at x 10 draws at 15.
        final int savedX = screenX;
        final int savedY = screenY;
        screenX += x;
        screenY = y;
        draw(graphics, x, y);
        screenX = savedX;
        screenY = savedY;
    }

    public final void updateLabel() {
        // Only a titleKey of exactly -1 skips the refresh.
        if (titleKey == -1) {
            return;
        }
        label = LanguageManager.getString(titleKey);
        titleWidth = titleFont.stringWidth(label);
        // The width from before the relayout is kept so that setSize never makes the button
        // narrower than it was.
        final int previousWidth = width;
        if (subLabel != null) {
            if (valueFont != null) {
                valueWidth = valueFont.stringWidth(subLabel);
            } else {
                valueWidth = titleFont.stringWidth(subLabel);
            }
        }
        if (titleWidth < valueWidth) {
            padding = valueWidth + 10;
        } else {
            padding = titleWidth;
        }
        width = padding;
        titleX = (padding - titleWidth) / 2;
        valueX = (padding - valueWidth) / 2;
        setSize(Math.max(previousWidth, titleWidth + 20), 0);
    }

    /**
     * Neither value takes effect until the next draw or updateLabel call reads the label again.
     */
    public final void setResourceIndex(final int id, final int titleKey) {
        this.id = id;
        this.titleKey = titleKey;
    }

    @Override
    public void release() {
    }

    @Override
    public void refresh() {
    }
}
