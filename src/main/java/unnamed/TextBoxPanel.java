/*
 * A TextItem drawn inside a tiled image frame; once scroll mode is on, it shows a window of lines
 * that moves one line per up or down key, and other keys are swallowed. The frame images, a single
 * scroll bar and the frame offset are static and shared by every instance, and the constructor
 * loads the images on first use. layoutAndPaint fixes the geometry, recomputes how many lines fit
 * and paints. Outside scroll mode, painting and keys go to TextItem, with candidates and the mode
 * indicator lifted by frameOffset so they sit above the frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBoxPanel extends TextItem {
	private boolean scrollMode = false;
	/**
	 * Slot n holds /textbox/n.png; drawBackground uses slots 0 to 7.
	 */
	private static Image[] frameImages = null;
	private static ScrollBar scrollBar;
	private static int frameOffset = 0;

	/**
	 * Synchronized so that constructors running at the same time load the images only once; a
	 * failed load is only printed and leaves the remaining slots null. The scroll bar is replaced
	 * and frameOffset recomputed on every call.
	 */
	private static synchronized void initCandidates(){
		if (frameImages == null){
			frameImages = new Image[11];
			
			try {
				for (int i = 0; i < 11; i++)
					frameImages[i] = Image.createImage("/textbox/" + i + ".png");
				
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		scrollBar = new ScrollBar(null, 0);	
		scrollBar.setHeight(247);
		
		frameOffset = frameImages[3].getHeight() + LanguageResources.fontMedium.getHeight() - 6;
	}
	
	/**
	 * TextItem always receives item id 0 and false, so the i and b arguments have no effect here.
	 */
	public TextBoxPanel(BaseWindow w, int i, int i0, int i1, Font font, boolean b) {
		super(w, 0, i0, i1, font, false);
		initCandidates();
	}

	/**
	 * Scroll mode counts only whole lines, while editing mode adds one for a partly visible line;
	 * with height 100 and a 12-pixel font that gives 8 versus 9.
	 */
	protected final void recalcVisibleLines(){
		if (scrollMode) {
			visibleLines = height / font.getHeight();
		} else {
			visibleLines = 1 + height / font.getHeight();
		}
	}
	
	public final void drawCandidates(Graphics g, int i, int i0) {
		if (!scrollMode) {
			int w = 0;

            // lastKey - 48 turns a digit key code '0' to '9' into an index 0 to 9 into the key
            // labels; the label's width right-aligns the candidates 4 pixels inside the box.
            if (keyMode != 2) {
                w = font.stringWidth(LanguageResources.getKeyLabels(true, altKeys)[lastKey - 48]);
            } else {
                w = font.stringWidth(LanguageResources.getKeyLabels(false, altKeys)[lastKey - 48]);
            }

			super.drawCandidates(g, drawX + width - w - 4, i0 - frameOffset);
		}
	}

	public final void drawModeIndicator(Graphics g, int i, int i0) {
	    if (!scrollMode)
	    	super.drawModeIndicator(g, i, i0 - frameOffset);
	}
	
	/**
	 * The frame lies entirely outside the x, y, width, height box: images 1, 7, 3 and 5 are the
	 * bottom-left, bottom-right, top-left and top-right corners, 0 and 4 are tiled along bottom
	 * and top, and 6 and 2 along left and right.
	 */
	protected final void drawBackground(Graphics g, int x, int y){
		//draw corners
		g.drawImage(frameImages[1], x - frameImages[1].getWidth(), y + height, 0);
		g.drawImage(frameImages[7], x + width, y + height, 0);
		g.drawImage(frameImages[3], x - frameImages[3].getWidth(), y - frameImages[3].getHeight(), 0);
		g.drawImage(frameImages[5], x + width, y - frameImages[5].getHeight(), 0);
		
		//draw the horizontal borders
		int horizTile = frameImages[0].getWidth();
		
		// Whole tiles cover the largest multiple of the tile width and the remainder is a cropped
		// slice; for width 175 and 16-pixel tiles that is ten tiles up to 160, then a 15-pixel
		// slice at x + 160.
		int hStepLeftover = width % horizTile;
		int hSteps = width - hStepLeftover;
		int stepHeightTop = y - frameImages[4].getHeight();
		int stepHeightBottom = y + height;
		
		int i;
		// i is declared outside the loop because its final value, hSteps, is where the slice
		// starts.
		for (i = 0; i < hSteps; i += horizTile) {
			//bottom
			g.drawImage(frameImages[0], x + i, y + height, 0);
			//top
			g.drawImage(frameImages[4], x + i, y - frameImages[4].getHeight(), 0);
		}
		
		// draw the last images
		if (hStepLeftover != 0) {
			//bottom
			g.drawRegion(frameImages[0], 0, 0, hStepLeftover, frameImages[0].getHeight(), 0, x + i, stepHeightBottom, 0);
			//top
			g.drawRegion(frameImages[4], 0, 0, hStepLeftover, frameImages[4].getHeight(), 0, x + i, stepHeightTop, 0);
		}
		
		//draw the vertical borders
		int vertTile = frameImages[2].getHeight();
		int yStepLeftover = height % vertTile;
		int yStepNum = height - yStepLeftover;
		
		int xLeft = x - frameImages[2].getWidth();
		int xRight = x + width;
		for (i = 0; i < yStepNum; i+= vertTile) {
			//left
			g.drawImage(frameImages[6], x - frameImages[2].getWidth(), y + i, 0);
			//right
			g.drawImage(frameImages[2], x + width, y + i, 0);
		}
		
		//draw those last images
		if (yStepLeftover != 0) {
			//left
			g.drawRegion(frameImages[6], 0, 0, frameImages[2].getWidth(), yStepLeftover, 0, xLeft, y + i, 0);
			//right
			g.drawRegion(frameImages[2], 0, 0, frameImages[2].getWidth(), yStepLeftover, 0, xRight, y + i, 0);
		}
		
		// fill with white
		g.setColor(0xffffff);
		// Filled after the frame, but only the inner box, so the borders are not painted over.
		g.fillRect(x, y, width, height);
		
		g.setColor(0x000000);
		
		// draw scrollbar
		if (lines.length > visibleLines) {
			scrollBar.setHeight(height);
			// Total is the number of scroll positions, so firstLine, which runs from 0 to total,
			// maps straight onto the bar; the bar sits 12 pixels right of the box.
			scrollBar.setTotal(lines.length - visibleLines);
			scrollBar.setValue(firstLine);
			
			scrollBar.paint(g, x + width + 12, y);
		}
	}	
	
	/**
	 * Besides invalidating, scrolls back to the top with cursorLine set to firstLine + 1.
	 */
	public final void markDirty() {
		super.invalidate();
		firstLine = 0;
		cursorLine = firstLine + 1;
	}	
	
	public final void enableScrollMode(boolean b) {
	    // Scroll mode is set whatever the argument, and no method here clears it.
	    scrollMode = true;
	}	
	
	public final boolean handleKey(int keyCode) {
		if (scrollMode) {
			// Clamping keeps lastLine inside the lines array when the text is shorter than the
			// box.
			if (visibleLines > lines.length)
				visibleLines = lines.length;
			
			lastLine = firstLine + visibleLines;
			
			switch (keyCode) {
				case -1: // up
					// At either end the key is returned unconsumed; keys other than up and down
					// are consumed without effect.
					if (firstLine > 0) {
						firstLine--;
						lastLine = firstLine + visibleLines;
					} else
						return false;
						
					return true;
					
				case -2: // down
					if (lastLine < lines.length) {
						firstLine++;
						cursorLine = firstLine + 1;
						lastLine = firstLine + visibleLines;
					} else
						return false;
					
					return true;
			}
			
			return true;
		}
		return super.handleKey(keyCode);
	}

	public final boolean handleKeyRepeat(int keyCode) {
		// Held keys repeat the one-line scroll.
		if (scrollMode)
			return handleKey(keyCode);
		
		return super.handleKeyRepeat(keyCode);
	}	
	
	public final void paint(Graphics g, int _width, int _height) {
		if (scrollMode) {
			// The frame and scroll bar lie outside the item, so the clip is opened to the full 240
			// by 320 screen, narrowed to the text box for the lines, then opened again.
			g.setClip(0, 0, 240, 320);
			g.setFont(font);
			drawBackground(g, drawX, drawY);
			
			g.setClip(drawX, drawY, width, height);
			
			int _y = drawY;
			// Draws from firstLine up to lastLine, as handleKey last set it, one font height apart
			// from drawY.
			for (int i = firstLine; i < lastLine; i++) {
				g.drawString(lines[i], drawX, _y, 0);
				_y += font.getHeight();
			}
			
			g.setClip(0, 0, 240, 320);
		} else {
			super.paint(g, _width, _height);
		}
	}
	
	/**
	 * Geometry is fixed: the box starts at (13, 33), is 175 pixels wide and 56 pixels shorter than
	 * the given height; visibleLines is recomputed before painting because it depends on height.
	 */
	public final void layoutAndPaint(Graphics g, int height){
		drawX = 10 + 3;
		drawY = 33;
		width = 175;
		this.height = height - 56;
		
		recalcVisibleLines();
		this.paint(g, 10, 33);
	}
}
