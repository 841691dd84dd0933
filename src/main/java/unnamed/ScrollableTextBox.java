/*
 * Text box that draws a tiled image border around its area and adds a paged reading mode on top of
 * Item2's editing behaviour. With paging on, keys only scroll firstLine and lastLine, and draw
 * renders those rows itself; with paging off, calls pass through to Item2, with candidates and the
 * mode indicator lifted by borderOffset. Border images, the scroll bar and borderOffset are
 * static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableTextBox extends Item2
{

	private boolean paged;
	private static Image borderImages[] = null;
	private static ScrollBar scrollBar;
	private static int borderOffset = 0;

	private static synchronized void loadImages()
	{
		if (borderImages == null)
		{
			borderImages = new Image[11];
			try
			{
				for (int i = 0; i < 11; i++)
					borderImages[i] = Image.createImage((new StringBuffer()).append("/textbox/").append(i).append(".png").toString());

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The shared bar is replaced on every construction, even when the images were already
		// loaded; drawBackground resets its track height to the box height before each use.
		scrollBar = new ScrollBar(null, 0);
		scrollBar.setTrackHeight(247);
		// Vertical lift for candidates and the mode indicator: top-left corner height plus medium
		// font height, minus 6.
		borderOffset = borderImages[3].getHeight() + LanguageManager.mediumFont.getHeight() - 6;
	}

	public ScrollableTextBox(Screen owner, int extrapadding, int width, int height, Font font, boolean noAutoMax)
	{
		super(owner, 0, width, height, font, false);
		paged = false;
		loadImages();
	}

	/**
	 * Paged mode counts only whole rows; otherwise one more row is allowed for a partly visible
	 * line. Height 100 with a 16 px font gives 6 paged and 7 unpaged.
	 */
	protected final void recalcVisibleLines()
	{
		if (paged)
			visibleLines = height / font.getHeight();
		else
			visibleLines = 1 + height / font.getHeight();
	}

	public final void drawCandidates(Graphics g, int x, int y)
	{
		if (paged)
			return;
		int pnumberwidth;
		// lastKey is a character code; subtracting 48 ('0') turns '0'..'9' into a keymap index
		// 0..9.
		if (inputMode != 2)
			pnumberwidth = font.stringWidth(LanguageManager.getKeymap(true, numeric)[lastKey - 48]);
		else
			pnumberwidth = font.stringWidth(LanguageManager.getKeymap(false, numeric)[lastKey - 48]);
		// Candidates start so that a label as wide as the current key's ends 4 px before the box's
		// right edge.
		super.drawCandidates(g, (screenX + width) - pnumberwidth - 4, y - borderOffset);
	}

	public final void drawModeIndicator(Graphics g, int x, int y)
	{
		if (paged)
			return;
		super.drawModeIndicator(g, x, y - borderOffset);
	}

	/**
	 * Corners and edges are drawn outside the fx, fy, width, height rectangle; its inside is then
	 * filled white and the colour set to black for text drawn afterwards.
	 */
	protected final void drawBackground(Graphics g, int fx, int fy)
	{
		// corners
		g.drawImage(borderImages[1], fx - borderImages[1].getWidth(), fy + height, 0);
		g.drawImage(borderImages[7], fx + width, fy + height, 0);
		g.drawImage(borderImages[3], fx - borderImages[3].getWidth(), fy - borderImages[3].getHeight(), 0);
		g.drawImage(borderImages[5], fx + width, fy - borderImages[5].getHeight(), 0);
		// top and bottom edges, tiled
		int tileWidth = borderImages[0].getWidth();
		// Whole tiles cover width minus the remainder and a cropped tile covers the rest: width
		// 175 with 16 px tiles draws 10 tiles up to x 160, then a 15 px slice.
		int restWidth = width % tileWidth;
		int fill = width - restWidth;
		int y2 = fy - borderImages[4].getHeight();
		int y1 = fy + height;
		int x;
		for (x = 0; x < fill; x += tileWidth)
		{
			g.drawImage(borderImages[0], fx + x, fy + height, 0);
			g.drawImage(borderImages[4], fx + x, fy - borderImages[4].getHeight(), 0);
		}

		if (restWidth != 0)
		{
			g.drawRegion(borderImages[0], 0, 0, restWidth, borderImages[0].getHeight(), 0, fx + x, y1, 0);
			g.drawRegion(borderImages[4], 0, 0, restWidth, borderImages[4].getHeight(), 0, fx + x, y2, 0);
		}
		// left and right edges, tiled
		int tileHeight = borderImages[2].getHeight();
		// Same scheme vertically, with image 6 on the left and image 2 on the right, both offset
		// by image 2's width.
		int restHeight = height % tileHeight;
		int fill2 = height - restHeight;
		int xr0 = fx - borderImages[2].getWidth();
		int xr1 = fx + width;
		int y;
		for (y = 0; y < fill2; y += tileHeight)
		{
			g.drawImage(borderImages[6], fx - borderImages[2].getWidth(), fy + y, 0);
			g.drawImage(borderImages[2], fx + width, fy + y, 0);
		}

		if (restHeight != 0)
		{
			g.drawRegion(borderImages[6], 0, 0, borderImages[2].getWidth(), restHeight, 0, xr0, fy + y, 0);
			g.drawRegion(borderImages[2], 0, 0, borderImages[2].getWidth(), restHeight, 0, xr1, fy + y, 0);
		}
		g.setColor(0xffffff);
		g.fillRect(fx, fy, width, height);
		g.setColor(0);
		// The bar appears only when the lines overflow one page. Its maximum, lines minus
		// visibleLines, puts the last line at the bottom of the page.
		if (lines.length > visibleLines)
		{
			scrollBar.setTrackHeight(height);
			scrollBar.setTotal(lines.length - visibleLines);
			scrollBar.setValue(firstLine);
			// Placed 12 px right of the box's right edge, outside the border.
			scrollBar.draw(g, (fx + width) - 8 + 20, fy);
		}
	}

	public final void gainFocus()
	{
		super.invalidate();
		firstLine = 0;
		cursorLine = firstLine + 1;
	}

	public final void enablePaging(boolean on)
	{
		paged = on;
	}

	public final boolean handleKey(int key)
	{
		if (paged)
		{
			// Clamping visibleLines keeps lastLine within lines.length. Key -1 scrolls up one row and
			// -2 down one; at either end false is returned so the key can be handled elsewhere.
			if (visibleLines > lines.length)
				visibleLines = lines.length;
			// lastLine is recomputed before the switch so draw has a valid row range after any
			// key, not only after scrolling.
			lastLine = firstLine + visibleLines;
			switch (key)
			{
			// Other keys leave the switch and still return true, so paged mode consumes them.
			default:
				break;

			case -1:
				if (firstLine > 0)
				{
					firstLine--;
					lastLine = firstLine + visibleLines;
				} else
				{
					return false;
				}
				break;

			case -2:
				if (lastLine < lines.length)
				{
					firstLine++;
					cursorLine = firstLine + 1;
					lastLine = firstLine + visibleLines;
				} else
				{
					return false;
				}
				break;
			}
			return true;
		} else
		{

			return super.handleKey(key);
		}
	}

	public final boolean handleKeyRepeat(int keycode)
	{
		// A held key repeats the one-row scroll in paged mode.
		if (paged)
			return handleKey(keycode);
		else

			return super.handleKeyRepeat(keycode);
	}

	public final void draw(Graphics g, int x, int y)
	{
		if (paged)
		{
			// The full 240x320 clip lets the border paint outside the box; the tighter clip then
			// keeps rows from spilling past it. The x and y arguments are not used in this branch.
			g.setClip(0, 0, 240, 320);
			g.setFont(font);
			drawBackground(g, screenX, screenY);
			g.setClip(screenX, screenY, width, height);
			int dy = screenY;
			for (int row = firstLine; row < lastLine; row++)
			{
				g.drawString(lines[row], screenX, dy, 0);
				dy += font.getHeight();
			}

			g.setClip(0, 0, 240, 320);
		} else
		{

			super.draw(g, x, y);
		}
	}

	public final void layoutAndPaint(Graphics g, int fullHeight)
	{
		screenX = 13;
		screenY = 33;
		width = 175;
		// recalcVisibleLines must come after the height change; fullHeight 320 gives height 264.
		height = fullHeight - 56;
		recalcVisibleLines();
		draw(g, 10, 33);
	}
}
