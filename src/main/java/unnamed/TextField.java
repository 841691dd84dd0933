/*
 * A single-line text input that draws a grey hint when empty, asterisks when masked, and a caret
 * line whose horizontal position is worked out while the text is painted. draw copies cursorPos
 * into selStart and sizes the field. It then calls paintText, which draws lines[0] and leaves the
 * caret offset in textWidth, and finally draws the caret from that offset. Right-to-left layouts
 * measure the offset from the right edge. wrapText keeps the whole string on one line, and
 * paintCompact redraws the field in a fixed narrow slot.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextField
        extends Item2 {
    /**
     * The caret's distance from the left edge, or from the right edge in right-to-left layouts.
     * draw resets it to 0 and paintText sets it.
     */
    private int textWidth;
    /**
     * The bottom of the caret line, screenY plus one font height. The caret is drawn upward from
     * cursorY - 1 by one font height.
     */
    private int cursorY;

    private String hint;
    private boolean centered;
    /**
     * When set, a centred hint uses x 105, the middle of paintCompact's slot (13 + 184 / 2),
     * instead of x 120, the middle of a 240-pixel screen.
     */
    private boolean compact;
    /**
     * Set by showHint, this allows the counter to be drawn while the field has focus.
     */
    private boolean hintVisible;

    /**
     * The field is one font line high and pressed. The hint is centred until paintCompact says
     * otherwise.
     */
    public TextField(Screen parentScreen, int action, int colors, int titleKey, Font font, boolean MODULE_TEST_DATA) {
        super(parentScreen, action, colors, titleKey, font, MODULE_TEST_DATA);
        hint = null;
        textWidth = 0;
        cursorY = 0;
        centered = true;
        compact = false;
        hintVisible = false;
        pressed = true;
        height = font.getHeight();
        cursorLine = 0;
    }

    public final void enableMasking(boolean b) {
        masked = b;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Only hintVisible changes here. The hint's centring is controlled by paintCompact through the
     * centered field.
     */
    public final void showHint(boolean centered) {
        hintVisible = true;
    }

    /**
     * Clips drawing to the field's own rectangle. fromRight anchors the text to the right edge
     * instead of the left.
     */
    private void paintText(Graphics graphics, boolean fromRight) {
        graphics.setClip(screenX, screenY, width, height);
        if (text.length() == 0 && pendingText.length() == 0 && hint != null) {
            graphics.setColor(12303291);
            // Anchor 17 is TOP | HCENTER, so the hint is centred on the chosen x. Anchor 0 draws
            // it from the left edge.
            graphics.drawString(hint, centered ? (compact ? 105 : 120) : screenX, screenY, centered ? 17 : 0);
            return;
        }
        // The caret goes right after the pending input (pendingText), which is spliced in at the
        // selStart position.
        if (masked) {
            // One asterisk per entered character, the pending input shown as typed
            String shown = "";
            if (selStart == -1) {
                // With no selection point, every character becomes an asterisk and the pending
                // input is appended. For example, text "abc" with pendingText "d" shows "***d",
                // and the caret sits after the d.
                for (int i = 0; i < text.length(); ++i) {
                    shown = shown.concat("*");
                }
                if (pendingText != null) {
                    shown = shown + pendingText;
                }
                textWidth = font.stringWidth(shown);
            } else {
                // The pending input is spliced in after the first selStart asterisks, and
                // textWidth stops at its end.
                for (int i = 0; i < selStart; ++i) {
                    shown = shown.concat("*");
                }
                if (pendingText != null) {
                    shown = shown + pendingText;
                    textWidth = font.stringWidth(shown);
                }
                for (int i = selStart; i < text.length(); ++i) {
                    shown = shown.concat("*");
                }
            }
            // Anchor 24 is TOP | RIGHT.
            graphics.drawString(shown, fromRight ? screenX + width : screenX, screenY, fromRight ? 24 : 0);
            return;
        }
        // A selStart of -1 puts the caret at the end of the line.
        if (selStart == -1) {
            final int lineWidth = font.stringWidth(lines[0]);
            if (lineWidth <= width) {
                if (fromRight) {
                    graphics.drawString(lines[0], screenX + width, screenY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString(lines[0], screenX, screenY, 0);
                }
                textWidth = font.stringWidth(lines[0]);
                cursorCol = lines[0].length();
            } else {
                if (fromRight) {
                    graphics.drawString(lines[0], screenX + lineWidth, screenY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString(lines[0], screenX - lineWidth + width, screenY, 0);
                }
                textWidth = font.stringWidth(lines[0]) - lineWidth + width;
            }
        } else if (selStart == 0) {
            if (fromRight) {
                graphics.drawString(lines[0], screenX + width, screenY, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawString(lines[0], screenX, screenY, 0);
            }
            // With the caret at the start, only the pending input comes before it.
            if (pendingText.equals("")) {
                textWidth = 0;
            } else {
                textWidth = font.stringWidth(pendingText);
            }
        } else {
            int stringWidth = font.stringWidth(lines[0]);
            int cursorWidth = font.stringWidth(lines[0].substring(0, selStart));
            if (stringWidth > width) {
                // Shift the line so the text before the selStart ends at the right edge. The caret
                // then lands at width plus the width of the pending input.
                if (cursorWidth > width) {
                    // Scroll the line so that the selStart stays visible
                    if (fromRight) {
                        graphics.drawString(lines[0], screenX + cursorWidth, screenY, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        // Shifts the line left by the overflow: width 184 and cursorWidth 250
                        // start the text at screenX - 66.
                        graphics.drawString(lines[0], screenX + width - cursorWidth, screenY, 0);
                    }
                    textWidth = width - cursorWidth + font.stringWidth(lines[0].substring(0, selStart) + pendingText);
                    cursorCol = lines[0].substring(0, selStart).length() + width - cursorWidth;
                } else {
                    if (fromRight) {
                        graphics.drawString(lines[0], screenX + width, screenY, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        graphics.drawString(lines[0], screenX, screenY, 0);
                    }
                    textWidth = font.stringWidth(lines[0].substring(0, selStart) + pendingText);
                }
            } else if (selStart > 0 && 0 + lines[0].length() >= selStart) {
                final int end = selStart;
                if (fromRight) {
                    graphics.drawString(lines[0], screenX + width, screenY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawString(lines[0], screenX, screenY, 0);
                }
                textWidth = font.stringWidth(lines[0].substring(0, end) + pendingText);
            } else if (fromRight) {
                graphics.drawString(lines[0], screenX + width, screenY, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawString(lines[0], screenX, screenY, 0);
            }
        }
    }

    /**
     * Each paint restores the selStart from cursorPos and grows the height to fit all lines, but
     * never below minHeight.
     */
    public final void draw(Graphics graphics, int x, int y) {
        // Right-to-left layouts anchor the text and the selStart to the right edge
        if (LanguageManager.isRightToLeft() && !numeric) {
            selStart = cursorPos;
            height = lines.length * font.getHeight();
            if (height < minHeight) {
                height = minHeight;
            }
            drawBackground(graphics, screenX, screenY);
            graphics.setFont(font);
            graphics.setColor(0);
            // The mode indicator is shown only with focus, while modeTimer runs, and when the
            // language has its own keymap or the field is numeric.
            if (inFocus && modeTimer > 0 && (LanguageManager.hasSeparateKeymap() || numeric)) {
                drawModeIndicator(graphics, screenX, screenY);
            }
            cursorY = screenY + font.getHeight();
            textWidth = 0;
            if (lines[0].length() > 0 || hint != null) {
                paintText(graphics, true);
            }
            graphics.setColor(0);
            // The clip is reset to the full 240 by 320 screen so that the candidates and the caret
            // can draw outside the field.
            graphics.setClip(0, 0, 240, 320);
            if (multiTapTimer > 0) {
                drawCandidates(graphics, 0, screenY);
            }
            if (blinkTimer > 0 && inFocus) {
                // In right-to-left layouts the caret is measured back from the right edge.
                graphics.drawLine(screenX + width - textWidth, cursorY - 1, screenX + width - textWidth, cursorY - 1 - font.getHeight());
            }
            return;
        }
        selStart = cursorPos;
        height = lines.length * font.getHeight();
        if (height < minHeight) {
            height = minHeight;
        }
        drawBackground(graphics, screenX, screenY);
        graphics.setFont(font);
        graphics.setColor(0);
        if (inFocus && modeTimer > 0 && (LanguageManager.hasSeparateKeymap() || numeric)) {
            drawModeIndicator(graphics, screenX, screenY);
        } else if (hintVisible && inFocus) {
            if (!pendingText.equals("")) {
                drawCounter(graphics, screenX, screenY);
            }
        }
        cursorY = screenY + font.getHeight();
        textWidth = 0;
        // When the line is empty and there is no hint, paintText is skipped and the caret stays at
        // offset 0.
        if (lines[0].length() > 0 || hint != null) {
            paintText(graphics, false);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        if (multiTapTimer > 0) {
            drawCandidates(graphics, 0, screenY);
        }
        if (blinkTimer > 0 && inFocus) {
            graphics.drawLine(screenX + textWidth, cursorY - 1, screenX + textWidth, cursorY - 1 - font.getHeight());
        }
    }

    /**
     * Temporarily draws the field in a slot 184 pixels wide at x 13 and row y, then restores the
     * position, width, compact flag and centring. centered always returns to true afterwards.
     */
    public final void paintCompact(Graphics graphics, int x, int y, boolean centered) {
        this.centered = centered;
        int savedX = screenX;
        final int savedY = screenY;
        int width = this.width;
        compact = true;
        this.width = 184;
        screenX = 13;
        screenY = y;
        draw(graphics, 13, y);
        screenX = savedX;
        screenY = savedY;
        this.width = width;
        this.centered = true;
        compact = false;
    }

    @Override
    public final String[] wrapText(String s, int maxWidth, Font font) {
        lines[0] = s;
        return lines;
    }

    public final boolean hasHint() {
        return hint != null;
    }
}
