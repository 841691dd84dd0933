/*
 * Draws a text input field inside a frame built from left, middle and right edge images, with a
 * second set of three used when the field is closed. The images load once into a static array that
 * every instance shares. The constructor moves the text right by the left image's width, centres
 * it vertically and narrows the field by both edge widths. Label and content are painted moved up
 * by bottomOffset.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFieldFrame extends TextInputField {
	/**
	 * Slots 0 to 2 hold the left, middle and right images for the open state, and slots 3 to 5
	 * hold the same for the closed state.
	 */
	private static Image[] edgeImages = null;
	private int imageHeightOffset = 0;

	/**
	 * Images are created only while the shared array is still null, so later fields reuse them.
	 */
	private synchronized void loadImages() {
		if(edgeImages == null) {
			edgeImages = new Image[6];

			try {
				edgeImages[0] = Image.createImage("/textfield/l.png");
				edgeImages[1] = Image.createImage("/textfield/c.png");
				edgeImages[2] = Image.createImage("/textfield/r.png");
				edgeImages[3] = Image.createImage("/textfield/la.png");
				edgeImages[4] = Image.createImage("/textfield/ca.png");
				edgeImages[5] = Image.createImage("/textfield/ra.png");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Each field sets this value from its own height and paints with its own offset.
		bottomOffset = this.height + 6;
	}

	private int bottomOffset = 0;

	public TextFieldFrame(Screen owner, int x, int y, int w, Font textFont, boolean labelMode) {
		super(owner, 0, y, w, textFont, labelMode);
		this.loadImages();
		// Half the height difference centres the text, e.g. image 30 and font 20 give an offset of
		// 5.
		this.imageHeightOffset = (edgeImages[0].getHeight() - this.font.getHeight()) / 2;
		this.offsetY += this.imageHeightOffset;
		this.offsetX += edgeImages[0].getWidth();
		super.width -= edgeImages[0].getWidth() + edgeImages[2].getWidth();
	}

	public final void paintLabel(Graphics g, int x, int y) {
		g.setFont(this.font);
		// lastKey is a digit key code; subtracting '0' gives the option index
		this.font.stringWidth(Resources.getOptions(false, textType)[lastKey - 48]);

		String option;
		int optionWidth;
		// Mode 2 takes its option text from the false list and every other mode from the true
		// list, and its width right-aligns the label.
		if(mode != 2) {
			option = Resources.getOptions(true, textType)[lastKey - 48];
			optionWidth = this.font.stringWidth(option);
		} else {
			option = Resources.getOptions(false, textType)[lastKey - 48];
			optionWidth = this.font.stringWidth(option);
		}

		super.paintLabel(g, this.screenX + this.width - optionWidth, y - bottomOffset);
	}

	public final void paintContent(Graphics g, int x, int y) {
		super.paintContent(g, x + this.width / 2, y - bottomOffset);
	}

	public final void updateWidth() {
		if(super.parent != null) {
			// Keeps a margin of offsetX plus one pixel on each side of the parent's display width.
			super.width = super.parent.displayWidth - 2 * (offsetX + 1);
		} else {
			super.width = Resources.screenWidth - 2 * offsetX;
		}

		System.out.println((parent != null ? parent.displayWidth : Resources.screenWidth) + " " + " " + edgeImages[0].getWidth() + " " + edgeImages[2].getWidth() + " " + super.width);
	}

	protected final void paintBackground(Graphics g, int x, int y) {
		int startX = x;
		byte imageIndex = 0;
		if(closed) {
			imageIndex = 3;
		}
        // The edges sit just outside the field width, moved up by the same offset that centres the
        // text.
        g.drawImage(edgeImages[imageIndex], x - edgeImages[imageIndex].getWidth(), y - this.imageHeightOffset, 0);
        g.drawImage(edgeImages[imageIndex + 2], x + super.width, y - this.imageHeightOffset, 0);
        g.setFont(this.font);

		int fieldWidth;
		int remainder;
		// tile the middle image, then draw the leftover part as a clipped region
		for(remainder = (fieldWidth = super.width) % edgeImages[imageIndex + 1].getWidth(); x < startX + (fieldWidth - remainder); x += edgeImages[imageIndex + 1].getWidth()) {
            g.drawImage(edgeImages[imageIndex + 1], x, y - this.imageHeightOffset, 0);
		}

		if(remainder > 0) {
            g.drawRegion(edgeImages[imageIndex + 1], 0, 0, remainder, edgeImages[imageIndex + 1].getHeight(), 0, x, y - this.imageHeightOffset, 0);
		}

	}

	public final void setDefaults() {
		super.requestRedraw(false);
		super.timeout = 750;
	}
}
